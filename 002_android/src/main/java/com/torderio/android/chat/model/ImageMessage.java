/*
 * Extends Message with what an image message needs: the server-side attachment id, full URL and
 * thumbnail, the width and height, and for a picture sent from this device its local file path and
 * decoded bitmap. Values only; every field starts null or 0 until set.
 */
package com.torderio.android.chat.model;

import android.graphics.Bitmap;

/**
 * An image message. localPath and localBitmap hold the picture of a message this device sends.
 */
public class ImageMessage extends Message {

    private String attachmentId;
    private String url;
    private String thumb;
    private int width;
    private int height;
    private String localPath;
    /**
     * Holding the Bitmap keeps it in memory for as long as this message is referenced.
     */
    private Bitmap localBitmap;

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

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Bitmap getLocalBitmap() {
        return localBitmap;
    }

    public void setLocalBitmap(Bitmap localBitmap) {
        this.localBitmap = localBitmap;
    }
}
