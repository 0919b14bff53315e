/*
 * Event reporting sign-in state. The one-argument constructor leaves rewarded false, and the
 * two-argument constructor sets both flags.
 */
package com.dallelin.flowercare.eventbus;

public class SignInEvent {

    /**
     * 签到情况
     */
    public boolean signedIn;

    public boolean rewarded = false;

    public SignInEvent(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public SignInEvent(boolean signedIn, boolean rewarded) {
        this.signedIn = signedIn;
        this.rewarded = rewarded;
    }
}
