/*
 * Loads entry classes from entry/classes, with aliases enabled, into a name map, and resolves the
 * entry class to use for a custom type and class property. While loading, a chained thread-local
 * bootstrap configuration exposes this instance as the entry class factory, and the previous
 * configuration is restored afterwards. When a class matches but reports a different custom type
 * name, or when falling back to "_default", the result is wrapped so it reports the requested
 * custom type.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.ForwardingEntryClass;
import com.bralatix.sdk.config.EntryClassFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.util.ThreadLocalData_;

/**
 * This represents the resource in Traction that creates and maintains all of the {@link EntryClass} objects. For
 * more information about what {@link EntryClass} objects are and why they're important, please see the documentation
 * on the {@link EntryClass} class.
 * 
 */
public final class EntryClassFactory_ extends AbstractConfiguredElementFactory implements EntryClassFactory {

	public static final EntryClassFactory_ createInstance(String configDirectoryPath) {
		return new EntryClassFactory_(configDirectoryPath);
	}

	private EntryClassFactory_(String configDirectoryPath) {
		super(configDirectoryPath);
		init(configDirectoryPath);
	}

	/**
	 * Wraps an {@link EntryClass} so that it reports the given custom entry type name.
	 */
	private static final class EntryClassWithCustomType extends ForwardingEntryClass {
		
		/**
		 * Calls are forwarded to the wrapped class, apart from getOtherCustomEntryTypeName, which
		 * returns the stored custom type.
		 */
		private final EntryClass entryClass;
		private final String customEntryType;
		
		private EntryClassWithCustomType(final EntryClass entryClass, final String customEntryType) {
			super(entryClass.getConfiguration());
			this.entryClass = entryClass;
			this.customEntryType = customEntryType;
		}

		@Override
		public final Configuration getConfiguration() {
			return delegate().getConfiguration();
		}
		@Override
		public final String getOtherCustomEntryTypeName() {
			return customEntryType;
		}

		@Override
		protected final EntryClass delegate() {
			return entryClass;
		}
	}
	
	/**
	 * Resolves under the configuration root to entry/classes, reusing EntryBlockFactory's entry
	 * directory name.
	 */
	private static final String CLASSES_DIR = EntryBlockFactory.ENTRY_DIR + File.separator + "classes";
	
	private final Map<String,EntryClass> name2class = new HashMap<String,EntryClass>();

	public final void init(final String configdir) {
		final BootstrapConfiguration_ current = BootstrapConfiguration_.getInternalInstance();
		ThreadLocalData_.setBootstrapConfiguration(getChainedBootstrapConfiguration(current));
		try {
			init_(configdir);
		} finally {
			// Restored in finally, so a failed load cannot leave the chained configuration
			// installed on this thread.
			ThreadLocalData_.setBootstrapConfiguration(current);
		}
	}
	
	private final void init_(final String configdir) {
		final String dirname = configdir + File.separator + CLASSES_DIR;
		// Alias support means each alias name also maps to the same EntryClass object as the name
		// it points to.
		defaultLoaderWithAliasSupport().createConfiguredElements(
				dirname,
				EntryClass.class,
				EntryClass.class,
				name2class
			);
	}
	
	private final BootstrapConfiguration_ getChainedBootstrapConfiguration(final BootstrapConfiguration_ current) {
		return new StaticForwardingBootstrapConfiguration(current) {
			@Override
			public final EntryClassFactory getEntryClassFactory() {
				return EntryClassFactory_.this;
			}
		};
	}

	@Override
	public final EntryClass getEntryClass(final String className) {
		if (className == null) {
			return null;
		}
		final EntryClass ret = name2class.get(className);
		if (ret != null) {
			return ret;
		}
		return null;
	}

	/**
	 * @param customTypeName the custom entry type. May be <code>null</code> or empty.
	 * @param classPropertyValue the value of the entry's class. May be <code>null</code> or empty.
	 */
	@Override
	public final EntryClass getEffectiveEntryClass(final String customTypeName, final String classPropertyValue) {
		// The class property is checked first. For example, with "Task" as custom type and "note"
		// as class, a loaded "note" class wins and is wrapped if it reports a different custom
		// type.
		final EntryClass forClassName = getEntryClass(classPropertyValue);
		if (forClassName != null) {
			if (!StringUtils.isBlank(customTypeName) && !customTypeName.equals(forClassName.getOtherCustomEntryTypeName())) {
				return new EntryClassWithCustomType(forClassName, customTypeName);
			}
			return forClassName;
		}
		if (StringUtils.isBlank(customTypeName)) {
			// With no loaded class and a blank custom type, the result is the "_default" class,
			// which may be null.
			return getDefaultEntryClass();
		} 
		final EntryClass forCustomType = getEntryClass(customTypeName);
		if (forCustomType == null) {
			final EntryClass defaultClass = getDefaultEntryClass();
			// For an unknown custom type, "_default" is wrapped so it reports that type name. The
			// result is null only when "_default" is missing too.
			return defaultClass == null ? null : new EntryClassWithCustomType(defaultClass, customTypeName);
		}
		return forCustomType;
	}
	
	@Override
	public final List<EntryClass> getAllEntryClasses() {
		// Returns a new list, so callers can change it without touching name2class. Aliased
		// classes appear once per name.
		return new ArrayList<EntryClass>(name2class.values());
	}

	@Override
	public final List<EntryClass> getSelectableEntryClasses() {
		return name2class.values().stream()
									.filter(ConfiguredElement::isSelectable)
									.collect(Collectors.toList());
	}
	
	@Override
	public final EntryClass getDefaultEntryClass() {
		return getEntryClass("_default");
	}

}
