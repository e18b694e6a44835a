package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;

import java.io.IOException;

/**
 * Checks to see if the current document in scope is marked as valid.
 * In many cases, calling the individual class methods is easier.
 * 
 * @see Entries#getCurrentDocument(Scope)
 * @see Document#isValid()
 */
public final class DocumentValid extends BooleanTag {
    public DocumentValid(Configuration config) {
        super(config);
    }


    @Override
    public final boolean isTrue(Scope scope) throws IOException {
        Document doc = Entries.getCurrentDocument(scope);
        // A missing current document counts as not valid.
        if(doc == null) {
            return false;
        }

        if(doc.isValid()) {
            return true;
        }
        else {
            return false;
        }
    }

}
