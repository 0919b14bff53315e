/*
 * Callback for a tap on the user picture of the row at position.
 */
package com.dallelin.flowercare.listener;

public interface OnUserPhotoClickListener {
    void onUserPhotoClicked(int position);
}
