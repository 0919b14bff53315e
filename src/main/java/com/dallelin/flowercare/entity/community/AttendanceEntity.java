package com.dallelin.flowercare.entity.community;

/** Whether the user has signed in today. */
public class AttendanceEntity {

    private boolean isSign;

    public boolean getIsSign() {
        return isSign;
    }

    public void setIsSign(boolean isSign) {
        this.isSign = isSign;
    }
}
