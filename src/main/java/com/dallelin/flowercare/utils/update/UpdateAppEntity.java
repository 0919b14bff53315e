/*
 * The body of a version answer, parsed by UpdateManager from fields named like the keys below. It
 * is Serializable, so it can be put into an Intent or a Bundle.
 */
package com.dallelin.flowercare.utils.update;

import java.io.Serializable;

/** The newest version of the app or a device's firmware. */
public class UpdateAppEntity implements Serializable {

    /**
     * Compared with the installed app's or firmware's version code; a larger value means newer.
     */
    private int version_code;
    private String version_name;
    private String description;
    /**
     * Address of the app file that downloadApk fetches.
     */
    private String url;

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
