/*
 * Answers whether named license components are enabled. Each known name maps onto a flag of the
 * wrapped license info, and any other name goes to the license's generic lookup. The
 * required-component checks read a list from the given configuration and run every entry through
 * that same lookup, then either return a boolean or log and throw. The all/any checks share one
 * loop that stops at the first result that decides the answer.
 */
package core.traction.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.admin.LicenseRules;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import tsi.admin.CLicenseInfo;

@Beta
public final class LicenseRules_ implements LicenseRules
{
	
	/* instance maker */
	public static final LicenseRules_ getInstance(CLicenseInfo license)
		{ return new LicenseRules_(Objects.requireNonNull(license, "license")); }
	
	/* member */
	private final CLicenseInfo license;
	
	/* init */
	private LicenseRules_(CLicenseInfo license)
		{ this.license = license; }
	
	@Override
	public final boolean componentLicensed(String component)
	{
		String lowercaseName = component;
		// The name is matched exactly as passed, so only these spellings reach a dedicated flag; a
		// null name returns false before any lookup, and "feedreader" and "feeds" share one flag.
		switch (lowercaseName)
		{
			case null: return false;
			case "fastsearch": return license.allowFast();
			case "feedreader":
			case "feeds": return license.allowFeeds();
			case "visitor": return license.allowVisitor();
			// This flag is a count rather than a boolean, so any positive value counts as
			// licensed.
			case "httpsecurity": return license.allowSecure() > 0;
			case "owner": return license.allowOwner();
			case "oracle": return license.allowOracle();
			case "rac": return license.allowRac();
			case "attivio": return license.allowAttivio();
			case "sew": return license.allowSEW();
			case "attivioplus": return license.allowAttivioPlus();
			default:
				return license.hasOtherLicensedComponent(component);
		}
	}

	@Override
	public final boolean checkHasRequiredLicenseComponentsQ(Configuration config)
	{
		// Stops at the first component that is not licensed, so nothing is logged here.
		for (String required : getRequiredLicenseComponents(config))
			{ if (!componentLicensed(required)) { return false; } }
		
		return true;
	}

	@Override
	public final void checkHasRequiredLicenseComponentsX(Configuration config)
	{
		// The loop keeps going after the first gap, so every missing component gets its own
		// warning before the single exception.
		boolean missing = false;
		for (String required : getRequiredLicenseComponents(config))
		{
			if (!componentLicensed(required))
			{
				missing = true;
				Debug.logWarning(config + " requires the missing license component " + required + ".");
			}
		}
		
		if (missing)
			{ throw new LicenseException("This feature is not supported by the server license."); }
	}

	@Override public final boolean componentsLicensedAll(Iterable<String> components)
		{ return componentsLicensedImpl(components, true); }
	@Override public final boolean componentsLicensedAny(Iterable<String> components)
		{ return componentsLicensedImpl(components, false); }
	private final boolean componentsLicensedImpl(Iterable<String> components, boolean all)
	{
		Iterator<String> iter = components.iterator();
		// An empty iterable yields true for both the all and the any form.
		if (!iter.hasNext()) { return true; }
		else
		{
			while(iter.hasNext())
			{
				boolean check = componentLicensed(iter.next());
				if (all) { if (!check) { return false; }}
				else { if (check) { return true; }}
			}
			// Reached only when no element decided early: an any check over ["oracle","rac"] with
			// neither licensed returns false, while an all check with both licensed returns true.
			return all; 
		}
	}
	
	/* fetch license-component requirements from configuration. */
	private final List<String> getRequiredLicenseComponents(Configuration config)
	{
		String prop = "requires_license_components";
		return SimpleProperties.loadList(config, prop);
	}
	
}
