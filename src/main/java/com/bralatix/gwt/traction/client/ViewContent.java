package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Marker interface for content objects exchanged between client and server.
 */
public interface ViewContent extends IsSerializable {
}
