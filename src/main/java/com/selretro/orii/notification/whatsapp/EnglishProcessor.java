/*
 * Parses notifications whose ticker contains "Message from". getSender takes everything after that
 * phrase. isGroupChat removes the title from the ticker and tests whether the second-to-last
 * character is '@'. getMessage returns the plain text for a single message, the text after the
 * sender and one separator for a group message, or the last text line. That line is split at ':'
 * when the text mentions "chats" or the chat is a group.
 */
package com.selretro.orii.notification.whatsapp;

import com.selretro.orii.notification.Processor;

public class EnglishProcessor extends Processor {
    public EnglishProcessor(String tickerText, String title, String text, CharSequence[] textLines) {
        super(tickerText, title, text, textLines);
    }

    @Override
    public String getSender() {
        return tickerText.substring(tickerText.indexOf("Message from") + "Message from".length()).trim();
    }

    @Override
    public String getMessage() {
        String result;
        if(textLines == null) {
            if(isGroupChat()) {
                // The sender is the ticker between the phrase and the last occurrence of the
                // title, with any '@' removed.
                String sender = tickerText.substring(tickerText.indexOf("Message from") + "Message from".length(),
                                                     tickerText.lastIndexOf(title))
                                .replace("@", "").trim();
                result = text.substring(sender.length() + 1).trim();
            } else{
                result = text;
            }
        } else {
            if(text.contains("chats")) {
                result = textLines[textLines.length - 1].toString().split(":")[1].trim();
            } else {
                if(isGroupChat()) {
                    // split(":")[1] keeps only the part between the first and second colons, so
                    // "Ann: at 10:30" gives "at 10".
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
        if(!text.contains("chats")) {
            String tickerWithoutTitle = tickerText.replace(title, "");
            return tickerWithoutTitle.charAt(tickerWithoutTitle.length() - 2) == '@';
        }
        return false;
    }
}
