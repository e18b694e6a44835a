/*
 * Draft type for entries. The main type is always entry, and the subtype is the name of an entry
 * class taken from the server configuration. Static factories map type and subtype names to
 * instances, and the same two values are exposed as the properties main and subtype. Equality and
 * hashing depend on the entry class alone.
 */
package core.traction.journal.draft;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;

import java.util.Objects;

/**
   This is an implementation of {@link PersonalDraftType} that specifically deals with
   entries.
 */
public final class EntryPersonalDraftType implements PersonalDraftType, GetProperty {
	public static final String ENTRY_TYPE = "entry";

	/**
	   @return null if #type is not {@value #ENTRY_TYPE}; the default entry class
	   type if #subType names no known entry class.
	 */
	public static final PersonalDraftType forTypeNames(String type, String subType) {
		// The type match ignores case, so Entry and ENTRY are both accepted; an unknown subtype
		// falls back to the class registered as _default.
		if (ENTRY_TYPE.equalsIgnoreCase(type)) {
			EntryClass entryClass = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(subType);
			if (entryClass == null)
				return getDefaultInstance();
			else
				return forEntryClass(entryClass);
		} else {
			return null;
		}
	}

	public static final PersonalDraftType getDefaultInstance() {
		return new EntryPersonalDraftType(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("_default"));
	}

	/**
	 * Returns null, not an instance, when given a null class.
	 */
	public static final PersonalDraftType forEntryClass(EntryClass entryClass) {
		if (entryClass != null)
			return new EntryPersonalDraftType(entryClass);
		else
			return null;
	}

	private final EntryClass entryClass;

	private EntryPersonalDraftType(EntryClass entryClass) {
		this.entryClass = entryClass;
	}
	
	@Override
	public final String getType() {
		return ENTRY_TYPE;
	}

	@Override
	public final String getSubType() {
		return entryClass.getName();
	}
	
	public final EntryClass getEntryClass() {
		return entryClass;
	}
	
	@Override
	public final String[] getPropertyNames() {
		return new String[] { "main", "subtype" };
	}

	@Override
	public final String getProperty(String name) {
		if ("main".equals(name)) {
			return ENTRY_TYPE;
		} else if ("subtype".equals(name)) {
			return entryClass.getName();
		} else {
			return null;
		}
	}
	
	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof EntryPersonalDraftType)) {
			return false;
		} else {
			return entryClass.equals(((EntryPersonalDraftType)other).entryClass);
		}
	}

	/**
	 * Hashes only the entry class, matching equals, so two instances for the same class act as the
	 * same map key.
	 */
	@Override
	public final int hashCode() {
		return Objects.hash(entryClass);
	}
	
	@Override
	public final String toString() {
		return "PersonalDraftType:" + ENTRY_TYPE + ":" + entryClass.getName();
	}
}
