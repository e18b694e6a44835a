/*
 * Base for tags that change the current user's notifications. eval does nothing for accounts that
 * are not named accounts. Otherwise it fetches the user's notification manager and passes it to
 * the subclass's doOperation. getIdSetFromAttributeValue gives subclasses a shared way to turn a
 * comma-separated attribute into a set of ids.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * An abstract superclass for SDL tags that manipulate {@link NotificationManager}.
 *
 */
public abstract class NotificationManagerOperationTag extends Tag {
    protected NotificationManagerOperationTag(Configuration config) {
        super(config);
    }

    
    /**
     * Attribute names holding comma-separated notification GUIDs and document ids.
     */
    protected static final String
        ATTR_GUIDS = "guids",
        ATTR_DOCUMENT_IDS = "docids";

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        
        // Accounts that are not named get no output and no change, and doOperation is never
        // called.
        if (!scope.getContext().getUser().isNamedAccount()) return;
        
        final NotificationManager notifications = scope.getContext().getPersonal().getNotifications();
        
        doOperation(scope, notifications);
    }
    
    protected abstract void doOperation(final Scope scope, final NotificationManager notifications);
    
    /**
     * A blank or missing attribute gives an immutable empty set, and a value without commas gives
     * an immutable singleton. A comma list is parsed by string2list into a HashSet, so repeated
     * ids collapse and order is lost. Callers should not modify the result.
     */
    protected final Set<String> getIdSetFromAttributeValue(final Scope scope, final String attrName) {
        final String attrValue = getAttributeValue(attrName, scope, null);
        if (StringUtils.isBlank(attrValue)) {
            Debug.sdltag.println("<", getName(), "> no ", attrName, "=");
            return Collections.emptySet();
        } else {
            Debug.sdltag.println("<", getName(), "> ", attrName, "=", attrValue);
            if (-1 == attrValue.indexOf(',')) {
                return Collections.singleton(attrValue);
            } else {
                final Set<String> ids = new HashSet<>();
                NativeTypeConversion.string2list(attrValue, ids);
                return ids;
            }
        }
    }

}
