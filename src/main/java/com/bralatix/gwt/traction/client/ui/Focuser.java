package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;

/**
 * generic focus handling
 */
public class Focuser {
   
   /**
    * makes target element appear focused when watch widget is focus/blur
    * @param watch
    * @param target the element to show focus
    */
   public static final void relayFocus(HasAllFocusHandlers watch, final Element target) {
      // Only adds and removes the "focus" class, leaving all other classes on target as they are.
      watch.addFocusHandler(new FocusHandler() {
         @Override
         public void onFocus(FocusEvent event) {
            target.addClassName("focus");
         }
      });
      watch.addBlurHandler(new BlurHandler() {
         @Override
         public void onBlur(BlurEvent event) {
            target.removeClassName("focus");
         }
      });
   }
}
