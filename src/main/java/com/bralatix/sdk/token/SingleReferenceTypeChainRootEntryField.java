package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * represents the root of a reference chain followed using a single reference verb and direction.
 */
public final class SingleReferenceTypeChainRootEntryField extends ReferenceChainRootEntryField {

    /*
     * configuration property names
     */
    /**
     * reference verb
     */
    private static final String PROP_NAME_VERB = "verb";

    /**
     * reference direction
     */
    private static final String PROP_NAME_DIRECTION = "direction";

    /*
     * additional fields
     */

    /**
     * reference verb
     */
    private final String verb;

    /**
     * reference direction
     */
    private final int direction;

    /**
     * create an instance.
     * 
     * @param config configuration
     */
    public SingleReferenceTypeChainRootEntryField(Configuration config) {
        super(config);

        // reference verb
        this.verb = getRequiredNonBlankProperty(config, PROP_NAME_VERB);

        // reference direction
        this.direction = SimpleProperties.loadInt(config, PROP_NAME_DIRECTION, 2);
    }

    @Override
    protected final ReferenceIterator getReferences(Entry entry, int depth) {

        // get references for the current entry
        return entry.getReferences().getReferences(this.verb, this.direction);
    }
}
