/*
 * Base for parsers that extract a sender and message text from a notification's ticker, title,
 * text and text lines. Subclasses read the four protected fields set here, and they check
 * textLines for null before using it.
 */
package com.selretro.orii.notification;

public abstract class Processor {
    protected String tickerText;
    protected String title;
    protected String text;
    protected CharSequence[] textLines;

    public Processor(String tickerText, String title, String text, CharSequence[] textLines) {
        this.tickerText = tickerText;
        this.title      = title;
        this.text       = text;
        this.textLines  = textLines;
    }

    public abstract String getSender();

    public abstract String getMessage();

    protected abstract boolean isGroupChat();
}
