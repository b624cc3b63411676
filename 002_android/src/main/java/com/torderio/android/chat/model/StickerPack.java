/*
 * Holds one STICKER_PACK row plus a list of stickers. StickerPackDao neither writes nor reads that
 * list, so a pack loaded from the database has a null list until setStickers is called.
 */
package com.torderio.android.chat.model;

import java.util.List;

/**
 * One row of the STICKER_PACK table.
 * The stickers are not a column: they are set from the server answer or from the Sticker rows.
 */
public class StickerPack {

    private Long id;
    private String stickerPackId;
    private String name;
    private String tabIcon;
    /**
     * setStickers keeps the caller's list by reference, so later changes to that list are seen
     * through getStickers.
     */
    private List<Sticker> stickers;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(String stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTabIcon() {
        return tabIcon;
    }

    public void setTabIcon(String tabIcon) {
        this.tabIcon = tabIcon;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }
}
