/*
 * Claims any index entry that has a non-null internavvikelse_previousrun property value, and
 * otherwise leaves the decision to the inherited claim check.
 */
package se.garreno.internavvikelse;

import com.bralatix.sdk.IndexEntryType;

public final class InternavvikelseIndexEntryType extends IndexEntryType {
    @Override
    public boolean claims(ClassifyEntryData classifyEntryData) {
        if (classifyEntryData.getEntryPropertyValue("internavvikelse_previousrun")!=null) {
            return true;
        } else {
            // Entries without that property still go through the superclass's claim rules.
            return super.claims(classifyEntryData);
        }
    }
}
