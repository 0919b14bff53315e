/*
 * Callback for a tap on the like button of the row at position.
 */
package com.dallelin.flowercare.listener;

public interface OnPraiseClickListener {
    void onPraiseClicked(int position);
}
