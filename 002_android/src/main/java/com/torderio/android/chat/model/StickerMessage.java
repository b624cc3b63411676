/*
 * Carries one sticker id as a message. The no-argument constructor leaves stickerId null until
 * setStickerId is called.
 */
package com.torderio.android.chat.model;

/**
 * A sticker message: the id of one sticker (emoji).
 */
public class StickerMessage extends Message {

    private String stickerId;

    public StickerMessage() {
    }

    public StickerMessage(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }
}
