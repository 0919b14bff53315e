/*
 * Holds a channel's id, display name and pseudo flag as public fields with read-only getters, and
 * is Serializable.
 */
package com.dallelin.flowercare.entity.community;

import java.io.Serializable;

public class ChannelNameEntity implements Serializable {

    public String id;
    public String name;
    public boolean pseudo;

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean getPseudo() { return pseudo; }
}
