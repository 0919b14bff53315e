/*
 * Holds one notice as public fields with getters, split into who sent it, what it refers to and
 * what it says. Each part is a nested Serializable class, so the whole notice serializes. Only
 * has_read and the content's data have setters, so they are the only values local code can change
 * after the object is filled.
 */
package com.dallelin.flowercare.entity.community;

import java.io.Serializable;

/**
 * A notice: an admin notification, the last message of a conversation, or a reminder (action
 * "comment", "like", "warning" ...) about a post, topic or comment. Cached, so Serializable.
 */
public class NotifyMessage implements Serializable {

    public String id;
    public String action;
    public String ts;
    /**
     * Defaults to false when never set, so a notice reads as unread unless it is marked read.
     */
    public boolean has_read;
    public NotifySender sender;
    public NotifyTarget target;
    public NotifyContent content;

    public String getId() { return id; }
    public String getAction() { return action; }
    public String getTs() { return ts; }
    public boolean getHas_read() { return has_read; }
    public void setHas_read(boolean has_read) { this.has_read = has_read; }
    public NotifySender getSender() { return sender; }
    public NotifyTarget getTarget() { return target; }
    public NotifyContent getContent() { return content; }

    /**
     * Also serves as the sender type of ChatMessage, so any change here affects private messages
     * as well.
     */
    public static class NotifySender implements Serializable {
        public String id;
        public String name;
        public String oid;
        public String img_url;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getOid() { return oid; }
        /**
         * Returns the same oid field that getOid returns.
         */
        public String fetchOid() { return oid; }
        public String getImg_url() { return img_url; }
    }

    public static class NotifyTarget implements Serializable {
        public String id;
        public String name;
        public String target_type;
        public String img_url;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getTarget_type() { return target_type; }
        public String getImg_url() { return img_url; }
    }

    /**
     * The content's id and img_url are separate from the target's id and img_url, so the two must
     * not be mixed up.
     */
    public static class NotifyContent implements Serializable {
        public String id;
        public String data;
        public String img_url;
        public String crime_scene_type;

        public String getId() { return id; }
        public String getData() { return data; }
        public void setData(String data) { this.data = data; }
        public String getImg_url() { return img_url; }
        public String getCrime_scene_type() { return crime_scene_type; }
    }
}
