package com.dallelin.flowercare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallelin.flowercare.R;
import com.dallelin.hhcc_common.base.BaseFragment;

/** Page plant of the main screen. */
public class PlantFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plant, container, false);
    }
}
