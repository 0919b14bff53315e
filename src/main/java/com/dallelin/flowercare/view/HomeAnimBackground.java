package com.dallelin.flowercare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * The device page's background: green while every reading (light, EC, temperature, water) is in
 * range, amber while one is below, red while one is above. It only changes while started.
 */
public class HomeAnimBackground extends View {

    private boolean running;
    private int[] states = new int[4];

    public HomeAnimBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initHab(int width, int height) {
        setMinimumWidth(width);
        setMinimumHeight(height);
        changeState(states);
    }

    public void start() {
        running = true;
        changeState(states);
    }

    public void stop() {
        running = false;
    }

    public void releaseMemory() {
        running = false;
        setBackground(null);
    }

    public void changeState(int[] conditions) {
        states = conditions;
        if (!running) {
            return;
        }
        int color = Color.rgb(76, 175, 80);
        for (int state : conditions) {
            if (state == 1) {
                color = Color.rgb(244, 67, 54);
                break;
            } else if (state == -1) {
                color = Color.rgb(255, 193, 7);
            }
        }
        setBackgroundColor(color);
    }
}
