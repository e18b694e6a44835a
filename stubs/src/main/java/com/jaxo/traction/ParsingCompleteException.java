// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// Thrown by a Notifiable that has seen enough; the parser then stops without error.
package com.jaxo.traction;

public class ParsingCompleteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParsingCompleteException(String message) {
        super(message);
    }
}
