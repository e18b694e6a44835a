/*
 * Extends the shared query parameters with one flag, includeInactive; the full constructor passes
 * every other setting unchanged to the QueryParameters constructor and then stores the flag.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.bralatix.gwt.traction.client.ViewState;

public abstract class AbstractAtomQueryParameters extends QueryParameters
    {
    public boolean includeInactive;

    /**
     * The no-argument constructor leaves includeInactive false, the Java default for a boolean
     * field.
     */
    public AbstractAtomQueryParameters()
        {
        }
        
    public AbstractAtomQueryParameters( ViewState currentState,
                                        String skinName,
                                        String text,
                                        int maxResults,
                                        String resultDisplaySdlTemplate,
                                        QueryOtherProperties otherProps,
                                        TemplateEvaluationParameters templateParams, 
                                        boolean includeInactive )
        {
        super( currentState, skinName, text, maxResults, resultDisplaySdlTemplate, otherProps, templateParams );
        this.includeInactive = includeInactive;
        }
    }
