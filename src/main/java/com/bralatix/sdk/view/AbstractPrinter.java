/*
 * Base for printers that implements the header, entry and footer callbacks with empty bodies, so a
 * subclass overrides only the hooks it needs. The context is taken from the assembly once at
 * construction. Skin, view and configuration are fetched from the assembly on every call, and the
 * main request, entry and file helpers go through view().
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.skin.Skin;

import java.io.IOException;
import java.util.Date;

@Deprecated
public abstract class AbstractPrinter implements HeaderPrinter, EntryPrinter, FooterPrinter
{
	protected final ViewAssembly assembly;
	protected final Context context;

	public AbstractPrinter(ViewAssembly assembly)
	{
		this.assembly = assembly;
		this.context = assembly.getContext();
	}

	@Override
	public void printHeader() throws IOException
	{
		// override
	}

	@Override
	public void printBeforeEntries() throws IOException
	{
		// override
	}

	@Override
	public void printEntry(Entry msg) throws IOException
	{
		// override
	}

	@Override
	public void printAfterEntries() throws IOException
	{
		// override
	}

	@Override
	public void printDateSeperator(Date date) throws IOException
	{
		// override
	}

	@Override
	public void printFooter() throws IOException
	{
		// override
	}

	protected final Skin skin()
	{
		return assembly.getSkin();
	}

	protected final TractionView view()
	{
		return assembly.getView();
	}

	protected final Configuration viewConfig()
	{
		return assembly.getConfiguration();
	}

	/**
	 * Each call re-reads the view from the assembly, so these helpers follow whatever view the
	 * assembly returns at that moment.
	 */
	protected final CJournalRequest getMainJournalRequest()
	{
		return view().getMainJournalRequest();
	}

	protected final Entry getMainEntry()
	{
		return view().getMainEntry();
	}

	protected final File getMainFile()
	{
		return view().getMainFile();
	}
}
