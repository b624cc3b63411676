/*
 * Adds an attachment id, a url and a length to the common Message fields; MessageGenerator copies
 * all three into the voice payload as attachmentId, url and length.
 */
package com.torderio.android.chat.model;

/**
 * A voice message; length in seconds.
 */
public class VoiceMessage extends Message {

    private String attachmentId;
    private String url;
    private long length;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
