package com.bralatix.sdk;

import java.util.Objects;

/**
 * An {@link Attribution} holding its type and user.
 */
public final class SimpleAttribution<T> implements Attribution<T> {

    private final T type;

    private final User user;

    /**
     * @param user The user performing the action, or null if there is none.
     */
    public SimpleAttribution(T type, User user) {
        this.type = type;
        this.user = user;
    }

    @Override
    public final T getType() {
        return type;
    }

    @Override
    public final User getUser() {
        return user;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof SimpleAttribution<?> o && Objects.equals(type, o.type) && Objects.equals(user, o.user);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(type, user);
    }

    @Override
    public final String toString() {
        return "Attribution[" + type + ", " + user + "]";
    }
}
