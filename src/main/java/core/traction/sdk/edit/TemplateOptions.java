/*
 * Holds seven boolean switches that are read from and written to a property namespace through the
 * ComplexProperty contract. The constructor sets the defaults, and loadInstance then updates the
 * fields from whichever properties the namespace supplies. saveInstance writes all seven back
 * under the same names. The static presets are shared, mutable instances that start from the
 * defaults and have a few fields changed in the static block.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

public final class TemplateOptions
implements ComplexProperty
{
	/**
	 * Each field is volatile, so a read sees the latest write from any thread, but a group of
	 * fields is not updated atomically.
	 */
	public volatile boolean loadAttachments;
	public volatile boolean loadLabels;
	public volatile boolean loadEntryLabels;
	public volatile boolean enforceSecurity;
	public volatile boolean localLabelsOnly;
	public volatile boolean ignoreTitle;
	public volatile boolean loadRelationships;

	public TemplateOptions()
	{
		loadAttachments = true;
		loadLabels = true;
		loadEntryLabels = true;
		enforceSecurity = true;
		localLabelsOnly = false;
		ignoreTitle = false;
		loadRelationships = false;
	}

	@Override
	public final boolean loadInstance(final GetProperty namespace)
	{
		loadAttachments = SimpleProperties.loadBoolean(namespace,
				"loadAttachments", loadAttachments);

		if (namespace.hasProperty("loadLabels")) {
			/*
			 * The loadLabels property also sets loadEntryLabels.
			 */
			loadLabels = SimpleProperties.loadBoolean(namespace, "loadLabels",
					loadLabels);
			// With loadLabels=false and no loadEntryLabels property, both fields end up false. If
			// loadEntryLabels=true is also given, loadLabels stays false and loadEntryLabels
			// becomes true.
			loadEntryLabels = loadLabels;
		}

		/*
		 * An explicit loadEntryLabels property overrides the value taken
		 * from loadLabels.
		 */
		loadEntryLabels = SimpleProperties.loadBoolean(namespace,
				"loadEntryLabels", loadEntryLabels);

		enforceSecurity = SimpleProperties.loadBoolean(namespace,
				"enforceSecurity", enforceSecurity);

		localLabelsOnly = SimpleProperties.loadBoolean(namespace,
				"localLabelsOnly", localLabelsOnly);

		ignoreTitle = SimpleProperties.loadBoolean(namespace,
				"ignoreTitle", ignoreTitle);

		loadRelationships = SimpleProperties.loadBoolean(namespace,
				"loadRelationships", loadRelationships);

		return true;
	}

	@Override
	public final void saveInstance(final GetPutProperty namespace)
	{
		SimpleProperties.saveBoolean(namespace, "loadAttachments",
				loadAttachments);

		SimpleProperties.saveBoolean(namespace, "loadLabels",
				loadLabels);

		SimpleProperties.saveBoolean(namespace, "loadEntryLabels",
				loadEntryLabels);

		SimpleProperties.saveBoolean(namespace, "enforceSecurity",
				enforceSecurity);

		SimpleProperties.saveBoolean(namespace, "localLabelsOnly",
				localLabelsOnly);

		SimpleProperties.saveBoolean(namespace, "ignoreTitle",
				ignoreTitle);

		SimpleProperties.saveBoolean(namespace, "loadRelationships",
				loadRelationships);
	}

	/**
	 * The new instance starts with the defaults and then has every field overwritten. Copy a
	 * shared preset before changing it, because changing the preset itself affects every user of
	 * it.
	 */
	public final TemplateOptions copy()
	{
		final TemplateOptions options = new TemplateOptions();

		options.loadAttachments = loadAttachments;
		options.loadLabels = loadLabels;
		options.loadEntryLabels = loadEntryLabels;
		options.enforceSecurity = enforceSecurity;
		options.localLabelsOnly = localLabelsOnly;
		options.ignoreTitle = ignoreTitle;
		options.loadRelationships = loadRelationships;

		return options;
	}

	/**
	 * Options with all default values.
	 */
	public static final TemplateOptions DEFAULT = new TemplateOptions();

	/**
	 * Options for a project template copy: no attachments, no labels and no
	 * security check.
	 */
	public static final TemplateOptions FOR_PROJECT_TEMPLATE = new TemplateOptions();

	/**
	 * Options for a forward link template copy: the template's title is
	 * ignored.
	 */
	public static final TemplateOptions FOR_FORWARD_LINK_TEMPLATE = new TemplateOptions();

	/**
	 * Options for copy and delete: relationships are copied as well.
	 */
	public static final TemplateOptions FOR_COPY_AND_DELETE = new TemplateOptions();

	static {
		// This block runs after the four preset initializers above it, which appear earlier in the
		// text, so it only changes the fields that differ from the defaults.
		try {
			FOR_PROJECT_TEMPLATE.loadAttachments = false;
			FOR_PROJECT_TEMPLATE.enforceSecurity = false;
			FOR_PROJECT_TEMPLATE.loadLabels = false;
			FOR_PROJECT_TEMPLATE.loadEntryLabels = false;
	
			FOR_FORWARD_LINK_TEMPLATE.ignoreTitle = true;
	
			FOR_COPY_AND_DELETE.loadRelationships = true;
		} catch (final RuntimeException e) {
			// The error is reported and then rethrown, so class initialization still fails.
			Debug.reportStaticInitializerError(e);
			throw e;
		}
	}
}
