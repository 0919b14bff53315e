/*
 * Pairs a sender, which reuses the notice sender type, with a content wrapper whose data field
 * holds the message; all fields are public and also have getters.
 */
package com.dallelin.flowercare.entity.community;

/** One private message of a conversation. */
public class ChatMessage {

    public NotifyMessage.NotifySender sender;
    public MessageContent content;

    public NotifyMessage.NotifySender getSender() { return sender; }
    public MessageContent getContent() { return content; }

    public static class MessageContent {
        public String data;

        public String getData() { return data; }
    }
}
