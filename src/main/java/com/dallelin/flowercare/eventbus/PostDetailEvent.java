package com.dallelin.flowercare.eventbus;

/** Posted when a post detail screen closes, so the lists can update or drop that post. */
public class PostDetailEvent {

    public boolean deleted;
    public boolean liked;
    public int likeCount;
    public int visitCount;
    public int commentCount;
    public String postId;

    public PostDetailEvent(boolean deleted, boolean liked, int likeCount, int visitCount, int commentCount, String postId) {
        this.deleted = deleted;
        this.liked = liked;
        this.likeCount = likeCount;
        this.visitCount = visitCount;
        this.commentCount = commentCount;
        this.postId = postId;
    }
}
