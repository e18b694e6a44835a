/*
 * Common contract for server searches yielding client objects through one iterator.
 */
package com.bralatix.gwt.traction.server;

import java.util.Iterator;

public interface GwtUnifiedSearch<T> {
    public abstract Iterator<T> allMatches();
}
