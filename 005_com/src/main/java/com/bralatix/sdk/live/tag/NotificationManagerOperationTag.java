package com.bralatix.sdk.live.tag;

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
 * An operation on the notifications of the current named user, taking notification guids or
 * document ids from comma-separated attributes.
 */
public abstract class NotificationManagerOperationTag extends Tag {

    protected static final String ATTR_GUIDS = "guids";
    
    protected static final String ATTR_DOCUMENT_IDS = "docids";
    
    /**
     * Anonymous or other non-named users are skipped silently, so subclasses never run for them.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out)
        throws IOException
    {
        if (!scope.getContext().getUser().isNamedAccount()) {
            return;
        }
        
        doOperation(scope, scope.getContext().getPersonal().getNotifications());
    }
    
    protected abstract void doOperation(Scope scope, NotificationManager notifications);
    
    /**
     * Never returns null; a blank attribute gives an immutable empty set.
     */
    protected final Set<String> getIdSetFromAttributeValue(Scope scope, String attrName) {
        final String attrValue = getAttributeValue(attrName, scope, null);
        if (StringUtils.isBlank(attrValue)) {
            Debug.sdltag.println("<", getName(), "> no ", attrName, "=");
            return Collections.emptySet();
        }
        
        Debug.sdltag.println("<", getName(), "> ", attrName, "=", attrValue);
        
        // A value without commas is kept whole and untrimmed; only comma lists go through
        // string2list, so "a" and "a,b" may differ in whitespace handling.
        if (attrValue.indexOf(',') == -1) {
            return Collections.singleton(attrValue);
        }
        else {
            // HashSet drops duplicate ids, such as in "a,a,b".
            final Set<String> ids = new HashSet<String>();
            NativeTypeConversion.string2list(attrValue, ids);
            return ids;
        }
    }

}
