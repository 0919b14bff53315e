package com.dallelin.flowercare.eventbus;

/** The user's profile changed: pages showing it reload. */
public class UserInfoChangeEvent {
}
