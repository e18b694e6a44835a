/*
 * Abstract renderer that writes one entry field's value to output, paired by configuration name
 * with the EntryField of the same name. Construction fails unless that field exists in the field
 * factory. getRendering captures render's output as a string, and modifyScope exposes the renderer
 * and its configuration to a template scope.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class EntryFieldRenderer extends ConfiguredElement
{
	protected static final EntryFieldFactory entryFields()
	{
		// Prefers the bootstrap configuration once it is ready, otherwise the server
		// configuration's factory.
		final BootstrapConfiguration bootstrap = BootstrapConfiguration.getInstanceIfReady();
		if (bootstrap != null)
		{
			return bootstrap.getEntryFieldFactory();
		}
		return ServerConfiguration.getInstance().getEntryFieldFactory();
	}
	
	public abstract void render(final Entry taskEntry, final PrintWriter out) throws IOException;
	
	public EntryFieldRenderer(final Configuration config)
	{
		super(config);
		
		//verify that there is an EntryField named the same as the EntryFieldRenderer configuration name, and that there's not a mismatch
		final EntryField field = entryFields().getEntryField(config.getName());
		if (field == null)
		{
			throw new ConfigurationException("There is no EntryField named '" + config.getName() + "' corresponding to this EntryFieldRenderer.");
		}
	}
	
	public EntryField getEntryField()
	{
		// Looks the field up only through ServerConfiguration, unlike the constructor check, and
		// yields null if no field has this name.
		return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(getName());
	}

	public final String getRendering(final Entry entry)
	{
		return StringWriteUtil.getPrintedString(out->
		{
			try
			{
				render(entry, out);
			}
			catch (IOException e)
			{
				// An IOException is logged here instead of reaching the caller of getRendering.
				Debug.logWarning(Debug.render, e, "Failed to render field value " + this + " for " + entry);
			}
		});
	}
	
	public final void modifyScope(final Scope scope)
	{
		scope.setCurrent(EntryFieldRenderer.class, this);
		// Makes this renderer's configuration the current property source, so property lookups in
		// the scope resolve against its settings.
		PropertyProvider.setCurrentGetProperty(scope, getConfiguration());
	}
}
