/*
 * Serializable holder of a creation flag, a nick-modified flag and a third-party nick. The
 * accessor names keep the snake_case keys from the comment (is_create, is_modify_nick,
 * third_nick), while the fields use camelCase.
 */
package com.dallelin.flowercare.entity.user;

import java.io.Serializable;

public class CreateStatus implements Serializable {

    /**
     * is_create : true
     * is_modify_nick : true
     * third_nick : string
     */

    public boolean isCreate;
    public boolean isModifyNick;
    public String thirdNick;

    public boolean isIs_create() {
        return isCreate;
    }

    public void setIs_create(boolean is_create) {
        this.isCreate = is_create;
    }

    public boolean isIs_modify_nick() {
        return isModifyNick;
    }

    public void setIs_modify_nick(boolean modifyNick) {
        this.isModifyNick = modifyNick;
    }

    public String getThird_nick() {
        return thirdNick;
    }

    public void setThird_nick(String third_nick) {
        this.thirdNick = third_nick;
    }
}
