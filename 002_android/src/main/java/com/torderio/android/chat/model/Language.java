/*
 * Plain entity that LanguageDao maps to the LANGUAGE table: an id plus flag, code, name and
 * download URL, each of which may be null.
 */
package com.torderio.android.chat.model;

/**
 * One row of the LANGUAGE table.
 */
public class Language {

    /**
     * Null until the row is inserted; LanguageDao then writes the generated key back here.
     */
    private Long id;
    private String flag;
    private String code;
    private String name;
    private String downloadUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
