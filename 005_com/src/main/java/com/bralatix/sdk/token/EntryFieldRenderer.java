package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A class for rendering {@link EntryField}s.
 * <p>
 * A thin wrapper on an {@link EntryField} of the same name; the EntryField knows the meaning of the value, and the
 * EntryFieldRenderer is about its presentation.
 */
public abstract class EntryFieldRenderer extends ConfiguredElement {

	/**
	 * Reports an error if there is no EntryField with the same name as this renderer's configuration.
	 */
	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		// The renderer's name has to match a field name, because getEntryField looks up the field
		// by that name.
		EntryField field = BootstrapConfiguration.getInstance().getEntryFieldFactory().getEntryField(config.getName());
		if (field == null) {
			errorStream.println("There is no EntryField named '" + config.getName()
					+ "' corresponding to this EntryFieldRenderer.");
			// Returning true signals a configuration error.
			return true;
		} else {
			return validateConfigurationCustom(config, errorStream);
		}
	}
	
	protected abstract boolean validateConfigurationCustom(Configuration config, PrintWriter errorStream);

	public abstract void render(Entry entry, PrintWriter out) throws IOException;

	public EntryField getEntryField() {
		return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(getName());
	}
	
	public final String getRendering(Entry entry) {
		// An IOException is logged and whatever was written before it is still returned.
		return StringWriteUtil.getPrintedString(out -> {
			try {
				render(entry, out);
			} catch (IOException e) {
				Debug.logWarning(Debug.render, e,
						"Failed to render field value " + this + " for " + entry);
			}
		});
	}

	/**
	 * Makes this renderer and its configuration current in the given scope.
	 */
	public final void modifyScope(Scope scope) {
		scope.setCurrent(EntryFieldRenderer.class, this);
		PropertyProvider.setCurrentGetProperty(scope, getConfiguration());
	}

}
