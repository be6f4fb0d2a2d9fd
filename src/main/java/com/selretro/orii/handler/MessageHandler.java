/*
 * Collects incoming messages by sender and turns them into a list of strings to be spoken aloud.
 * addMessage stores a message, stamped with the current time in seconds, only when its source
 * package belongs to an enabled app. getSpeechQueue then drains the collection: for each sender's
 * first time slot it adds an intro line, the message texts and an ending line, and it clears
 * everything at the end.
 */
package com.selretro.orii.handler;

import android.content.Context;

import com.selretro.orii.R;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.App;
import com.selretro.orii.notification.Message;
import com.selretro.orii.notification.MessageCollection;

import java.util.ArrayList;

public class MessageHandler {
    /**
     * Shared buffer that addMessage fills and getSpeechQueue empties.
     */
    private MessageCollection messages;

    public MessageHandler() {
        messages = new MessageCollection();
    }

    public ArrayList<String> getSpeechQueue(Context context) {
        ArrayList<String> queue = new ArrayList<>();
        // Each pass uses up one time slot of the chosen sender, and a sender with no slots left is
        // taken out of the list.
        while (messages.size() > 0) {
            ArrayList<MessageCollection.Sender> senders = messages.getSenders();

            // Pick the first sender older than the first one in the list, otherwise the first one
            int selectedSenderIdx = 0;
            int idx = 0;
            for (MessageCollection.Sender sender : senders) {
                if (sender.getTimestamp() < senders.get(0).getTimestamp()) {
                    selectedSenderIdx = idx;
                    break;
                }
                idx++;
            }
            MessageCollection.Sender sender = senders.get(selectedSenderIdx);
            ArrayList<MessageCollection.TimeSlot> timeSlots = sender.getTimeSlots();
            MessageCollection.TimeSlot selectedTimeSlot = timeSlots.get(0);

            // The intro is the sender name with the tts_message_said string appended directly,
            // with no separator added here.
            queue.add(sender.getName() + context.getString(R.string.tts_message_said));
            for (Message message : selectedTimeSlot.getMessages()) {
                queue.add(message.getMessageContent());
            }
            queue.add(context.getString(R.string.tts_message_ending));

            sender.removeTimeSlot();

            if (timeSlots.size() == 0) {
                senders.remove(sender);
            }
        }

        // Cleared at the end so nothing from this round is spoken again.
        messages.clear();

        return queue;
    }

    public void addMessage(String sourcePackage, String sender, String content) {
        for (App app: AppManager.getInstance().getAvailableApps()) {
            if (app.getAppPackage().equals(sourcePackage) && app.isEnabled()) {
                // The timestamp is whole seconds since the epoch, and the break stores the message
                // once even if several enabled entries share the package.
                messages.add(sourcePackage, sender, content, (int) (System.currentTimeMillis() / 1000));
                break;
            }
        }
    }
}
