/*
 * Holds one post as public fields with getters. The only setters are for liked, like_count,
 * comment_count and visit_count, the same values PostDetailEvent carries, so those values can be
 * copied onto a post already in a list without rebuilding it. Serialization reaches the nested
 * author, the votes and the related posts. Because those list fields are typed only as List, the
 * list objects actually stored must be serializable classes, or serializing the post fails at
 * runtime.
 */
package com.dallelin.flowercare.entity.community;

import java.io.Serializable;
import java.util.List;

public class PostEntity implements Serializable {

    public String id;
    public String type;
    public String url;
    public String cover;
    public String content;
    public String mirror_content;
    public String options;
    public String create_at;
    /**
     * The boolean flags default to false and the counts to 0 when unset, so a missing count reads
     * the same as zero.
     */
    public boolean isMine;
    public boolean liked;
    public boolean pseudo;
    public int like_count;
    public int comment_count;
    public int visit_count;
    public int recommend_value;
    public List<String> img_urls;
    public List<VoteInfo> voteInfos;
    /**
     * Each RelatePostEntity is also a FeedItem, so these entries can go straight into a topic
     * detail list.
     */
    public List<RelatePostEntity> related;
    public ByEntity by;
    public String likeid;

    public String getId() { return id; }
    public String getType() { return type; }
    public String getUrl() { return url; }
    public String getCover() { return cover; }
    public String getContent() { return content; }
    public String getMirror_content() { return mirror_content; }
    public String getOptions() { return options; }
    public String getCreate_at() { return create_at; }
    public boolean getIsMine() { return isMine; }
    public boolean getLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }
    public boolean getPseudo() { return pseudo; }
    public int getLike_count() { return like_count; }
    public void setLike_count(int like_count) { this.like_count = like_count; }
    public int getComment_count() { return comment_count; }
    public void setComment_count(int comment_count) { this.comment_count = comment_count; }
    public int getVisit_count() { return visit_count; }
    public void setVisit_count(int visit_count) { this.visit_count = visit_count; }
    public int getRecommend_value() { return recommend_value; }
    public List<String> getImg_urls() { return img_urls; }
    public List<VoteInfo> getVoteInfos() { return voteInfos; }
    public List<RelatePostEntity> getRelated() { return related; }
    public ByEntity getBy() { return by; }
    public String getLikeid() { return likeid; }

    /**
     * Has the same four fields as CommentEntity.AuthorBean but is a separate type, so the two
     * cannot be used in place of each other.
     */
    public static class ByEntity implements Serializable {
        public String uid;
        public String name;
        public String ouid;
        public String img_url;

        public String getUid() { return uid; }
        public String getName() { return name; }
        public String getOuid() { return ouid; }
        public String getImg_url() { return img_url; }
    }
}
