/*
 * Adds text and a colour to the common Message fields; MessageGenerator sends textColor only when
 * it is non-null.
 */
package com.torderio.android.chat.model;

/**
 * A text message, its colour given as six hex digits.
 */
public class TextMessage extends Message {

    private String text;
    private String textColor;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
}
