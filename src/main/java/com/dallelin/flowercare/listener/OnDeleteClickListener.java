/*
 * Callback for a row's delete button, given its view and list position.
 */
package com.dallelin.flowercare.listener;

import android.view.View;

public interface OnDeleteClickListener {
    void onDeleteBtnClicked(View view, int position);
}
