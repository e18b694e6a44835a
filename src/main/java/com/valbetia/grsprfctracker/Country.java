/*
 * Builds an immutable country value from a property set holding a name and a region, and rejects
 * either one when it is blank. Equality and hashing use only the adjusted name, ignoring case, so
 * rows that differ only in region or letter case count as the same country.
 */
package com.valbetia.grsprfctracker;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.LabelNameUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances of this class represent countries mentioned in
 * Rfc tasks and responses.
 *
 */
public final class Country {

	/**
	 * The name is checked before the region, so a row missing both reports the missing name. The
	 * stored name is the raw name after LabelNameUtil.tryToEnsureLegalName, not the raw value.
	 */
	public static final Country createInstance(GetProperty countryProps) {
		final String labelNameSuffix;
		final String region;
		String _name = SimpleProperties.loadString(countryProps, PROP_NAME_NAME);
		{
			if (StringUtils.isBlank(_name)) {
				throw new IllegalArgumentException(countryProps + " does not seem to have a country name");
			}

			labelNameSuffix = LabelNameUtil.tryToEnsureLegalName(_name);
		}
		{
			String _region = SimpleProperties.loadString(countryProps, PROP_NAME_REGION);
			if (StringUtils.isBlank(_region)) {
				throw new IllegalArgumentException(countryProps + " does not seem to have a region");
			}
			region = _region;
		}
		return new Country(labelNameSuffix, region);
	}

	private Country(String labelNameSuffix, String region) {
		this.labelNameSuffix = labelNameSuffix;
		this.region = region;
	}
	
	@Override
	public final boolean equals(Object other) {
		// Region takes no part here. For example, 'Chad' with region 'Africa' equals 'CHAD' with
		// region 'Sahel'.
		if (other instanceof Country otherCountry) {
			if (labelNameSuffix.equalsIgnoreCase(otherCountry.labelNameSuffix)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		// Lower-casing before hashing keeps equal objects, such as 'Chad' and 'CHAD', in the same
		// hash bucket, matching the case-insensitive equals.
		return Objects.hash(labelNameSuffix.toLowerCase());
	}

	@Override
	public final String toString() {
		// Yields text such as 'Chad (Africa)'.
		StringBuilder ret = new StringBuilder();
		ret.append(labelNameSuffix);
		ret.append(" (");
		ret.append(region);
		ret.append(")");
		return ret.toString();
	}

	private final String labelNameSuffix;
	private final String region;

	public final String getLabelNameSuffixReadyCountryName() {
		return labelNameSuffix;
	}

	public final String getRegion() {
		return region;
	}


	private static final String PROP_NAME_NAME = "name";
	private static final String PROP_NAME_REGION = "region";
}
