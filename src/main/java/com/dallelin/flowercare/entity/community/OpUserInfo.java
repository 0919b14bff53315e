package com.dallelin.flowercare.entity.community;

/** The moderator an appeal goes to. */
public class OpUserInfo {

    public String op_name;
    public String op_uid;

    public String getOp_name() { return op_name; }
    public String getOp_uid() { return op_uid; }
}
