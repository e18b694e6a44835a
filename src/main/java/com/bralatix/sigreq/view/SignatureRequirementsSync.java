/*
 * A view whose generate step only synchronises signature requirements through the util, passing it
 * the context inherited from TractionView.
 */
package com.bralatix.sigreq.view;

import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class SignatureRequirementsSync extends TractionView {

    public SignatureRequirementsSync(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }

    @Override
    public final void generate() {
        SignatureRequirementUtil.sync(context);
    }

}
