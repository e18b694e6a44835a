package com.bralatix.sdk.props;

import java.util.Objects;

/**
 * Base for a {@link PropertyCollection} that wraps one fixed collection, {@link #props}; the name
 * and the fully qualified names are those of the wrapped collection unless a subclass says
 * otherwise.
 *
 * @param <P> the type of the wrapped collection
 */
public abstract class StaticForwardingPropertyCollection<P extends PropertyCollection> implements PropertyCollection {

    /** the wrapped collection */
    protected final P props;

    public StaticForwardingPropertyCollection(P props) {
        Objects.requireNonNull(props, "wrapped properties");
        this.props = props;
    }

    @Override
    public String getName() {
        return props.getName();
    }

    @Override
    public String fullyQualify(String name) {
        return props.fullyQualify(name);
    }

    @Override
    public String toString() {
        return "fwd {" + props + "}";
    }
}
