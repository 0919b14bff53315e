/*
 * Pairs a comment's id, content and timestamp with a small summary of the post it sits under (pid,
 * type, title); the nested class is Serializable too, so the whole object serializes.
 */
package com.dallelin.flowercare.entity.community;

import java.io.Serializable;

/** One of my comments with the post it was written under (cached, so Serializable). */
public class MyCommentEntity implements Serializable {

    public String id;
    public String content;
    public String ts;
    /**
     * Resolves to the nested PostEntity below, not the package's top-level PostEntity, because a
     * member class shadows a same-package type of the same name.
     */
    public PostEntity post;

    public String getId() { return id; }
    public String getContent() { return content; }
    public String getTs() { return ts; }
    public PostEntity getPost() { return post; }

    public static class PostEntity implements Serializable {
        public String pid;
        public String type;
        public String title;

        public String getPid() { return pid; }
        public String getType() { return type; }
        public String getTitle() { return title; }
    }
}
