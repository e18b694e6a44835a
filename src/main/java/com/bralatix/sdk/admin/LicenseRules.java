/*
 * Declares license checks on named components, exposed through SDL under the license tag. Each
 * exposed method has its own sub-tag and takes its argument from the component or components
 * attribute.
 */
package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.sdl.SDL;

@SDL(tag = "license")
@Beta
public interface LicenseRules {
	@SDL(tag = "allows")
	public abstract boolean componentLicensed(@SDL(argumentFormula = "attribute:component") String component);

	@SDL(tag = "allowsall")
	public abstract boolean componentsLicensedAll(@SDL(argumentFormula = "attribute:components") Iterable<String> componentRootNames);

	@SDL(tag = "allowsany")
	public abstract boolean componentsLicensedAny(@SDL(argumentFormula = "attribute:components") Iterable<String> componentRootNames);

	/**
	 * Both Configuration checks are kept out of SDL; the Q form answers with a boolean, while the
	 * X form returns nothing and declares LicenseException.
	 */
	@SDL(ignore = true)
	public abstract boolean checkHasRequiredLicenseComponentsQ(Configuration configuration);

	@SDL(ignore = true)
	public abstract void checkHasRequiredLicenseComponentsX(Configuration configuration) throws LicenseException;
}
