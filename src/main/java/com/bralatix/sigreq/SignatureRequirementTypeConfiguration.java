package com.bralatix.sigreq;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.i18n;

import java.util.Map;
import java.util.Set;

import org.apache.commons.text.WordUtils;

/**
 * A {@link Configuration} implementation for a signature requirement type. Exposes the name and display name
 * properties so that it can stand in for a normal Configuration object of a type.
 */
public final class SignatureRequirementTypeConfiguration implements Configuration {
	private final String name;

	public SignatureRequirementTypeConfiguration(String name) {
		this.name = name;
	}

	public final String getPath() {
		// No path, template settings or other properties exist for this type; callers get null for
		// each.
		return null;
	}

	public final String getName() {
		return name;
	}

	@Override
	public final String getProperty(String property) {
		if ("display_name".equals(property)) {
			// The message lookup falls back to the capitalized name when no
			// "type_<name>_display_name" message exists, so "urgent" shows as "Urgent".
			return i18n.msg("@sigreq", "type_" + getName() + "_display_name", WordUtils.capitalize(getName()));
		}
		if ("name".equals(property)) {
			return getName();
		}
		return null;
	}

	public final Set<String> getPropertyNames() {
		return Set.of("display_name", "name");
	}

	/**
	 * The type's properties are derived from its name and cannot be changed.
	 */
	@Override
	public final void putProperty(String name, String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int commitChanges(AdminRecord ar) {
		return COMMIT_NO_CHANGES;
	}

	public final Map<String, String> getTemplateSettings() {
		return null;
	}
}
