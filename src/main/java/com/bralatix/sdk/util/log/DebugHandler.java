/*
 * A `NamedLogWriterHandler` bound to a `DebugWriter`, adding no behaviour of its own.
 */
package com.bralatix.sdk.util.log;

public final class DebugHandler extends NamedLogWriterHandler {

    public DebugHandler(DebugWriter debug){
        super(debug);
    }
}
