package com.bralatix.sdk.props;

/** Formal type to note that this PropStore implements GetProperty2.
 */
public interface PropStore2 extends PropStore, GetProperty2 {
    // empty
}
