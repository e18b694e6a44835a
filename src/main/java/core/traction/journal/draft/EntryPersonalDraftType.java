/*
 * Represents a personal draft kind tied to one entry class, with the fixed main type "entry" and
 * the class name as its subtype. forTypeNames resolves a type and subtype pair through the
 * server's entry class factory. getProperty exposes the same two values by name, and equality and
 * hashing rest on the wrapped entry class alone.
 */
package core.traction.journal.draft;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;

import java.util.Objects;
import java.util.Set;

public final class EntryPersonalDraftType implements PersonalDraftType, GetProperty
{
	public static final String ENTRY_TYPE = "entry";

	/**
	 * The type is matched ignoring case, and any type other than "entry" yields null. An "entry"
	 * subtype that the factory does not know falls back to the default class rather than null.
	 */
	public static final PersonalDraftType forTypeNames(final String type, final String subType)
	{
		if (ENTRY_TYPE.equalsIgnoreCase(type))
		{
			final EntryClass entryClass = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(subType);
			if (entryClass == null)
				return getDefaultInstance();
			else
				return forEntryClass(entryClass);
		}

		return null;
	}

	public static final PersonalDraftType getDefaultInstance()
	{
		return new EntryPersonalDraftType(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("_default"));
	}

	/**
	 * A null class gives null, so instances made here never wrap null.
	 */
	public static final PersonalDraftType forEntryClass(final EntryClass entryClass)
	{
		if (entryClass != null)
			return new EntryPersonalDraftType(entryClass);
		else
			return null;
	}

	private final EntryClass entryClass;

	private EntryPersonalDraftType(final EntryClass entryClass)
	{
		this.entryClass = entryClass;
	}

	@Override
	public final String getType()
	{
		return ENTRY_TYPE;
	}

	@Override
	public final String getSubType()
	{
		return this.entryClass.getName();
	}

	public final EntryClass getEntryClass()
	{
		return this.entryClass;
	}

	@Override
	public final Set<String> getPropertyNames()
	{
		return ImmutableSet.of("main", "subtype");
	}

	@Override
	public final String getProperty(final String name)
	{
		switch (name)
		{
			case "main":
				return ENTRY_TYPE;
			case "subtype":
				return this.entryClass.getName();
			// Covers a null name as well, so unknown and null names both return null instead of
			// throwing.
			case null, default:
				return null;
		}
	}

	@Override
	public final boolean equals(final Object other)
	{
		if (!(other instanceof EntryPersonalDraftType))
			return false;
		// Two instances are equal when their entry classes are equal, which matches hashCode
		// hashing only that class.
		return this.entryClass.equals(((EntryPersonalDraftType)(other)).entryClass);
	}

	@Override
	public final int hashCode()
	{
		return Objects.hash(this.entryClass);
	}

	@Override
	public final String toString()
	{
		return "PersonalDraftType:" + ENTRY_TYPE + ":" + this.entryClass.getName();
	}
}
