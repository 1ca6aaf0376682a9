package com.syvetia.gomel.andy.chat.domain;

import java.util.Date;

/**
 * A chat message on its way to the server; the author is null for the user's own messages.
 */
public class Message {

    private final String author;
    private final String text;
    private final Date date;

    /**
     * This class offers no getter for the author or the date.
     */
    public Message(String author, String text, Date date) {
        this.author = author;
        this.text = text;
        this.date = date;
    }

    public String getText() {
        return text;
    }
}
