/*
 * Holds a picked image's path and an original-size flag, which defaults to false; it is
 * Serializable so a list of them can travel in an Intent extra.
 */
package com.dallelin.flowercare.view.photopicker;

import java.io.Serializable;

/**
 * 选中的图片
 */
public class Photo implements Serializable {

    private String path;
    private boolean isOriginal;

    public Photo(String path) {
        this(path, false);
    }

    public Photo(String path, boolean isOriginal) {
        this.path = path;
        this.isOriginal = isOriginal;
    }

    public String getPath() {
        return path;
    }

    public boolean getIsOriginal() {
        return isOriginal;
    }

    public boolean getIsGif() {
        // A path counts as a GIF by its ".gif" ending in any letter case; a null path is not a
        // GIF.
        return path != null && path.toLowerCase().endsWith(".gif");
    }
}
