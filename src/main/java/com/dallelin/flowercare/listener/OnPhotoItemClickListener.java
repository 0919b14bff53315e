/*
 * Callback for a tap on one photo of a row: row position and photo index.
 */
package com.dallelin.flowercare.listener;

public interface OnPhotoItemClickListener {
    void onPhotoItemClicked(int position, int photoIndex, int photoAbsWH);
}
