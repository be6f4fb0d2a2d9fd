/*
 * Keeps one sender's messages in arrival order, starting with the message given to the
 * constructor. getEarliestMessage reads index 0 and removes it when asked, so repeated calls with
 * true consume the list oldest first. On an empty list it throws.
 */
package com.selretro.orii.notification;

import java.util.ArrayList;

public class Chat {
    String sender;
    ArrayList<String> messages;

    public Chat(String sender, String message) {
        this.sender = sender;
        messages = new ArrayList<String>();
        messages.add(message);
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public void remove(int index) {
        messages.remove(index);
    }

    public ArrayList<String> getMessages() {
        return messages;
    }

    public String getEarliestMessage(boolean shouldDelete) {
        String earliest = messages.get(0);

        if(shouldDelete)
            messages.remove(0);

        return earliest;
    }

    public String getSender() {
        return sender;
    }
}
