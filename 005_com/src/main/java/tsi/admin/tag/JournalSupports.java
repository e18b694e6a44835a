package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Returns true if the journal supports {@code feature} as specified in the 
 * {@code feature} property.
 * 
 *
 */
public final class JournalSupports extends BooleanTag {

    private static final String PROP_NAME_FEATURE = "feature";
    
    /**
     * Possible features that can be inspected.
     *
     */
    public enum Feature {
        /** Support for project rename. */
        PROJECT_RENAME,
        /** Support for project delete. */
        PROJECT_DELETE,
        /** Support for random sort states. */
        RANDOM_SORT,
        /** Support for WebDAV. */
        WEBDAV,
    }
    
    /** The feature to inspect from the {@value #PROP_NAME_FEATURE} property.*/
    private volatile Feature feature;
    
    @Override public final boolean validateConfiguration(final Configuration config, final PrintWriter errors) {
        // Validation returns true when errors were found, false when the configuration is usable.
        final String featureStr = config.getProperty(PROP_NAME_FEATURE);
        if (StringUtils.isBlank(featureStr)) {
            this.printRequiredPropertyMissingOrEmpty(errors, PROP_NAME_FEATURE);
            return true;
        }
        // Parsing uses the same method as setConfiguration, so any value accepted here is
        // recognised there.
        if (ObjectsUtil.enumFromString(Feature.class, featureStr, null)==null) {
            errors.println("Unrecognized feature '"+featureStr+"'.");
            return true;
        }
        
        return false;
    }
    
    /**
     * Parsed once per configuration; volatile so evaluating threads see the latest value.
     */
    @Override public final void setConfiguration(final Configuration config) {
        super.setConfiguration(config);
        // An unrecognised name leaves feature null.
        feature = ObjectsUtil.enumFromString(Feature.class, config.getProperty(PROP_NAME_FEATURE), null);
    }
    
    @Override public final boolean isTrue(Scope s) {
        // The switch covers every constant; a null feature throws on evaluation.
        return switch (feature) {
        case PROJECT_DELETE -> Engine.admin.getJournalManager().supportsProjectDelete();
        case PROJECT_RENAME -> Engine.admin.getJournalManager().supportsProjectRename();
        // Random sort is not offered on an RDB-backed journal.
        case RANDOM_SORT -> !ServerAdmin.getJournalInfo().isRdb();
        case WEBDAV -> !ServerAdmin.getDisableWebDAV();
        };
    }
}
