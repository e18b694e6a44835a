/*
 * Defines a multi-select setting over every signature requirement type the util reports. Its
 * editor reads its options once from the configuration's "options" entry and supplies the util's
 * raw type-name string as its hard-coded default.
 */
package com.bralatix.sigreq.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.settings.Select;
import com.bralatix.settings.special.ConfiguredElementSelect;
import com.bralatix.sigreq.SignatureRequirementType;
import com.bralatix.sigreq.SignatureRequirementUtil;

import java.util.Collection;

public final class SignatureRequirementTypesSelect extends ConfiguredElementSelect<SignatureRequirementType> {

    private static final class SignatureRequirementTypesMultiEditor extends MultiSelectEditor {
        public SignatureRequirementTypesMultiEditor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public final String getHardCodedDefault(GetProperty defStore) {
            // The raw string is returned as is, with no parsing here.
            return SignatureRequirementUtil.getSignatureRequestTypeNamesRaw();
        }
    }

    public SignatureRequirementTypesSelect(Configuration config) {
        super(config);
    }

    @Override
    protected final Collection<? extends SignatureRequirementType> getElements(Context context) {
        return SignatureRequirementUtil.getAllTypes();
    }

    @Override
    protected final SingleSelectEditor getSelectEditor(SettingContainer container) {
        SingleSelectEditor editor = new SignatureRequirementTypesMultiEditor(container, this);
        // Unlike SignatureRequirementTypes, which rebuilds options for each scope, this loads them
        // only once, when the editor is created.
        editor.loadOptions(getConfiguration(), "options");
        return editor;
    }

}
