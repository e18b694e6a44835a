package com.bralatix.sdk.props;

import java.util.Objects;

/**
 * Base for a {@link PropertyLoader} of values of a given class; subclasses say how a raw value is
 * converted ({@link #apply(String, String)}).
 *
 * @param <T> the type of the loaded values
 */
public abstract class AbstractPropertyLoader<T> implements PropertyLoader<T> {

    private final Class<T> type;

    public AbstractPropertyLoader(Class<T> type) {
        this.type = Objects.requireNonNull(type, "loaded type");
    }

    public final Class<T> getType() {
        return type;
    }

    /** null stays null; an object of another type throws ClassCastException. */
    @Override
    public T cast(Object in) {
        return type.cast(in);
    }

    @Override
    public String toString() {
        return "PropertyLoader<" + type.getSimpleName() + ">";
    }
}
