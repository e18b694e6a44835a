/*
 * Loads entry filters from entry/filters into a name map at construction and returns them singly,
 * by a name list, all at once, or only the selectable ones, always as arrays.
 */
package tsi.config;

import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This loads and provides access to the configured entry filters.
 * 
 */
public final class EntryFilterFactory extends AbstractConfiguredElementFactory {

	public static final EntryFilterFactory createInstance(String configDirectoryPath) {
		return new EntryFilterFactory(configDirectoryPath);
	}

	private EntryFilterFactory(String configDirectoryPath) {
		super(configDirectoryPath);
		init(configDirectoryPath);
	}

	/**
	 * A path relative to the configuration root, reused by getFiltersDirectoryPath.
	 */
	public static final String FILTERS_DIR = EntryBlockFactory.ENTRY_DIR + File.separator + "filters";
	
	private static final String getFiltersDirectoryPath(final String configurationDirectoryPath) {
		return configurationDirectoryPath + File.separator + FILTERS_DIR;
	}
	
	private final Map<String,EntryFilter> name2filter = new HashMap<String,EntryFilter>();

	public final void init(final String configurationDirectoryPath) {
		loader().createConfiguredElements(
				getFiltersDirectoryPath(configurationDirectoryPath),
				EntryFilter.class, null,
				name2filter
			);
	}
	
	public final EntryFilter getFilter(String name) {
		return name2filter.get(name);
	}

	/**
	 * A null list gives an empty array. Otherwise NativeTypeConversion.string2list splits the list
	 * into names and the matching filters are returned in list order.
	 */
	public final EntryFilter[] getFilters(String filterlist) {
		if (filterlist == null) {
			return new EntryFilter[0];
		}
		ArrayList<EntryFilter> ret = new ArrayList<EntryFilter>();
		ArrayList<String> namelist = new ArrayList<String>();
		NativeTypeConversion.string2list(filterlist, namelist);
		for (String name : namelist) {
			EntryFilter f = getFilter(name);
			// Unknown names are skipped silently, so an array can be shorter than the list, and a
			// repeated name yields the same filter twice.
			if (f != null) {
				ret.add(f);
			}
		}
		return ret.toArray(new EntryFilter[ret.size()]);
	}

	public final EntryFilter[] getAllFilters() {
		// The array order follows HashMap iteration, not configuration priority.
		Collection<EntryFilter> ret = name2filter.values();
		return ret.toArray(new EntryFilter[ret.size()]);
	}

	public final EntryFilter[] getSelectableFilters() {
		List<EntryFilter> ret = ConfigurationUtils.getSelectable(name2filter.values());
		return ret.toArray(new EntryFilter[ret.size()]);
	}
	
}
