package com.dallelin.flowercare.entity.community;

/** One moderator delete operation, as shown to the author of the deleted item. */
public class OpInfo {

    public String img_url;
    public String name;
    public String ts;
    public String judge;

    public String getImg_url() { return img_url; }
    public String getName() { return name; }
    public String getTs() { return ts; }
    public String getJudge() { return judge; }
}
