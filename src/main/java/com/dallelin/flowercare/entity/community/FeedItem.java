package com.dallelin.flowercare.entity.community;

/** A row of the topic detail list: a related post or a comment. */
public interface FeedItem {
}
