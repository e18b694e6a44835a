/*
 * Exposes the supervisors user role as a token entry field, built on the generic user-role field.
 */
package com.bralatix.sigreq.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.UserRoleEntryField;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class SignatureRequirementSupervisorUsersEntryField extends UserRoleEntryField {
    public SignatureRequirementSupervisorUsersEntryField(Configuration config) {
        super(config, SignatureRequirementUtil.ENTRY_USER_ROLE_SUPERVISORS);
    }
}
