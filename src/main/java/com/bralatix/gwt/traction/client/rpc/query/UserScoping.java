/*
 * Serializable common base for the ways a query limits results by user.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings( { "JavaDoc" } )
public abstract class UserScoping implements IsSerializable {
}
