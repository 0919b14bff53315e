package com.dallelin.flowercare.entity.community;

import java.util.List;

/** The answer to a new comment: its id, its author, the reward and the photo upload tokens. */
public class CommentPostResult {

    public String cmtid;
    public String uname;
    public String uid;
    public String img_url;
    public int coin;
    public int exp;
    public List<String> img_urls;
    public List<UploadToken> tokens;

    public String getCmtid() { return cmtid; }
    public String getUname() { return uname; }
    public String getUid() { return uid; }
    public String getImg_url() { return img_url; }
    public int getCoin() { return coin; }
    public int getExp() { return exp; }
    public List<String> getImg_urls() { return img_urls; }
    public List<UploadToken> getTokens() { return tokens; }
}
