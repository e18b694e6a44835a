/*
 * Namespace tag for admin controls that namespaces the AdminControl stored in
 * current.AdminControl, printing nothing unless a control was set earlier in the scope.
 */
package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;

public final class AdminControlNamespace extends AbstractAdminObjectNamespace {

	public AdminControlNamespace(final Configuration config) {
		super(config);
	}

	/* 
	 * @see com.bralatix.sdk.admin.tag.AbstractAdminObjectNamespace#getAdminObject(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	protected final AdminObject getAdminObject(final Scope scope) {
		return AdminControlTag.getCurrentAdminControl(scope);
	}

}
