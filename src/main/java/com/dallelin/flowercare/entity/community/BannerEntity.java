package com.dallelin.flowercare.entity.community;

/** A community banner: its image and what a tap opens (a post by id, or a web page). */
public class BannerEntity {

    public String img_url;
    public String type;
    public String target;

    public String getImg_url() { return img_url; }
    public String getType() { return type; }
    public String getTarget() { return target; }
}
