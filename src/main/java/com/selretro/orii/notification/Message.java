/*
 * Pairs a message's text with an int timestamp. Both are set in the constructor and have no
 * setters.
 */
package com.selretro.orii.notification;

public class Message {
    String messageContent;
    int timestamp;

    public Message(String messageContent, int timestamp) {
        this.messageContent = messageContent;
        this.timestamp = timestamp;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
