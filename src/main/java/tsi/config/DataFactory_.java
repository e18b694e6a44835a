/*
 * Loads form factories, field types, data source factories, field default properties, label-name
 * buckets and reference buckets from subdirectories of the configuration's data directory into
 * name-keyed maps, then answers lookups from those maps. Loading runs inside init, which briefly
 * installs a thread-local bootstrap configuration whose data factory is this instance, so elements
 * built during loading can reach it before construction ends. Afterwards the previous
 * configuration is restored. Schemas are built on demand through each form's schema builder, and
 * cacheable ones are kept per form name in a concurrent cache. Buckets can also be built one at a
 * time from a single configuration without being stored.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.schema.Schema;
import com.bralatix.sdk.data.schema.SchemaBuilder;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tsi.sdk.data.LabelNameBucket_;
import tsi.sdk.data.ReferenceBucket_;
import tsi.util.ThreadLocalData_;

/**
 * This represents the "Data" section of the configuration system and loads, manages,
 * and provides access to all of the form factories and numerous other elements that
 * are related to them, including schemas.
 * 
 */
public final class DataFactory_ extends AbstractConfiguredElementFactory implements DataFactory {

	/**
	 * The constructor already runs the full load, so the returned instance is populated.
	 */
	public static final DataFactory_ createInstance(String configDirectoryPath) {
		return new DataFactory_(configDirectoryPath);
	}

	private DataFactory_(String configDirectoryPath) {
		super(configDirectoryPath);
		// The map fields declared further down are already initialized here, because Java runs
		// field initializers after super() returns and before the rest of the constructor body.
		init(configDirectoryPath);
	}

	/**
	 * Subdirectory names are joined with File.separator below the configuration directory, giving
	 * paths such as <config>/data/forms.
	 */
	private static final String DATA_DIR = "data";
	
	private static final String FORMS_DIR = "forms";
	
	private static final String SOURCES_DIR = "sources";
	
	//
	//field DIR and supporting definitions
	//
	private static final String FIELD_DIR = "field";
	/**
	 * Both of these sit under data/field: "types" holds field type definitions and "props" holds
	 * per-field default properties.
	 */
	private static final String FIELD_TYPES_DIR = "types";
	private static final String FIELD_DEFAULT_PROPERTIES_DIR = "props";
	
	//top level buckets
	private static final String LABEL_NAME_BUCKETS_DIR = "labelnamebuckets";
	/**
	 * Unlike the field subdirectories, the two bucket directories sit directly under data.
	 */
	private static final String REFERENCE_BUCKETS_DIR = "referencebuckets";

	/**
	 * Returns an {@link InstanceParameters} object suitable for loading names buckets.
	 * @param errorStream a {@link PrintWriter} for printing errors (not used).
	 */
	private static final InstanceParameters<LabelNameBucket> getLabelNameBucketInstanceParameters(PrintWriter errorStream) {
		// Pairs the LabelNameBucket type with LabelNameBucket_, the same two classes that init_
		// passes when scanning the label-name bucket directory.
		return SimplestInstanceParameters.withDefaultOptions(
												LabelNameBucket.class,
												LabelNameBucket_.class
											);
	}

	/**
	 * Returns an {@link InstanceParameters} object suitable for loading reference buckets.
	 * @param errorStream a {@link PrintWriter} for printing errors (not used).
	 */
	private static final InstanceParameters<ReferenceBucket> getReferenceBucketInstanceParameters(PrintWriter errorStream) {
		// Pairs the ReferenceBucket type with ReferenceBucket_, the same two classes that init_
		// passes when scanning the reference bucket directory.
		return SimplestInstanceParameters.withDefaultOptions(
												ReferenceBucket.class,
												ReferenceBucket_.class
											);
	}
	
