/*
 * Configured element type for signature requirements, adding nothing to its base.
 */
package com.bralatix.sigreq;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;

public class SignatureRequirementType extends ConfiguredElement {

    public SignatureRequirementType(Configuration config) {
        super(config);
    }
}
