/*
 * A checked exception that carries only a text message and no cause.
 */
package com.bralatix.gwt.forms.client.fields;

public class FieldException extends Exception {

  private static final long serialVersionUID = 1972802925643058436L;

  public FieldException(String message) {
    super(message);
  }

}
