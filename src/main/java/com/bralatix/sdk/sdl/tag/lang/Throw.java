/*
 * Stops evaluation by throwing a runtime exception built from the optional message attribute. When
 * a message is set it is a MessageException carrying that message; otherwise it is a
 * TractionRuntimeException with fixed text.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Throw an exception in the executing thread.  The optional "message" attribute
 * can be used as the detailed exception message.
 */
public class Throw extends Tag {

    public static final String ATTR_MESSAGE = "message";

    public Throw(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Flushing first sends output already written before the exception leaves eval.
        out.flush();
        throw exception(scope);
    }

    protected RuntimeException exception(Scope scope) {
        // Passing null as the default makes a missing attribute select the fixed-text branch.
        String message = getMessage(scope,null);
        if (message != null) {
            return new MessageException(message);
        } else {
            return new TractionRuntimeException("This exception was created by the SDL throw tag.");
        }
    }

    protected String getMessage(Scope scope, String defaultMessage) {
        return getAttributeValue(ATTR_MESSAGE, scope, defaultMessage);
    }
}
