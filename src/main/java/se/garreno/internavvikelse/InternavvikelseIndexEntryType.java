/*
 * Claims any index entry that carries an internavvikelse_previousrun property, and otherwise
 * leaves the decision to the base IndexEntryType.
 */
package se.garreno.internavvikelse;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IndexEntryType;

public final class InternavvikelseIndexEntryType extends IndexEntryType {

    public InternavvikelseIndexEntryType( final Configuration config ) {
        super( config );
    }

    @Override
    public boolean claims( final ClassifyEntryData entry ) {
        // Only the property's presence decides; its value is never inspected.
        if (entry.getEntryPropertyValue("internavvikelse_previousrun") != null) {
        	return true;
        } else {
        	return super.claims( entry );
        }
    }

}
