/*
 * Recognizes target-project directives in mail text: "@" or "::" followed by a project name, then
 * whitespace or end of input. ProjectDirective is a singleton that supplies this pattern and
 * resolves the captured name with Engine.atoms.getProjectFromIdOrName. PostProjectCallback accepts
 * only non-null, valid projects, registers and logs each match, and saves the accepted project
 * into the DirectiveData as the post project.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.mail.input.DirectiveRule;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProjectDirective
extends PatternMatcherDirective<Project>
{
	/**
	 * Prefix that marks a project name as a target project directive.
	 */
	public static final String PROJECT_DIRECTIVE_PREFIX = "@"; //$NON-NLS-1$
	/**
	 * A name has no whitespace, '.' or ':' and must not end in a digit: "team" and "a" match, but
	 * "v2" does not, because the last character before the terminator must be a non-digit.
	 */
	public static final String PROJECT_NAME_PATTERN_SPEC = "([^\\s.:]+[^0-9\\s.:]|[^0-9\\s.:])"; //$NON-NLS-1$
	public static final Pattern TARGET_PROJECT_DIRECTIVE_PATTERN = Pattern.compile("(@|::)" + PROJECT_NAME_PATTERN_SPEC + "($|\\s)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final ProjectDirective INSTANCE = new ProjectDirective();

	private ProjectDirective(){}

	public static final ProjectDirective getInstance()
	{
		return INSTANCE;
	}

	@Override
	protected Pattern getPattern()
	{
	    return TARGET_PROJECT_DIRECTIVE_PATTERN;
	}

	@Override
	protected Result<Project> getResult(Matcher matcher, ApplyCallback<Project> callback)
	{
		// The lookup accepts an id or a name and may return null, which allowsResult then rejects.
		String projectName = matcher.group(2);
		Project project = Engine.atoms.getProjectFromIdOrName(projectName);

		return new Result<Project>(projectName, project);
	}

	protected static class PostProjectCallback
	extends PatternMatcherDirective.PatternMatchCallback<Project>
	{
		protected PostProjectCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, SearchTextProvider searchTextProvider)
		{
			super(context, med, ret, mode, searchTextProvider);
		}

		@Override
		public boolean allowsResult(Project candidate)
		{
			// Null or invalid projects are reported through onMatchFailed.
			return candidate != null && candidate.isValid();
		}

		@Override
		public void onMatch(Result<Project> result, MatchSource source)
		{
			// Registered before logging, so the match is recorded even if logging fails.
			registerMatch(result, source);

			Debug.mail.println(" - Matched post project directive '", result.getSpec(), "' -> (canonical project) ", result.getValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		@Override
		public void onMatchFailed(MatchSource source)
		{
			Debug.mail.println(" - Ignoring disallowed / invalid target project directive '", source.getSpec(), "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		@Override
		protected void saveValue(Project postProject)
		{
			// ret is the DirectiveData given to the constructor; the project becomes the post
			// target.
			ret.setPostProjectFromDirective(postProject);
		}
	}

	/**
	 * Builds a fresh callback per call, bound to the given context, mail data, result holder, mode
	 * and search text provider.
	 */
	public static final ApplyCallback<Project> getPostProjectCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, SearchTextProvider searchTextProvider)
	{
		return new PostProjectCallback(context, med, ret, mode, searchTextProvider);
	}
}
