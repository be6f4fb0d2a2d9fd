/*
 * Groups one app's pending messages into chats by sender. addMessage appends to every chat whose
 * sender matches, or starts a new chat when none does. The list is created on the first message,
 * so before that getChats returns null and getEarliestChat cannot be used.
 */
package com.selretro.orii.notification;

import com.selretro.orii.model.App;

import java.util.ArrayList;

public class Application {
    private App mApp;
    private ArrayList<Chat> chats;

    public Application(App app) {
        mApp = app;
    }

    public App getApp() {
        return mApp;
    }

    public ArrayList<Chat> getChats() {
        return chats;
    }

    public Chat getEarliestChat() {
        return chats.get(0);
    }

    public void addMessage(String sender, String message) {
        if(chats == null){
            chats = new ArrayList<>();
        }
        boolean chatExists = false;
        for (Chat chat : chats) {
            if(chat.getSender().equals(sender)) {
                chat.addMessage(message);
                chatExists = true;
            }
        }

        if(!chatExists) {
            Chat chat = new Chat(sender, message);
            chats.add(chat);
        }
    }

    public void removeChat(int i) {
        chats.remove(i);
    }

    public void removeChat(Chat c) {
        chats.remove(c);
    }
}
