/*
 * Holds the countries read from a CSV file, keyed by adjusted name, with two label-name buckets:
 * one of the countries and one of the distinct regions in sorted order. getInstance loads the
 * shared instance on its first call, taking the custom settings file over the default one, and
 * registers a listener that reloads when general or data-form caches are cleared.
 * onUpdateOrRemoveCustom reloads directly. Each load builds a new immutable set and replaces the
 * static instance under the class lock, while testX only parses a candidate file to report errors.
 */
package com.valbetia.grsprfctracker;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ColumnMapCsvReader;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.sdk.data.LabelNameBucket_;

/**
 * A set of Country data. Call getInstance() to get the current singleton instance.
 * If need be, this will be updated if caches are cleared.
 *
 */
public final class CountrySet {

	/**
	 * A row that fails Country.createInstance is logged and skipped, so one bad row does not stop
	 * the load. However, ImmutableMap.Builder.build throws on duplicate keys, so two rows with the
	 * exact same adjusted name fail the whole load. Regions are collected only from accepted rows.
	 */
	private static final CountrySet createInstanceFromCsv(Reader csvReader) throws IOException, ConfigurationException {
		Iterator<GetProperty> iter = ColumnMapCsvReader.createInstance(csvReader).asGetPropertyList().iterator();
		ImmutableMap.Builder<String, Country> builder = ImmutableMap.builder();
		Set<String> regions = new HashSet<>();
		while (iter.hasNext()) {
			GetProperty countryProps = iter.next();
			try {
				Country country = Country.createInstance(countryProps);
				builder.put(country.getLabelNameSuffixReadyCountryName(), country);
				regions.add(country.getRegion());
			} catch (RuntimeException e) {
				Debug.logError(e, "Failed to create country for " + countryProps + ".");
			}
		}
		ImmutableMap<String, Country> name2country = builder.build();
		return new CountrySet(
				name2country, 
				createCountryLabelNameBucket(name2country),
				createRegionLabelNameBucket(regions));
	}
	
	private static final String CSV_FILE_NAME = "countries.csv";
	public static final String CUSTOM_FILE_PATH = "settings" + File.separator + CSV_FILE_NAME;
	/**
	 * Gives the custom path as a URI on any platform, with a leading slash and forward slashes,
	 * e.g. '/settings/countries.csv'.
	 */
	public static final String CUSTOM_FILE_URI = '/' + CUSTOM_FILE_PATH.replace(File.separatorChar, '/');
	private static final String DEFAULT_FILE_PATH_IN_PLUGIN = "etc" + File.separator + CSV_FILE_NAME;
	
	private static final File customCsvFile() {
		return Engine.config.getMappedSystemFile(CUSTOM_FILE_PATH);
	}
	
	private static final File defaultCsvFile() {
		return Engine.config.findFile(DEFAULT_FILE_PATH_IN_PLUGIN);
	}
	
	/**
	 * Whenever the custom file exists it is used, even if it then fails to parse; the default file
	 * is not tried afterwards.
	 */
	private static final CountrySet tryToCreateInstance() {
		File customFile = customCsvFile();
		if (customFile.exists()) {
			return tryToCreateInstance(customFile);
		} else {
			return tryToCreateInstance(defaultCsvFile());
		}
	}
	
