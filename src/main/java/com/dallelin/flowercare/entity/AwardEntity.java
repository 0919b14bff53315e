/*
 * Plain holder of an experience amount and a coin amount, both ints that stay 0 when never set;
 * Serializable so Java serialization can write it.
 */
package com.dallelin.flowercare.entity;

import java.io.Serializable;

/** Experience and coins earned by an action. */
public class AwardEntity implements Serializable {

    private int exp;
    private int coin;

    public int getExp() {
        return exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }
}
