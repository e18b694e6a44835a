package com.bralatix.gwt.forms.client;

import com.bralatix.gwt.traction.client.GwtTractionException;

/**
 * Exception which can be thrown when a Form operation cannot be performed.
 */
public final class FormOperationException extends GwtTractionException {

   private static final long serialVersionUID = -4221542953290063043L;


   /**
    * Constructors pass straight through to GwtTractionException.
    */
   public FormOperationException() {
      super();
   }

   /**
    * The int argument is handed to the superclass unchanged.
    */
   public FormOperationException(String formatMessage, int nobr) {
      super(formatMessage,nobr);
   }

   public FormOperationException(String message) {
      super(message);
   }

   /**
    * @param cause The cause this exception is wrapping
    */
   public FormOperationException(Throwable cause) {
      super(cause);
   }

   /**
    * The int argument is handed to the superclass unchanged.
    */
   public FormOperationException(Throwable e, int linebreaks) {
      super(e, linebreaks);
   }
}
