/*
 * A TractionException subtype that carries only a caller-supplied message.
 */
package com.bralatix.sdk;

public class InvalidSearchException extends TractionException {

    private static final long serialVersionUID = 2500460484629505618L;

    public InvalidSearchException( String msg ) {
        super( msg );
    }
}
