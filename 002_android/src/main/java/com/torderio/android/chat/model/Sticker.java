/*
 * Holds one STICKER row, which StickerDao writes and reads in the order id, stickerId, stickerUrl,
 * stickerPackId.
 */
package com.torderio.android.chat.model;

/**
 * One row of the STICKER table.
 */
public class Sticker {

    private Long id;
    private String stickerId;
    private String stickerUrl;
    /**
     * This is a Long, the same type as StickerPack's database id, not its String stickerPackId.
     */
    private Long stickerPackId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerUrl() {
        return stickerUrl;
    }

    public void setStickerUrl(String stickerUrl) {
        this.stickerUrl = stickerUrl;
    }

    public Long getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(Long stickerPackId) {
        this.stickerPackId = stickerPackId;
    }
}
