package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.UIObject;

/**
 * Text editor abstraction used for inline suggestions, with cursor access and key events.
 */
public interface HasTextEditing extends HasText
{
    public interface KeyHandler
    {
        void onKeyDown(KeyEvent event);
        void onKeyUp(KeyEvent event);
    }
    public interface KeyEvent
    {
        int getKeyCode();
        /**
         * Stops further handling of the key event.
         */
        void stop();
        boolean hasMetaModifier();
        boolean hasShiftModifier();
        boolean hasAltModifier();
        boolean hasControlModifier();
    }

    void setKeyHandler(KeyHandler keyHandler);

    /**
     * Get the current cursor position as an absolute value.
     */
    int getCursorPos();

    /**
     * Set the current cursor position to an absolute value.
     */
    void setCursorPos(int cursorPos);

    /**
     * Give a UIObject that this object can deem "near".
     */
    UIObject getShowRelativeTo();
}
