/*
 * Runs SignatureRequirementUtil.init() when the view assembly raises its init event, which ties
 * the util's setup to the assembly's startup.
 */
package com.bralatix.sigreq.view;

import com.bralatix.sdk.event.InitEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class SignatureRequirementsSetup extends SimpleEventListener {

    public SignatureRequirementsSetup(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public final void init(InitEvent e) {
        SignatureRequirementUtil.init();
    }

}
