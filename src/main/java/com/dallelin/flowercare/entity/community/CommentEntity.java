/*
 * Holds one comment as public fields with bean accessors. Implementing FeedItem lets it share a
 * topic detail list with related posts. Being Serializable, together with its nested beans, lets
 * the whole comment serialize, including its author and the user it replies to. The author carries
 * uid, name, ouid and avatar URL, while the replied-to user carries only name and uid.
 */
package com.dallelin.flowercare.entity.community;

import java.io.Serializable;
import java.util.ArrayList;

public class CommentEntity implements FeedItem, Serializable {

    public String id;
    public String content;
    public String ts;
    public boolean isMine;
    public boolean islegal;
    /**
     * Declared as the concrete ArrayList, which is a serializable class, so the image URLs
     * serialize along with the comment.
     */
    public ArrayList<String> img_urls;
    public UserBean user;
    public AuthorBean author;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public void setTs(String ts) { this.ts = ts; }
    /**
     * isIsMine is the bean accessor that a boolean field named isMine produces.
     */
    public boolean isIsMine() { return isMine; }
    public void setIsMine(boolean isMine) { this.isMine = isMine; }
    public void setIslegal(boolean islegal) { this.islegal = islegal; }
    public ArrayList<String> getImg_urls() { return img_urls; }
    public void setImg_urls(ArrayList<String> img_urls) { this.img_urls = img_urls; }
    public void setUser(UserBean user) { this.user = user; }
    public AuthorBean getAuthor() { return author; }
    public void setAuthor(AuthorBean author) { this.author = author; }

    /** The user a reply answers. */
    public static class UserBean implements Serializable {
        public String name;
        public String uid;

        public void setName(String name) { this.name = name; }
        public void setUid(String uid) { this.uid = uid; }
    }

    /**
     * Must be Serializable, like UserBean: serializing the enclosing CommentEntity fails at
     * runtime if a non-transient field holds a non-serializable type.
     */
    public static class AuthorBean implements Serializable {
        public String uid;
        public String name;
        public String ouid;
        public String img_url;

        public String getUid() { return uid; }
        public void setUid(String uid) { this.uid = uid; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getOuid() { return ouid; }
        public void setImg_url(String img_url) { this.img_url = img_url; }
    }
}
