/*
 * Callback for a tap on the share button of the row at position.
 */
package com.dallelin.flowercare.listener;

public interface OnShareClickListener {
    void OnShareBtnClicked(int position);
}
