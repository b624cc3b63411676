/*
 * Plain entity that StringsDao maps to one STRINGS row; every field is a nullable column, and id
 * stays null until an insert, when StringsDao.updateKeyAfterInsert stores the row id SQLite
 * assigned.
 */
package com.torderio.android.chat.model;

/**
 * One row of the STRINGS table.
 */
public class Strings {

    /**
     * Row key; null until the entity has been inserted.
     */
    private Long id;
    private String key;
    private String value;
    private String code;
    private Long languageId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }
}
