/*
 * Exposes an entry's class as a single field value. The value is wrapped so that using it also
 * sets the scope's current EntryClass. Filter text is looked up in the server's entry class
 * factory.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class EntryClassEntryField extends EntryField {
	/**
	 * An inner value wrapper. modifyScope applies the base scope changes first, then makes the
	 * wrapped class the scope's current EntryClass.
	 */
	private final class EntryClassValue extends ConfiguredElementValue<EntryClass> {
		public EntryClassValue(final EntryClass value) { super(value); }
		
		@Override
		public final void modifyScope(final Scope scope) {
			super.modifyScope(scope);
			scope.setCurrent(EntryClass.class, value);
		}
	}
	
	@Override
	public final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		return false;
	}
	
	@Override
	public final EntryField.ValueSet<EntryClass> getValues(final Entry entry) {
		return new EntryField.SingletonObjectValueSet<EntryClass>(entry.getEntryClass(), c -> new EntryClassValue(c));
	}
	
	@Override
	protected ValueDifferences<EntryClass> getSupportedDifferences(final Entry current, final Entry previous) {
		return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}
	
	@Override
	public final EntryField.SearchValue<?> getFilterSearchTermValue(final Context context, final String filterSearchTermValueText) {
		// If the name matches no known class, the text becomes a plain string search value instead
		// of being rejected.
		final EntryClass entryClass = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(filterSearchTermValueText);
		
		if (entryClass == null) {
			return createSimpleStringSearchValue(filterSearchTermValueText);
		} else {
			return new EntryClassValue(entryClass);
		}
	}
}
