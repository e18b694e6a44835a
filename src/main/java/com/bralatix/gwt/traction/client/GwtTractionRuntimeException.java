/*
 * An unchecked, RPC-serializable error whose only addition is an optional diagnosticData string.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtTractionRuntimeException extends RuntimeException implements IsSerializable
{
    /**
     * Set only by the three-argument constructor; otherwise null unless assigned directly.
     */
    public String diagnosticData;
    
    public GwtTractionRuntimeException()
    {
        // Provide default constructor for GWT
    }

    public GwtTractionRuntimeException(String message)
    {
        super(message);
    }

    public GwtTractionRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public GwtTractionRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public GwtTractionRuntimeException(String message, Throwable cause, String diagnosticData)
    {
        super(message, cause);
        this.diagnosticData = diagnosticData;
    }
}
