package com.dallelin.flowercare.fragments;

import android.support.v4.app.Fragment;

/** The shop page of another version; this version's main screen hides the shop tab and never shows it. */
public class YouzanShopFragment extends Fragment {

    /** Whether back may leave the shop page: it holds no history of its own. */
    public boolean canBack() {
        return true;
    }
}
