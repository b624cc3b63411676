/*
 * Plain entity that ImageDao maps to the IMAGE table: a database id, a name the table keeps
 * unique, and the image's value stored as text.
 */
package com.torderio.android.chat.model;

/**
 * One row of the IMAGE table.
 */
public class Image {

    private Long id;
    private String name;
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
