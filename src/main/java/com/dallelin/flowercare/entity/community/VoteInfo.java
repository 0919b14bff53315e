/*
 * Holds one vote of a post: its id, description, availability flag and items, each with an id,
 * content and count. Item is Serializable too, so a post holding votes still serializes.
 */
package com.dallelin.flowercare.entity.community;

import java.io.Serializable;
import java.util.List;

public class VoteInfo implements Serializable {

    public String id;
    public String desc;
    public boolean available;
    public List<Item> item_data;

    public String getId() { return id; }
    public String getDesc() { return desc; }
    public boolean isAvailable() { return available; }
    public List<Item> getItem_data() { return item_data; }

    public static class Item implements Serializable {
        public String vote_item_id;
        public String content;
        /**
         * Defaults to 0 when unset.
         */
        public int count;

        public String getVote_item_id() { return vote_item_id; }
    }
}
