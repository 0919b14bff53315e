/*
 * Serializable holder for three string fields, nick, oosperm and portrait, each exposed through a
 * plain getter and setter under the same names as the keys listed in the comment.
 */
package com.dallelin.flowercare.entity.login;

import java.io.Serializable;

public class OosInfo implements Serializable {

    /**
     * nick : string
     * oosperm : string
     * portrait : string
     */

    public String nick;
    public String oosperm;
    public String portrait;

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getOosperm() {
        return oosperm;
    }

    public void setOosperm(String oosperm) {
        this.oosperm = oosperm;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }
}