	/**
	 * Read failures become a TractionRuntimeException with a generic message, while format
	 * failures, such as duplicate names, keep their original message.
	 */
	private static final CountrySet tryToCreateInstance(File csvFile) throws TractionRuntimeException {
		try {
			try (Reader reader = JavaFileUtil.getBufferedUtf8Reader(csvFile)) {
				return CountrySet.createInstanceFromCsv(reader);
			}
		} catch (IOException e) {
			Debug.logError(e, "Couldn't read " + csvFile + " CSV?");
			throw new TractionRuntimeException("There was an unexpected failure attempting to read the CSV file.");
		} catch (RuntimeException e) {
			Debug.logError(e, "Bad Country CSV format in " + csvFile + "?");
			throw new TractionRuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Same handling as the File overload, but reads through FileInfo and logs format problems as a
	 * setup warning.
	 */
	private static final CountrySet tryToCreateInstance(FileInfo candidateCsv) throws TractionRuntimeException {
		try {
			try (Reader reader = candidateCsv.getReader()) {
				return CountrySet.createInstanceFromCsv(reader);
			}
		} catch (IOException e) {
			Debug.logError(e, "Couldn't read " + candidateCsv + " CSV?");
			throw new TractionRuntimeException("There was an unexpected failure attempting to read the CSV file.");
		} catch (RuntimeException e) {
			Debug.logWarning(Debug.setup, e, "Bad Country CSV format?");
			throw new TractionRuntimeException(e.getMessage());
		}
	}

	private static final LabelNameBucket_ createCountryLabelNameBucket(ImmutableMap<String, Country> name2country) {
		// Order follows the CSV rows, because ImmutableMap keeps insertion order.
		List<String> countries = name2country.values().stream()
			.map(Country::getLabelNameSuffixReadyCountryName) // won't be duplicates notwithstanding country data setup's lenient with equalsIgnoreCase dups
			.collect(Collectors.toList());
		return LabelNameBucket_.createListPrefixInstance(
			RFCTrackerUtil.LABEL_NAME_BUCKET_NAME_COUNTRY,
			"Country",
			countries,
			RFCTrackerUtil.LABEL_NAME_BUCKET_COUNTRY_PREFIX);
	}

	private static final LabelNameBucket_ createRegionLabelNameBucket(Set<String> regionSet) {
		// Copying into a list and sorting gives alphabetical region order, independent of HashSet
		// iteration order.
		List<String> regions = new ArrayList<>(regionSet);
		Collections.sort(regions);
		return LabelNameBucket_.createListPrefixInstance(
			RFCTrackerUtil.LABEL_NAME_BUCKET_NAME_REGION,
			"Region",
			regions,
			RFCTrackerUtil.LABEL_NAME_BUCKET_REGION_PREFIX);
	}

	/**
	 * Synchronized so that concurrent first calls load only once. If loading throws, instance
	 * stays null and the next call tries again.
	 */
	public static final synchronized CountrySet getInstance() {
		if (instance == null) {
			firstInit();
		}
		return instance;
	}
	
	private static final synchronized void firstInit() {
		init();
		// Reached only after init returns normally, so a failed first load does not register the
		// listener.
		Engine.events.register(ON_CLEAR_CACHES);
	}
	
	/**
	 * If loading throws, the exception propagates before the assignment, and the previous instance
	 * stays in place.
	 */
	private static final synchronized void init() {
		instance = tryToCreateInstance();
	}
	
	private static final Object ON_CLEAR_CACHES = new Object() {
		@Subscribe
		public final void onClearCaches(CachesClearedEvent event) {
			Set<CacheType> types = event.getTypes();
			// Only general and data-form cache clears cause a reload; other cache types leave the
			// current set untouched.
			if (types.contains(CacheType.GENERAL) || types.contains(CacheType.DATA_FORMS)) {
				init();
			}
		}
	};
	
	private static CountrySet instance;
	
	/**
	 * Discards the parsed result; its only effect is to throw TractionRuntimeException when the
	 * candidate file is unreadable or malformed.
	 */
	public static final void testX(FileInfo candidateCsv) throws TractionRuntimeException {
		tryToCreateInstance(candidateCsv);
	}
	
	/**
	 * Returns a plain relative File, not resolved through Engine.config as customCsvFile is.
	 */
	public static final File getCustomFile() {
		return new File(CUSTOM_FILE_PATH);
	}
	
	public static final void onUpdateOrRemoveCustom() throws TractionRuntimeException {
		init();
	}
	
	private CountrySet(
			ImmutableMap<String, Country> data,
			LabelNameBucket_ countryLabelNameBucket,
			LabelNameBucket_ regionLabelNameBucket) {
		this.data = data;
		this.countryLabelNameBucket = countryLabelNameBucket;
		this.regionLabelNameBucket = regionLabelNameBucket;
	}

	/**
	 * Lookup is exact and case-sensitive on the adjusted name, unlike Country.equals; an unknown
	 * name gives null.
	 */
	public final Country getCountry(String countryName) {
		return data.get(countryName);
	}

	public final Collection<Country> getAll() {
		return data.values();
	}

	/**
	 * Returns null for an unknown name rather than throwing.
	 */
	public final String getRegion(String countryName) {
		Country country = getCountry(countryName);
		if (country == null) {
			return null;
		}
		return country.getRegion();
	}

	private final ImmutableMap<String, Country> data;

	public final LabelNameBucket_ getCountryLabelNameBucket() {
		return countryLabelNameBucket;
	}

	public final LabelNameBucket_ getRegionLabelNameBucket() {
		return regionLabelNameBucket;
	}

	private final LabelNameBucket_ countryLabelNameBucket;

	private final LabelNameBucket_ regionLabelNameBucket;
}
