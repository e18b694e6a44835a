package com.bralatix.gwt.traction.client.js;

import com.google.gwt.core.client.JavaScriptObject;
import com.bralatix.gwt.traction.client.controls.HasTextEditing;

public final class JsKeyEvent extends JavaScriptObject implements HasTextEditing.KeyEvent {
   protected JsKeyEvent() {
   }

   /**
    * Event type string from the JavaScript event.
    */
   public final native String getType() /*-{
      return this.type;
   }-*/;

   @Override
   public final native int getKeyCode() /*-{
      return this.keyCode == null ? -1 : this.keyCode;
   }-*/;

   @Override
   public final native void stop() /*-{
      if( $wnd.event )
         $wnd.event.cancelBubble = true;
      else
         this.stopPropagation();
   }-*/;

   @Override
   public final native boolean hasMetaModifier() /*-{
      return !!this.metaKey;
   }-*/;

   @Override
   public final native boolean hasShiftModifier() /*-{
      return !!this.shiftKey;
   }-*/;

   @Override
   public final native boolean hasAltModifier() /*-{
      return !!this.altKey;
   }-*/;

   @Override
   public final native boolean hasControlModifier() /*-{
      return !!this.ctrlKey;
   }-*/;
}
