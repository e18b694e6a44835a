/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.bralatix.gwt.view.client.rpc;

public class ResponseContext {
}
