/*
 * Tests one configured feature. For "webdav" it is true unless WebDAV is disabled server-wide, and
 * for "randomsort" it is true unless the current journal is an RDB journal. setConfiguration reads
 * the feature name, and validateConfiguration reports a missing or unsupported name.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import tsi.admin.ServerAdmin;

public final class JournalSupports extends BooleanTag {

	public JournalSupports(Configuration config) {
		super(config);
	}

	public static final String PROP_NAME_FEATURE = "feature";
	public static final String FEATURE_RANDOM_SORT = "randomsort";
	public static final String FEATURE_WEBDAV = "webdav";

	/**
	 * Set in setConfiguration and read by isTrue; it is volatile so other threads see the value
	 * once it is set.
	 */
	protected volatile String feature = null;

	/**
	 * Accepted names for validateConfiguration; they match the two cases that isTrue's switch
	 * handles.
	 */
	private static final List<String> FEATURES =
		Arrays.asList(FEATURE_WEBDAV, FEATURE_RANDOM_SORT);

	public final boolean isTrue(Scope scope) {
		switch(feature) {
			case FEATURE_WEBDAV:
				return !ServerAdmin.getDisableWebDAV();
			case FEATURE_RANDOM_SORT:
				return !ServerAdmin.getJournalInfo().isRdb();
			default:
				return false;
		}
	}

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		// Returns true after printing a message, and false when the name is accepted. For example,
		// "webdav" gives false, while "pdf" prints "Feature 'pdf' not supported by this tag." and
		// gives true.
		String fType = SimpleProperties.loadString(config, PROP_NAME_FEATURE, null);
		if(fType == null) errorStream.println("No feature property specified.");
		else if(FEATURES.indexOf(fType) == -1) errorStream.println("Feature '" + fType + "' not supported by this tag.");
		else return false;
		return true;
	}

	@Override
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		this.feature = SimpleProperties.loadString(getConfiguration(), PROP_NAME_FEATURE);
	}
}
