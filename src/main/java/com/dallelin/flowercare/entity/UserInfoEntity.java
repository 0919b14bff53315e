/*
 * Serializable profile tree: a list of linked accounts, a basic part with nick and portrait, and a
 * jeton part with coin and exp. The nested types are static Serializable classes so the whole tree
 * serializes together, and any part left unset is null.
 */
package com.dallelin.flowercare.entity;

import java.io.Serializable;
import java.util.ArrayList;

/** A user's profile: linked sign-in accounts, basic info, coins and experience. */
public class UserInfoEntity implements Serializable {

    /**
     * Typed as ArrayList, so setAccounts needs a concrete ArrayList rather than any List.
     */
    private ArrayList<Account> accounts;
    private BasicBean basic;
    private JetonBean jeton;

    public ArrayList<Account> getAccounts() {
        return accounts;
    }

    public void setAccounts(ArrayList<Account> accounts) {
        this.accounts = accounts;
    }

    public BasicBean getBasic() {
        return basic;
    }

    public void setBasic(BasicBean basic) {
        this.basic = basic;
    }

    public JetonBean getJeton() {
        return jeton;
    }

    public void setJeton(JetonBean jeton) {
        this.jeton = jeton;
    }

    /** A sign-in account linked to the user: its type ("weichat", "xiaomi") and nick there. */
    public static class Account implements Serializable {
        private String type;
        private String nick;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }
    }

    /**
     * The profile's own nick, kept apart from the nick held in each Account.
     */
    public static class BasicBean implements Serializable {
        private String nick;
        /**
         * Stored as text; nothing here loads or checks it.
         */
        private String portrait;

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String getPortrait() {
            return portrait;
        }

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }
    }

    /**
     * The same two int amounts as AwardEntity, coin and exp, both 0 until set.
     */
    public static class JetonBean implements Serializable {
        private int coin;
        private int exp;

        public int getCoin() {
            return coin;
        }

        public void setCoin(int coin) {
            this.coin = coin;
        }

        public int getExp() {
            return exp;
        }

        public void setExp(int exp) {
            this.exp = exp;
        }
    }
}
