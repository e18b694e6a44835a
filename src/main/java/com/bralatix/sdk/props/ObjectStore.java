/*
 * Combines PropStore2 and GetObject into one type without adding members.
 */
package com.bralatix.sdk.props;

public interface ObjectStore extends PropStore2, GetObject {

}
