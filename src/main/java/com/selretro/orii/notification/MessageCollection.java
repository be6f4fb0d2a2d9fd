package com.selretro.orii.notification;

import android.util.Log;

import java.util.ArrayList;

/**
 * Waiting messages grouped by sender name (in order of first arrival) and, within a sender, into
 * time slots: a message joins the sender's newest slot when it came within
 * TIME_SLOT_WINDOW_SECONDS of that slot's last message, else it opens a new slot.
 */
public class MessageCollection {

    private static final String TAG = "MessageCollection";

    public static final int TIME_SLOT_WINDOW_SECONDS = 60;

    private ArrayList<Sender> senders = new ArrayList<>();

    public void add(String sourcePackage, String sender, String content, int timestamp) {
        Log.d(TAG, "add from " + sourcePackage);
        Sender target = null;
        for (Sender s : senders) {
            if (s.getName().equals(sender)) {
                target = s;
                break;
            }
        }
        if (target == null) {
            target = new Sender(sender);
            senders.add(target);
        }
        target.addMessage(new Message(content, timestamp));
    }

    /**
     * The live list; removing a sender from it removes it from the collection.
     */
    public ArrayList<Sender> getSenders() {
        return senders;
    }

    /**
     * Number of time slots left over all senders.
     */
    public int size() {
        int count = 0;
        for (Sender sender : senders) {
            count += sender.getTimeSlots().size();
        }
        return count;
    }

    public void clear() {
        senders.clear();
    }

    public static class Sender {
        private String name;
        private ArrayList<TimeSlot> timeSlots = new ArrayList<>();

        Sender(String name) {
            this.name = name;
        }

        void addMessage(Message message) {
            if (!timeSlots.isEmpty()) {
                TimeSlot newest = timeSlots.get(timeSlots.size() - 1);
                if (message.getTimestamp() - newest.getLastTimestamp() <= TIME_SLOT_WINDOW_SECONDS) {
                    newest.getMessages().add(message);
                    return;
                }
            }
            TimeSlot timeSlot = new TimeSlot();
            timeSlot.getMessages().add(message);
            timeSlots.add(timeSlot);
        }

        public String getName() {
            return name;
        }

        /**
         * Timestamp of the oldest waiting message; needs at least one time slot.
         */
        public int getTimestamp() {
            return timeSlots.get(0).getMessages().get(0).getTimestamp();
        }

        /**
         * The live list, oldest first.
         */
        public ArrayList<TimeSlot> getTimeSlots() {
            return timeSlots;
        }

        /**
         * Removes the oldest time slot.
         */
        public void removeTimeSlot() {
            timeSlots.remove(0);
        }
    }

    public static class TimeSlot {
        private ArrayList<Message> messages = new ArrayList<>();

        public ArrayList<Message> getMessages() {
            return messages;
        }

        int getLastTimestamp() {
            return messages.get(messages.size() - 1).getTimestamp();
        }
    }
}
