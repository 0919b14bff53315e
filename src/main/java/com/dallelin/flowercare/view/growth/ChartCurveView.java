/*
 * Draws a card as text: a title line, then one line per parameter row of the VPBStatusEntity, each
 * row in its own colour. updateData sets the key and data and asks for a redraw.
 */
package com.dallelin.flowercare.view.growth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dallelin.flowercare.entity.device.VPBParamEntity;
import com.dallelin.flowercare.entity.device.VPBStatusEntity;

/** A growth-curve card for one reading (the keys are the readings' names): its rows drawn one per line. */
public class ChartCurveView extends View {

    public static final String KEY_LIGHT = "光照";
    public static final String KEY_WATER = "水分";
    public static final String KEY_TEMPERATURE = "温度";
    public static final String KEY_EC = "肥力";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String key;
    private VPBStatusEntity data;

    public ChartCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 14 scaled pixels to pixels, so the text follows the user's font scale.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void updateData(String key, VPBStatusEntity data) {
        this.key = key;
        this.data = data;
        invalidate();
    }

    public void setOnChartValueSelectedListener(int mode, OnClickListener listener, Object tag) {
        setTag(tag);
        setOnClickListener(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With 14sp at a scaled density of 2, the text is 28 px and a line is 28 × 1.5 = 42 px, so
        // the title baseline is at 42 and rows fall at 84, 126 and so on.
        float line = paint.getTextSize() * 1.5f;
        float y = line;
        // With no data the key is the title, and it shows as "null" if no key was given either.
        canvas.drawText(data == null ? String.valueOf(key) : data.getParam(), 0, y, paint);
        if (data == null || data.getParamDetailList() == null) {
            return;
        }
        for (VPBParamEntity param : data.getParamDetailList()) {
            y += line;
            paint.setColor(param.getParamValueColor());
            canvas.drawText(param.getParam() + " " + param.getParamValue(), 0, y, paint);
        }
    }
}
