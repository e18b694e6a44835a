package com.bralatix.sdk.live.tag;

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
 * Base tag for operations on the current user's notifications. Does nothing
 * for users without a named account.
 */
public abstract class NotificationManagerOperationTag extends Tag {

    protected static final String ATTR_GUIDS = "guids";

    protected static final String ATTR_DOCUMENT_IDS = "docids";

    public NotificationManagerOperationTag(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // Users without a named account are skipped before their notifications are fetched.
        if (!scope.getContext().getUser().isNamedAccount()) {
            return;
        }

        doOperation(scope, scope.getContext().getPersonal().getNotifications());
    }

    /**
     * Performs the operation on the current user's notifications.
     */
    protected abstract void doOperation(final Scope scope, final NotificationManager notifications);

    protected final Set<String> getIdSetFromAttributeValue(final Scope scope, final String attrName) {
        final String attrValue = getAttributeValue(attrName, scope, null);

        // A blank value gives an empty set, so subclasses skip the call instead of passing null.
        if (StringUtils.isBlank(attrValue)) {
            Debug.sdltag.println("<", getName(), "> no ", attrName, "=");
            return Collections.emptySet();
        }

        Debug.sdltag.println("<", getName(), "> ", attrName, "=", attrValue);

        // This quick optimization optimizes the common case where only one id
        // is passed in. A comma in the string indicates multiple.
        if (attrValue.indexOf(',') == -1) {
            // A single id is returned as given, untrimmed, and the set cannot be changed.
            return Collections.singleton(attrValue);
        }

        final Set<String> ids = new HashSet<>();

        // Duplicate ids collapse in the HashSet, and their order is not kept.
        NativeTypeConversion.string2list(attrValue, ids);
        return ids;
    }
}
