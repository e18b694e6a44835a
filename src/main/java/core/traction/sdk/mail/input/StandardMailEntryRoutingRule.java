/*
 * Extends the header matcher with a replacement template, so that a regex match on a header value
 * becomes a project ID or name. Each find in the value is re-matched on its own, rewritten with
 * replaceFirst and looked up with getProjectFromIdOrName. The first spec that names a valid
 * project wins, and null means none did. For example, with the regex team-(\w+) and the
 * replacement $1, the value team-ops yields the spec ops. The template is persisted next to the
 * base matcher's properties under the key 'project'.
 */
package core.traction.sdk.mail.input;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.mail.input.AbstractHeaderMatcher;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes mail to a project by matching a header against a regex and turning
 * the match, via the replacement string, into a project ID or name.
 */
public class StandardMailEntryRoutingRule extends AbstractHeaderMatcher<Project> {
	public static final String PROP_NAME_PROJECT_NAME_REPLACEMENT = "project";

	/**
	 * volatile, so a value written by loadInstance is visible to other threads that match later.
	 */
	private volatile String projectNameReplacement;

	@Override
	public boolean loadInstance(GetProperty store) {
		if (!super.loadInstance(store))
			return false;

		this.projectNameReplacement = SimpleProperties.loadString(store, PROP_NAME_PROJECT_NAME_REPLACEMENT, null);
		// Without a 'project' property the rule fails to load even when the base header and regex
		// loaded; the field then holds null.
		if (this.projectNameReplacement == null)
			return false;

		return true;
	}

	@Override
	public void saveInstance(GetPutProperty store) {
		super.saveInstance(store);
		SimpleProperties.saveString(store, PROP_NAME_PROJECT_NAME_REPLACEMENT, projectNameReplacement);
	}

	@Override
	public String getProperty(String propName) {
		if (PROP_NAME_PROJECT_NAME_REPLACEMENT.equals(propName))
			return projectNameReplacement;
		else
			return super.getProperty(propName);
	}

	@Override
	public Set<String> getPropertyNames() {
		return Sets.union(super.getPropertyNames(), ImmutableSet.of(PROP_NAME_PROJECT_NAME_REPLACEMENT));
	}

	@Override
	protected Project getInvalidMatch() {
		return Engine.atoms.getInvalidProject();
	}

	@Override
	protected Project tryToFindMatch(final Context contex, String headerName, String oneVal) {
		Pattern regexPattern = getRegexPattern();

		Debug.mail.println(" - Attempting to find a match for " + this + " in ", oneVal);
		Matcher matcher = regexPattern.matcher(oneVal);

		while (matcher.find()) {
			String matchStr = matcher.group();
			// Re-match the found text alone so the replacement yields only the project spec
			Matcher matcherForReplacement = regexPattern.matcher(matchStr);
			// matches() requires the regex to cover the isolated text in full; if it does not, for
			// example because of anchors tied to the surrounding value, this find is skipped.
			if (matcherForReplacement.matches()) {
				String projIdOrNameSpec = matcherForReplacement.replaceFirst(this.projectNameReplacement);
				Debug.mail.println(" - Space ID or name = '", projIdOrNameSpec, "'");

				Project candidate = Engine.atoms.getProjectFromIdOrName(projIdOrNameSpec);
				if (candidate.isValid()) {
					Debug.mail.println(" - Using verified valid project ", candidate.getName(), " (", candidate.getId(), ")");
					return candidate;
				}
				else
					Debug.mail.println(" - This is not a valid space ID or name.");
			}
		}

		// Null is returned when no find produced a valid project.
		return null;
	}

	// --- Simple queries

	@Override
	public final String toString() {
		// Appears in the debug line of tryToFindMatch.
		return super.toString() + " -> " + this.projectNameReplacement;
	}

}
