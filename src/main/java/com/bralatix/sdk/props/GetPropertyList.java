/*
 * Iterable list of GetProperty items that must be closed after use.
 */
package com.bralatix.sdk.props;

import java.io.Closeable;

public interface GetPropertyList<G extends GetProperty> extends Iterable<G>, Closeable {}