	/**
	 * Overrides only getDataFactory, so it returns this instance; every other bootstrap lookup is
	 * forwarded to current. init installs it only while loading runs.
	 */
	private final BootstrapConfiguration_ getChainedBootstrapConfiguration(final BootstrapConfiguration_ current) {
		return new StaticForwardingBootstrapConfiguration(current) {
			@Override
			public final DataFactory getDataFactory() {
				return DataFactory_.this;
			}
		};
	}
	
	/**
	 * These plain HashMaps are written only during init_ and are read by the getters afterwards.
	 */
	private final Map<String,FormFactory> formFactories = new HashMap<String,FormFactory>();
	private final Map<String,DataSourceFactory> sourceFactories = new HashMap<String,DataSourceFactory>();
	private final Map<String,FieldType> types = new HashMap<String,FieldType>();
	private final Map<String,Configuration> defaultFieldConfigurations = new HashMap<String,Configuration>();
	
	/**
	 * A ConcurrentMap, because getSchema fills it lazily after construction; putIfAbsent settles
	 * which schema wins when two callers build the same form at once.
	 */
	private final ConcurrentMap<String,Schema> schemaCache = new ConcurrentHashMap<String,Schema>();
	
	//top level buckets;
	private final Map<String,LabelNameBucket> standardLabelNameBuckets = new HashMap<String,LabelNameBucket>();
	private final Map<String,ReferenceBucket> standardReferenceBuckets = new HashMap<String,ReferenceBucket>();
	
	/** The folder of the form configurations, config/data/forms. */
	public final String getFormsDirectoryPath() {
		// Built from ConfigurationManager.getConfigDirectoryPath(), not from the directory path
		// given to the constructor and init.
		return ConfigurationManager.getConfigDirectoryPath() + File.separator + DATA_DIR + File.separator + FORMS_DIR;
	}

	/**
	 * Swaps in the chained bootstrap configuration for this thread, loads everything, then puts
	 * back whatever configuration was current before.
	 */
	public final void init(String configdir) {
		final BootstrapConfiguration_ current = BootstrapConfiguration_.getInternalInstance();
		ThreadLocalData_.setBootstrapConfiguration(getChainedBootstrapConfiguration(current));
		try {
			init_(configdir);
		} finally {
			// Restoring in finally means an exception during loading cannot leave this thread
			// pointing at the chained configuration.
			ThreadLocalData_.setBootstrapConfiguration(current);
		}
	}
	
	private final void init_(String configurationDirectoryPath) {
		
		final String formFactoriesDir =
				configurationDirectoryPath
				+ File.separator + DATA_DIR
				+ File.separator + FORMS_DIR;
		
		// Forms are loaded first. This is the only scan in init_ that passes a class as the second
		// type argument, not null, apart from the two bucket scans.
		loader().createConfiguredElements(
				formFactoriesDir,
				FormFactory.class, FormFactory.class,
				formFactories
			);
		
			// fieldRootDir is declared at this level so the field default properties step can
			// reuse it below.
			final String fieldRootDir =
						configurationDirectoryPath
						+ File.separator + DATA_DIR
						+ File.separator + FIELD_DIR;
			final String fieldTypesDir =
						fieldRootDir
						+ File.separator + FIELD_TYPES_DIR;
			loader().createConfiguredElements(
						fieldTypesDir,
						FieldType.class, null,
						types
					);
		
		final String dataSourcesDir =
				configurationDirectoryPath
				+ File.separator + DATA_DIR
				+ File.separator + SOURCES_DIR;
		loader().createConfiguredElements(
				dataSourcesDir,
				DataSourceFactory.class, null,
				sourceFactories
			);
		
		//load field default properties
		final String fieldDefaultPropsDir =
				fieldRootDir
				+ File.separator + FIELD_DEFAULT_PROPERTIES_DIR;
		final Map<String,Configuration> unaliased = new HashMap<String,Configuration>();
		// Default field properties are kept as raw Configuration objects, not built elements. They
		// are read through initLoader() rather than loader() and are keyed by the name that
		// getDefaultFieldProperties looks up.
		createConfigurationsForDefaults(initLoader(), fieldDefaultPropsDir, defaultFieldConfigurations);

		{//load bucket stuff
			
			final String labelNameBucketsDir =
					configurationDirectoryPath
					+ File.separator + DATA_DIR
					+ File.separator + LABEL_NAME_BUCKETS_DIR;
			// Buckets are loaded last. The getCatchAll lookups expect entries here named "tags",
			// "system" and "relationships".
			loader().createConfiguredElements(
					labelNameBucketsDir,
					LabelNameBucket.class,
					LabelNameBucket_.class,
					standardLabelNameBuckets
				);
			
			final String referenceBucketsDir =
					configurationDirectoryPath
					+ File.separator + DATA_DIR
					+ File.separator + REFERENCE_BUCKETS_DIR;
			loader().createConfiguredElements(
					referenceBucketsDir,
					ReferenceBucket.class,
					ReferenceBucket_.class,
					standardReferenceBuckets
				);
		}
	}

