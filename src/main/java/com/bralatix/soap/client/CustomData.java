/*
 * Holds two string arrays, names and values, filled by the constructor or the setters and stored
 * as given, with no check that their lengths match.
 */
package com.bralatix.soap.client;

public class CustomData {
    private String[] name;
    private String[] value;

    public CustomData() {
    }

    public CustomData(String[] name, String[] value) {
        this.name = name;
        this.value = value;
    }

    public String[] getName() {
        return name;
    }

    public void setName(String[] name) {
        this.name = name;
    }

    public String[] getValue() {
        return value;
    }

    public void setValue(String[] value) {
        this.value = value;
    }
}
