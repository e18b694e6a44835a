/*
 * Checked exception raised while building a form, wrapping either an XML DOM error or a plain
 * message.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.xml.client.DOMException;

public class FormException extends Exception {
   private static final long serialVersionUID = 8583586049141959227L;

   public FormException(DOMException e) {
      super(e);
   }

   public FormException(String errmsg) {
      super(errmsg);
   }

}
