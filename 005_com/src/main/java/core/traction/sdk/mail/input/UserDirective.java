package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.mail.input.DirectiveRule;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.mail.MailboxReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Mail directive of the form "@&lt;...&gt;" naming a user by email address or by user name. An empty
 * spec ("@&lt;&gt;") names the user of the current context.
 */
public class UserDirective extends PatternMatcherDirective<User> {

  private static final UserDirective INSTANCE = new UserDirective();
  
  // submatches for email address and user name specs
  public static final String EMAIL_ADDRESS_PATTERN_SPEC = "([^\\s@>]+@[^\\s@>]+)";
  /**
   * Excludes line breaks, quotes, parentheses and angle brackets, so a user name spec ends at the
   * closing '>' and never spans lines.
   */
  public static final String USER_NAME_PATTERN_SPEC = "([^\n\r\"'()<>]+)";
  // an optional email address or user name, enclosed in angle brackets
  public static final String EMAIL_ADDRESS_OR_USER_NAME_PATTERN_SPEC = "(<(" + EMAIL_ADDRESS_PATTERN_SPEC
      + "|" + USER_NAME_PATTERN_SPEC + ")?>)"; 
  public static final Pattern EMAIL_ADDRESS_OR_USER_NAME_PATTERN =
      Pattern.compile("@" + EMAIL_ADDRESS_OR_USER_NAME_PATTERN_SPEC);
  
  /**
   * Callback that adds all matched users to the parsed result, while restricting matched users
   * to valid ones.
   */
  protected static class UserAddCallback extends PatternMatchCallback<User> {

    public UserAddCallback(Context context, MailEntryData med, DirectiveData ret,
        DirectiveRule.Mode mode, SearchTextProvider searchTextProvider) {
      super(context, med, ret, mode, searchTextProvider);
    }

    @Override
    public boolean allowsResult(User candidateUser) {
      // A disallowed lookup yields the invalid user rather than null, and it is rejected here
      // through isValid.
      return candidateUser != null && candidateUser.isValid();
    }

    @Override
    public void onMatch(Result<User> result, MatchSource source) {
      // Only allowed results are registered here; rejected ones go to onMatchFailed, which logs
      // the spec and adds no user.
      registerMatch(result, source);
      Debug.mail.println(" - Matched user directive '", result.getSpec(), "' -> ", result.getValue());
    }

    @Override
    protected void saveValue(User value) {
      ret.addUser(value);
    }

    @Override
    public void onMatchFailed(MatchSource source) {
      Debug.mail.println(" - Ignoring disallowed / invalid user directive '", source.getSpec(),
          "'");
    }
  };

  /**
   * @param context The context of the caller
   * @param med Containing mail entry data
   * @param ret Return data the matched users are added to
   * @param mode Rules selection
   * @param searchTextProvider Directive text provider
   * @return Callback that will add matched users to the return data
   */
  public static final ApplyCallback<User> getUserAddCallback(Context context, MailEntryData med, DirectiveData ret,
                  DirectiveRule.Mode mode, SearchTextProvider searchTextProvider) {
    return new UserAddCallback(context, med, ret, mode, searchTextProvider);
  }
  
  public final static UserDirective getInstance() {
    return INSTANCE;
  }
  
  /**
   * Looks up the user with given email address spec.
   * @param emailAddressSpec An email address specification, i.e. someone@mail.example
   * @param emailContext The caller's context (not used for the lookup)
   * @return The user with that address; the invalid user if none is found or if it is a built-in
   *         account
   */
  private final static User fromEmailAddress(String emailAddressSpec, Context emailContext) {
    // lookup user by email address
    User emailUser = MailboxReader.whoami(emailAddressSpec);

    return namedUserOrInvalid(emailUser);
  }
  
  /**
   * Looks up the user with given user name spec.
   * @param userNameSpec The user name
   * @return The invalid user if no such valid user exists or if it is a built-in account; the
   *         named user otherwise
   */
  private final static User fromUserName(String userNameSpec) {
    // lookup user name
    User namedUser = Engine.atoms.getUser(userNameSpec);
    return namedUserOrInvalid(namedUser);
  }
  
  /**
   * Turns null, invalid and built-in accounts into the invalid user, so callers never get null
   * from a lookup.
   */
  private final static User namedUserOrInvalid(User namedUser) {
    if (useInvalidInsteadOf(namedUser)) {
      return Engine.atoms.getInvalidUser();
    }
    
    return namedUser;
  }
  
  private final static boolean useInvalidInsteadOf(User user) {
    return user == null || !user.isValid() || user.isBuiltInAccount();
  }
  
  private UserDirective() {
    // INSTANTIATION VIA SINGLETON ONLY
  }

  @Override
  protected Pattern getPattern() {
    return EMAIL_ADDRESS_OR_USER_NAME_PATTERN;
  }

  @Override
  protected Result<User> getResult(Matcher matcher, ApplyCallback<User> callback) {
    // Group 3 is the email submatch and group 4 the user name submatch; groups 1 and 2 are the
    // bracketed spec and the alternation around them.
    String emailAddressSpec = matcher.group(3);
    String userNameSpec = matcher.group(4);
    
    // try EMAIL first, which is narrower in scope
    if (StringUtils.isNotBlank(emailAddressSpec)) {
      return new Result<>(emailAddressSpec,
          fromEmailAddress(emailAddressSpec, callback.getContext()));
    // otherwise, let's go for the user name
    } else if (StringUtils.isNotBlank(userNameSpec)) {
      // A blank spec (spaces only) falls through to the context user, never to a name lookup.
      return new Result<>(userNameSpec, fromUserName(userNameSpec));
    } else {
      // use the current context's user by default
      return new Result<>("", callback.getContext().getUser());
    }
  }
  
}
