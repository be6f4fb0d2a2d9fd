/*
 * Parses notifications whose ticker ends with a fixed Japanese suffix. getSender cuts that suffix
 * off. isGroupChat removes the title from that sender part and checks for a trailing '@'.
 * getMessage returns the plain text for a single message, the text after the sender for a group
 * message, or the last text line. That line is split at ':' when the text holds the marker checked
 * in isGroupChat, or when the chat is a group.
 */
package com.selretro.orii.notification.whatsapp;

import com.selretro.orii.notification.Processor;

public class JapaneseProcessor extends Processor {
    public JapaneseProcessor(String tickerText, String title, String text, CharSequence[] textLines) {
        super(tickerText, title, text, textLines);
    }

    @Override
    public String getSender() {
        // The suffix is removed by its length without checking that the ticker actually ends with
        // it.
        return tickerText.substring(0, tickerText.length() - "からのメッセージ".length()).trim();
    }

    @Override
    public String getMessage() {
        String result;
        if(textLines == null) {
            if(isGroupChat()) {
                // The sender length is the sender part's length minus the title and two
                // characters. That many characters plus one separator are then dropped from the
                // front of the text.
                String sender = tickerText.substring(0, getSender().length() - title.length() - 2).trim();
                result = text.substring(sender.length() + 1).trim();
            } else{
                result = text;
            }
        } else {
            if(text.contains("チャット")) {
                result = textLines[textLines.length - 1].toString().split(":")[1].trim();
            } else {
                if(isGroupChat()) {
                    result = textLines[textLines.length - 1].toString().split(":")[1].trim();
                } else {
                    result = textLines[textLines.length - 1].toString();
                }
            }
        }
        return result;
    }

    @Override
    protected boolean isGroupChat() {
        if(!text.contains("チャット")) {
            // The ticker ends with the suffix, so the sender and title come from getSender.
            String tickerWithoutTitle = getSender().replace(title, "");
            // Group chat when what is left after removing the title ends with '@'.
            return tickerWithoutTitle.trim().endsWith("@");
        }
        return false;
    }
}
