package com.bralatix.sdk;

import java.util.Objects;

/**
 * One header line of an email message: its name and its value.
 */
public final class EmailHeader {

    private final String name;

    private final String value;

    public EmailHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof EmailHeader o && Objects.equals(name, o.name) && Objects.equals(value, o.value);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public final String toString() {
        return name + ": " + value;
    }
}
