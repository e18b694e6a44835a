/*
 * A checked exception that carries an Apache SOAP Fault for callers to read through getFault; it
 * sets no message or cause of its own.
 */
package com.bralatix.soap.client;

import org.apache.soap.Fault;

public class FaultException extends Exception {
    private static final long serialVersionUID = 7582542849697975153L;

    private final Fault       fault;

    /** Creates a new instance of FaultException */
    public FaultException(final Fault fault) {
        this.fault = fault;
    }

    public Fault getFault() {
        return fault;
    }

}
