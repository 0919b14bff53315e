/*
 * Callback for a tap on a comment's photo in the list row at position.
 */
package com.dallelin.flowercare.listener;

public interface OnCommentPhotoClickListener {
    void onCommentPhotoClicked(int position);
}
