package com.dallelin.flowercare.entity.community;

/** Whether the user has signed in today. */
public class AttendanceEntity {

    public boolean isSign;

    public boolean getIsSign() { return isSign; }
}
