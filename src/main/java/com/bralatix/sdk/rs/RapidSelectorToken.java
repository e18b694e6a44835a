package com.bralatix.sdk.rs;

import com.bralatix.sdk.sdl.SDL;

import java.util.Enumeration;

/**
 * A single token of a Rapid Selector expression.
 */
@SDL(
  tag = "rs.token"
)
public interface RapidSelectorToken<T> {

    /**
     * The token text as written in the expression.
     */
    public abstract String getOriginal ();

    /**
     * Unambiguously expand the label
     * @return A single, unambiguous label name
     */
    public abstract String getExpanded ();

    /**
     * When false, RsTokenOptions shows only getExpanded instead of enumerating getAmbiguities.
     */
    public abstract boolean isAmbiguous ();

    /**
     * Provides access to the various possible options for this token
     * @return an enumeration of the various objects that can be disambiguated from this token
     */
    public abstract Enumeration<T> getAmbiguities ();

}
