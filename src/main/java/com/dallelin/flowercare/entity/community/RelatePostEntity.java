/*
 * Holds a related post's id, type, url, title and cover; as a FeedItem it can sit in the same
 * topic detail list as comments.
 */
package com.dallelin.flowercare.entity.community;

import java.io.Serializable;

public class RelatePostEntity implements FeedItem, Serializable {

    public String id;
    public String type;
    public String url;
    public String title;
    public String cover;

    public String getId() { return id; }
    public String getType() { return type; }
    public String getUrl() { return url; }
}
