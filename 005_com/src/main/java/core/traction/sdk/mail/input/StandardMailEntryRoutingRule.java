/*
 * Turns a regex match in a configured mail header into a project, to be used as one of the
 * configurable mail routing rules. The text of each match is rewritten with a stored replacement,
 * and the result is looked up as a project ID or name. The replacement is stored as one extra
 * "project" property, which is loaded, saved, read and listed alongside the header and regex
 * properties that the base matcher handles.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.mail.input.AbstractHeaderMatcher;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandardMailEntryRoutingRule
extends AbstractHeaderMatcher<Project>
{
        // The name of the property which holds the replacement that yields the project's ID or name.
        public static final String PROP_NAME_PROJECT_NAME_REPLACEMENT = "project";
        /**
         * Written by loadInstance and read while matching mail; volatile makes the latest loaded
         * value visible to other threads.
         */
        private volatile String projectNameReplacement;

        @Override
        public boolean loadInstance(GetProperty store)
        {
                // Loading fails if the base settings fail, and also if the replacement property is
                // missing, so a rule cannot be loaded without a replacement.
                if (!super.loadInstance(store)) return false;
        
                projectNameReplacement = SimpleProperties.loadString(store, PROP_NAME_PROJECT_NAME_REPLACEMENT, null);
                if (projectNameReplacement == null) return false;
        
                return true;
        }

        @Override
        public void saveInstance(GetPutProperty store)
        {
            super.saveInstance(store);
            SimpleProperties.saveString(store, PROP_NAME_PROJECT_NAME_REPLACEMENT, projectNameReplacement);
        }

        @Override
        public String getProperty(String propName) {
            if (PROP_NAME_PROJECT_NAME_REPLACEMENT.equals(propName)) return projectNameReplacement;
            else return super.getProperty(propName);
        }

        @Override
        public String[] getPropertyNames()
        {
                String[] fromSuper = super.getPropertyNames();
                int superLen = fromSuper.length;
                // The replacement property is appended after the base matcher's property names,
                // keeping their order.
                String[] ret = new String[superLen +1];
                System.arraycopy(fromSuper, 0, ret, 0, superLen);
                ret[superLen] = PROP_NAME_PROJECT_NAME_REPLACEMENT;
                return ret;
        }

        @Override
        protected Project getInvalidMatch() {
            return Engine.atoms.getInvalidProject();
        }

        @Override
        protected Project tryToFindMatch(Context contex, String headerName, String oneVal)
        {
                Pattern regexPattern = getRegexPattern();

                Debug.mail.println(" - Attempting to find a match for " + this + " in ", oneVal);
                Matcher matcher = regexPattern.matcher(oneVal);
                while (matcher.find())
                {
                        // Each found substring is matched again on its own, so that replaceFirst
                        // returns only the replacement rather than the surrounding header text.
                        // For example, with regex "team-(\w+)" and replacement "$1", a value
                        // containing "team-sales" yields "sales".
                        String matchStr = matcher.group();
                        Matcher matcherForReplacement = regexPattern.matcher(matchStr);
                        if (matcherForReplacement.matches())
                        {
                                String projIdOrNameSpec = matcherForReplacement.replaceFirst(projectNameReplacement);
                                Debug.mail.println(" - Space ID or name = '", projIdOrNameSpec, "'");

                                // Match the space (or project) using either an ID or a name.
                                Project candidate = Engine.atoms.getProjectFromIdOrName(projIdOrNameSpec);
                                if (candidate.isValid())
                                {
                                        Debug.mail.println(" - Using verified valid project ",
                                                        candidate.getName(), " (", candidate.getId(), ")");
                                        return candidate;
                                }
                                else
                                {
                                        Debug.mail.println(" - This is not a valid space ID or name.");
                                }
                        }
                }

                // Null means no match in this value produced a valid project.
                return null;
        }

        @Override
        public final String toString() {
                // Debug output shows the base matcher followed by its replacement.
                return super.toString() + " -> " + projectNameReplacement;
        }
}
