package com.dallelin.flowercare.entity.community;

/** Where one photo of a new post or comment goes: its storage key and upload token. */
public class UploadToken {

    public String key;
    public String token;

    public String getKey() { return key; }
    public String getToken() { return token; }
}
