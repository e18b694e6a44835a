/*
 * Base for entry-type scoping: it holds the includeTemplates flag and leaves subclasses to supply
 * the set of index entry types to search. ImplicitEntryScoping is one such subclass, returning a
 * single fixed type.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashSet;

public abstract class EntryTypesScoping implements IsSerializable
{
	public boolean includeTemplates;
	
	public EntryTypesScoping()
	{
	}

	public EntryTypesScoping(boolean includeTemplates)
	{
		this.includeTemplates = includeTemplates;
	}

	/**
	 * Each call may build a new set; ImplicitEntryScoping, for example, creates a fresh one every
	 * time.
	 */
	public abstract HashSet<String> getRequestedIndexEntryTypes();
}
