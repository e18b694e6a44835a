package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.mail.input.DirectiveRule;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Directive implementation that looks up projects (in the sense of a
 * Traction space) by ID or name.
 */
public class ProjectDirective extends PatternMatcherDirective<Project> {

  /**
   * A project ID or name: one or more characters other than whitespace, '.' or
   * ':', where the last character is not a digit.
   */
  public static final String PROJECT_NAME_PATTERN_SPEC = "([^\\s.:]+[^0-9\\s.:]|[^0-9\\s.:])";

  /**
   * Matches "@name" or "::name" followed by whitespace or the end of the text;
   * group 2 is the project ID or name.
   */
  public static final Pattern TARGET_PROJECT_DIRECTIVE_PATTERN = Pattern
      .compile("(@|::)" + PROJECT_NAME_PATTERN_SPEC + "($|\\s)");

  /**
   * The directive holds no per-call state, so one shared instance serves all callers.
   */
  private static final ProjectDirective INSTANCE = new ProjectDirective();

  private ProjectDirective() {
    // private constructor for singleton pattern
  }

  /**
   * @return The shared post project lookup directive.
   */
  public static final ProjectDirective getInstance() {
    return INSTANCE;
  }

  @Override
  protected Pattern getPattern() {
    return TARGET_PROJECT_DIRECTIVE_PATTERN;
  }

  @Override
  protected Result<Project> getResult(Matcher matcher,
      ApplyCallback<Project> callback) {
    String projectName = matcher.group(2);
    // Lookup may return an invalid project rather than null; allowsResult filters it out.
    Project project = Engine.atoms.getProjectFromIdOrName(projectName);
    return new Result<Project>(projectName, project);
  }

  // end getResult()

  protected static class PostProjectCallback extends
      PatternMatchCallback<Project> {

    protected PostProjectCallback(Context context, MailEntryData med,
        DirectiveData ret, DirectiveRule.Mode mode, SearchTextProvider searchTextProvider) {
      super(context, med, ret, mode, searchTextProvider);
    }

    @Override
    public boolean allowsResult(Project candidate) {
      // Null or invalid projects are reported through onMatchFailed and never saved.
      return candidate != null && candidate.isValid();
    }

    @Override
    public void onMatch(Result<Project> result, MatchSource source) {
      registerMatch(result, source);
      Debug.mail.println(" - Matched post project directive '",
          result.getSpec(), "' -> (canonical project) ", result.getValue());
    }

    @Override
    public void onMatchFailed(MatchSource source) {
      Debug.mail.println(" - Ignoring disallowed / invalid target project directive '",
          source.getSpec(), "'");
    }

    @Override
    protected void saveValue(Project postProject) {
      ret.setPostProjectFromDirective(postProject);
    }
  }

  /**
   * Keeps PostProjectCallback's constructor protected while letting outside code obtain one.
   */
  public final static ApplyCallback<Project> getPostProjectCallback(
      Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode,
      SearchTextProvider searchTextProvider) {
    return new PostProjectCallback(context, med, ret, mode, searchTextProvider);
  }
}
