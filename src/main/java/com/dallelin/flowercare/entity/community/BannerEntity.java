package com.dallelin.flowercare.entity.community;

/** A community banner: its image and what a tap opens (a post by id, or a web page). */
public class BannerEntity {

    private String img_url;
    private String type;
    private String target;

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