	@Override
	public final FormFactory getFormFactory(String name) {
		// Returns null for a null name instead of looking it up; a missing name also gives null.
		if (name == null) {
			return null;
		}
		return formFactories.get(name);
	}

	/**
	 * Returns a list of all of the selectable FormFactory objects.
	 */
	@Override
	public final List<FormFactory> getSelectableFormFactories() {
		// Only form factories that ConfigurationUtils.getSelectable keeps are returned, built from
		// the map's values.
		return ConfigurationUtils.getSelectable(formFactories.values());
	}

	@Override
	public final DataSourceFactory getDataSourceFactory(String name) {
		// Unlike the other getters there is no null guard, so a null name goes straight to
		// HashMap.get.
		return sourceFactories.get(name);
	}

	@Override
	public final FieldType getFieldType(String typeName) {
		if (typeName == null) {
			return null;
		}
		return types.get(typeName);
	}

	@Override
	public final LabelNameBucket getCatchAllLabelNameBucket() {
		// Fixed bucket name. The result is null if no label-name bucket called "tags" was loaded.
		return getLabelNameBucket("tags");
	}

	@Override
	public final LabelNameBucket getSystemCatchAllLabelNameBucket() {
		return getLabelNameBucket("system");
	}

	@Override
	public final LabelNameBucket getLabelNameBucket(final String name) {
		if (name == null) {
			return null;
		}
		final LabelNameBucket ret = standardLabelNameBuckets.get(name);
		return ret;
	}

	@Override
	public final LabelNameBucket createLabelNameBucket(Configuration config) {
		// Sends errors to the Debug.forms writer.
		return createLabelNameBucket(config,Debug.forms);
	}

	@Override
	public final LabelNameBucket createLabelNameBucket(final Configuration config, PrintWriter errors) {
		// Each call builds a new bucket from config. The result is not added to
		// standardLabelNameBuckets, so getLabelNameBucket will not find it.
		return loader().createConfiguredElement(config, getLabelNameBucketInstanceParameters(errors));
	}

	@Override
	public final ReferenceBucket getCatchAllReferenceBucket() {
		// Fixed bucket name. The result is null if no reference bucket called "relationships" was
		// loaded.
		return getReferenceBucket("relationships");
	}

	@Override
	public final ReferenceBucket getReferenceBucket(final String name) {
		if (name == null) {
			return null;
		}
		final ReferenceBucket ret = standardReferenceBuckets.get(name);
		return ret;
	}

	@Override
	public final ReferenceBucket createReferenceBucket(Configuration config) {
		return createReferenceBucket(config,Debug.forms);
	}

	@Override
	public final ReferenceBucket createReferenceBucket(final Configuration config, PrintWriter errors) {
		// Each call builds a new bucket from config. The result is not added to
		// standardReferenceBuckets.
		return loader().createConfiguredElement(config, getReferenceBucketInstanceParameters(errors));
	}
	
