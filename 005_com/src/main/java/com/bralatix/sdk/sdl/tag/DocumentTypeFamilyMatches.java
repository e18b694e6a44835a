/*
 * A boolean tag that is true when the family of the document type in scope equals the configured
 * family property. setConfiguration loads that property into a volatile field that isTrue then
 * reads.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.DocumentType;

import java.io.PrintWriter;

/**
 * Matches DocumentType based on configured family.
 */
public class DocumentTypeFamilyMatches extends BooleanTag {
    public DocumentTypeFamilyMatches(Configuration config) {
        super(config);
    }


    public static final String PROP_NAME_FAMILY = "family";

    private volatile String matchFamily;

    /**
     * Checks for match.
     */
    @Override
    public boolean isTrue(Scope scope) {

        DocumentType docType = Entries.getDocumentType(scope);
        // Having no document type in scope counts as no match rather than an error.
        if(docType == null) {
            return false;
        }
        
        // evaluate against configured rule
        return matchFamily.equals(docType.getFamily());
        
    }

    /**
     * Load the match values.
     */
    @Override
    public void setConfiguration(Configuration config) {

        matchFamily = SimpleProperties.loadString(config, PROP_NAME_FAMILY);

    }

    /**
     * Check the configuration.
     */
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {

        // A null default is used so that an absent family is detected; returning true reports the
        // problem, while false means the configuration is acceptable.
        if (SimpleProperties.loadString(config, PROP_NAME_FAMILY, null) == null) {
            errorStream.println("DocumentTypeFamilyMatches requires a " + PROP_NAME_FAMILY + " property.");
            return true;
        }
        
        return false;
    }

}
