/*
 * Enumerates the chat list's row kinds; reordering the constants renumbers the view type every row
 * reports.
 */
package com.torderio.android.chat.item;

/**
 * One constant per row class. The ordinal is the row's view type, so the list recycles a row only
 * into a row of the same class.
 */
public enum MessageType {
    TYPE_TEXT,
    TYPE_STICKER,
    TYPE_IMAGE,
    TYPE_VOICE,
    TYPE_ACTION,
    TYPE_DIVIDER,
    TYPE_SEEN
}
