package com.dallelin.flowercare.entity.community;

/** A row of the search, recommendation and official lists: a post ("column" = topic) or a user. */
public class PostInfo {

    public String id;
    public String name;
    public String type;
    public String img_url;
    public int like_count;
    public int cmt_count;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getType() { return type; }
    public String getImg_url() { return img_url; }
    public int getLike_count() { return like_count; }
    public void setLike_count(int like_count) { this.like_count = like_count; }
    public int getCmt_count() { return cmt_count; }
    public void setCmt_count(int cmt_count) { this.cmt_count = cmt_count; }
}
