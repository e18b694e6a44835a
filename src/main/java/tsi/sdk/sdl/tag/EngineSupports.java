/*
 * Boolean tag that is true when the server's journal manager supports the operation named in the
 * tag's "operation" property, either project rename or project delete. isTrue reads the property
 * once, caches it, and asks Engine.admin's journal manager; validateConfiguration checks the same
 * property against the known operations.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import core.traction.Engine;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Provides information about core engine capabilities on the server.
 * Currently includes the journal engine.
 *
 */
public final class EngineSupports extends BooleanTag {

	public EngineSupports(Configuration config) {
		super(config);
	}

	/**
	 * @see #OPERATION_PROJECT_RENAME
	 */
	public static final String PROP_NAME_OPERATION = "operation";

	public static final String OPERATION_PROJECT_RENAME = "projectrename";

	public static final String OPERATION_PROJECT_DELETE = "projectdelete";

	/**
	 * Loaded from the configuration on the first isTrue call and reused afterwards.
	 */
	protected String operation = null;

	private static final List<String> OPERATIONS = Arrays.asList(OPERATION_PROJECT_RENAME,
																 OPERATION_PROJECT_DELETE);

	@Override
	public final boolean isTrue(final Scope scope) {
		if (operation == null) {
			operation = SimpleProperties.loadString(getConfiguration(), PROP_NAME_OPERATION);
		}

		if (OPERATION_PROJECT_RENAME.equals(operation)) {
			return Engine.admin.getJournalManager().supportsProjectRename();
		}
		else if (OPERATION_PROJECT_DELETE.equals(operation)) {
			return Engine.admin.getJournalManager().supportsProjectDelete();
		}
		else {
			// A missing or unknown operation yields false instead of an error.
			return false;
		}
	}

	@Override
	public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		final String opType = SimpleProperties.loadString(config, PROP_NAME_OPERATION, null);
		if (opType == null) {
			errorStream.println("No " + PROP_NAME_OPERATION + " property specified.");
			return true;
		}
		if (OPERATIONS.indexOf(opType) == -1) {
			errorStream.println("Operation '" + opType + "' not supported by this tag.");
			return true;
		}
		return false;
	}


}
