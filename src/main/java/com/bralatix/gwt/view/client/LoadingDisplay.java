/*
 * Defines a loading indicator that can be enabled, toggled, shown normally or as slow, hidden,
 * reset and asked for its state as a JavaScript object. NO_OP ignores every call.
 */
package com.bralatix.gwt.view.client;

import com.google.gwt.core.client.JavaScriptObject;

public interface LoadingDisplay {

    /**
     * Convenience display that always throws away all loading indication.
     */
    public static final LoadingDisplay NO_OP = new LoadingDisplay() {

        @Override
        public final void setEnabled(boolean enabled) {}

        @Override
        public final void toggleEnabled() {}

        @Override
        public final void show() {}

        @Override
        public final void showSlow() {}

        @Override
        public final void hide() {}

        @Override
        public final void reset() {}


        @Override
        public final JavaScriptObject getState() {
            // Each call creates a fresh, empty object, so callers never share or change a state
            // object through it.
            return JavaScriptObject.createObject(); // TODO - return an object w/ everything false?
        }
    };

    void setEnabled(boolean enabled);

    void toggleEnabled();

    void show();

    void showSlow();

    void hide();

    void reset();


    JavaScriptObject getState();

}
