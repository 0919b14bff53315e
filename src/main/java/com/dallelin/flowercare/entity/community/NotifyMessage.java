package com.dallelin.flowercare.entity.community;

import java.io.Serializable;

/**
 * A notice: an admin notification, the last message of a conversation, or a reminder (action
 * "comment", "like", "warning" ...) about a post, topic or comment. Cached, so Serializable.
 */
public class NotifyMessage implements Serializable {

    private String id;
    private String action;
    private String ts;
    private boolean has_read;
    private NotifySender sender;
    private NotifyTarget target;
    private NotifyContent content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public boolean getHas_read() {
        return has_read;
    }

    public void setHas_read(boolean has_read) {
        this.has_read = has_read;
    }

    public NotifySender getSender() {
        return sender;
    }

    public void setSender(NotifySender sender) {
        this.sender = sender;
    }

    public NotifyTarget getTarget() {
        return target;
    }

    public void setTarget(NotifyTarget target) {
        this.target = target;
    }

    public NotifyContent getContent() {
        return content;
    }

    public void setContent(NotifyContent content) {
        this.content = content;
    }

    public static class NotifySender implements Serializable {
        private String id;
        private String name;
        private String oid;
        private String img_url;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOid() {
            return oid;
        }

        public void setOid(String oid) {
            this.oid = oid;
        }

        public String fetchOid() {
            return oid;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }
    }

    public static class NotifyTarget implements Serializable {
        private String id;
        private String name;
        private String target_type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTarget_type() {
            return target_type;
        }

        public void setTarget_type(String target_type) {
            this.target_type = target_type;
        }
    }

    public static class NotifyContent implements Serializable {
        private String id;
        private String data;
        private String img_url;
        private String crime_scene_type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }

        public String getCrime_scene_type() {
            return crime_scene_type;
        }

        public void setCrime_scene_type(String crime_scene_type) {
            this.crime_scene_type = crime_scene_type;
        }
    }
}
