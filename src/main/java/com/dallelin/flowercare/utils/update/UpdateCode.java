/*
 * Error codes that UpdateManager passes to UpdateCallback.onFaild.
 */
package com.dallelin.flowercare.utils.update;

public class UpdateCode {

    public static final int ALREADY_LATEST = 1;
    public static final int REQUEST_FAILED = 2;
}
