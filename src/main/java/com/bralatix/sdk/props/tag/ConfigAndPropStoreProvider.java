/*
 * Joins the ConfigProvider and PropStoreProvider contracts into one type, adding no methods of its
 * own.
 */
package com.bralatix.sdk.props.tag;

public interface ConfigAndPropStoreProvider extends ConfigProvider, PropStoreProvider {

}
