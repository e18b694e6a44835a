/*
 * Immutable description of a requested template: the template id, whether the exact entry version
 * is wanted and the content format. The constructor is private, so instances come only from
 * getInstance. The Context overload takes its format from the user's default content format
 * preference.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry.ContentFormat;

public final class RequestedTemplate {
    
    private final TractionId id;
    private final boolean exactEntry;
    private final ContentFormat contentFormat;
    
    public static final RequestedTemplate getInstance(Context context,  
            TractionId id, 
            boolean exactEntry) {
        // The format comes from the personal preferences reached through the context.
        return getInstance(id, exactEntry, context.getPersonal().getPreferences().getDefaultContentFormat());
    }
    
    public static final RequestedTemplate getInstance(TractionId id,  
            boolean exactEntry,
            ContentFormat contentFormat) {
        return new RequestedTemplate(id, exactEntry, contentFormat);
    }

    private RequestedTemplate(TractionId id, boolean exactEntry, ContentFormat contentFormat) {
        this.id = id;
        this.exactEntry = exactEntry;
        this.contentFormat = contentFormat;
    }
    
    public final TractionId getId() {
        return id;
    }

    /**
     * Returns the exactEntry flag given at creation.
     */
    public final boolean useExactVersion() {
        return exactEntry;
    }

    public final ContentFormat getContentFormat() {
        return contentFormat;
    }

}