	@Override
	public final Configuration getDefaultFieldProperties(String fieldName) {
		if (fieldName == null) {
			return null;
		}
		return defaultFieldConfigurations.get(fieldName);
	}

	@Override
	public final Field getFieldForEntryField(
							final Context context,
							final EntryClass entryClass, String entryFieldName
						) {
		// Uses the entry class's edit form, empty bootstrap properties and the context's user.
		// getSchema returns null when that form is null, which is why the result is checked.
		final Schema schema = getSchema(
									context,
									entryClass.getEditEntryFormFactory(),
									SimpleProperties.emptyGetProperty(),
									context.getUser()
								);
		if (schema != null) {
			return schema.getFieldForEntryField(entryFieldName);
		}
		return null;
	}

	@Override
	public final boolean definitionHasChangedSince(final Context context, final FormFactory form, final Date date) {
		// The builder is requested with null properties and user. A missing builder raises
		// NullPointerException naming the form, whereas createSchema raises ConfigurationException
		// for the same case.
		final SchemaBuilder builder = form.getSchemaBuilder(context, null, null);
		if (builder == null) {
			throw new NullPointerException("Unable to find a SchemaBuilder for the '" + form.getName() + "' FormFactory.");
		}
		return builder.hasChangedSince(date);
	}

	@Override
	public final boolean layoutHasChangedSince(Context context, FormFactory form, Date date) {
		// Reads the form's trimmed "sdl" property. A form without one never reports a layout
		// change, so only forms with an SDL reference are checked against the date.
		String reference = SimpleProperties.loadTrimmedOrEmpty(form.getConfiguration(), "sdl");
		if (reference.isEmpty()) {
			return false;
		}
		final SdlFactory sdl = context.getSdlFactory();
		return sdl.isReferenceModifiedSince(sdl.createReference(reference), date);
	}

	@Override
	public final Schema getSchema(
							final Context context,
							final FormFactory form,
							final GetProperty bootstrapFormProperties,
							final User edit
						) throws ConfigurationException {
		if (form == null) {
			return null;
		}
		final String formName = form.getName();
		// A cached entry is returned whatever properties or user are passed, so a cached schema
		// reflects the arguments of the call that built it.
		Schema ret = schemaCache.get(formName);
		if (ret != null) {
			Debug.forms.println("Using cached schema for ", formName, " -> ", ret);
		} else {
			// If createSchema throws ConfigurationException, nothing is cached and the exception
			// reaches the caller.
			ret = createSchema(context, form, bootstrapFormProperties, edit);
			if (ret.isCacheable()) {
				// Example: threads A and B both miss and each build a schema; A's putIfAbsent
				// returns null and A keeps its own, while B gets A's schema back and returns it
				// instead of its own, so both callers share one instance.
				final Schema existing = schemaCache.putIfAbsent(formName, ret);
				if (existing == null) {
					Debug.forms.println("Cached schema for ", formName, " -> ", ret);
				} else {
					//someone else put one in there, so use that one instead:
					ret = existing;
					Debug.forms.println("Using freshly-cached schema for ", formName, " -> ", ret);
				}
			} else {
				// Uncacheable schemas are rebuilt on every call.
				Debug.forms.println("Using uncacheable schema for ", formName, " -> ", ret);
			}
		}
		return ret;
	}

	/**
	 * Builds a new schema for the given form using the form's schema builder.
	 * @throws ConfigurationException if the form provides no schema builder.
	 */
	private final Schema createSchema(
							final Context context,
							final FormFactory form,
							final GetProperty bootstrapFormProperties,
							final User edit
						) throws ConfigurationException {
		final SchemaBuilder schema = form.getSchemaBuilder(
										context,
										bootstrapFormProperties,
										edit
									);
		if (schema == null) {
			throw new ConfigurationException(
						"No way could be determined to create a form Schema for the "
						+ form.getName() + " form (" + this.toString()
						+ ").");
		}
		// A new schema is built on every call. Caching is left to getSchema.
		return schema.build();
	}

}
