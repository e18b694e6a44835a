/*
 * Holds one user found by a completion lookup, keeping username, full name, email and id beside
 * the matched text stored by Completion. Instances sort by matched text and then email, match on
 * the username, and build a display line that includes only the non-blank name and email parts.
 * They also serialize to a positional JavaScript array for the client and to labelled debug parts.
 */
package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.util.Completion;
import com.bralatix.sdk.util.StringUtil;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public final class UserCompletion //
    extends Completion<UserCompletion> //
    implements Comparable<UserCompletion> {

  /**
   * Orders by matched text and then by email, both ignoring case. Other fields are not compared,
   * so different users with the same text and email compare as equal.
   */
  @SuppressWarnings("deprecation")
  private static final Comparator<UserCompletion> MATCH_THEN_EMAIL_ORDER = //
      Comparator
          .comparing(UserCompletion::getMatchedText,
              StringUtil.SAFE_CASE_INSENSITIVE_ORDER)//
          .thenComparing(UserCompletion::getEmailAddress,
              StringUtil.SAFE_CASE_INSENSITIVE_ORDER);

  private final String username;
  private final String fullname;
  private final String email;
  /**
   * Stored as an int and turned into text with String.valueOf for both the JavaScript array and
   * the debug output.
   */
  private final int    userId;

  public UserCompletion(final String matchedText,
                        final String username,
                        final String fullname,
                        final String email,
                        final int userId,
                        final String completionDisplayText) {
    // The last argument is always 0 for user completions.
    super(matchedText, completionDisplayText, 0);
    this.username = username;
    this.fullname = fullname;
    this.email = email;
    this.userId = userId;
  }
  
  @Override
  public final int compareTo(final UserCompletion other) {
    return MATCH_THEN_EMAIL_ORDER.compare(this, other);
  }
  
  @Override
  public final String getMatchValue() {
    // The value used for matching is the username, not the matched text passed to the constructor.
    return username;
  }
  
  @Override
  public final String getCompletionDisplayText() {
    // The completionDisplayText given to the constructor goes to the superclass, but this override
    // builds its text from the fields instead. For example, username jdoe with full name Jane Doe
    // and a blank email gives: jdoe, "Jane Doe".
    if (StringUtils.isNotBlank(fullname)) {
      if (StringUtils.isNotBlank(email)) {
        return this.username + ", \"" + fullname + "\" <" + email + ">";
      } else {
        return this.username + ", \"" + fullname + "\"";
      }
    } else {
      // Without a full name, the email keeps its angle brackets but gets no quotes. A null, empty
      // or whitespace-only value counts as blank.
      if (StringUtils.isNotBlank(email)) {
        return this.username + ", <" + email + ">";
      } else {
        return this.username;
      }
    }
  }

  public final String getUsername() {
    return this.username;
  }

  public final String getFullname() {
    return this.fullname;
  }
  
  public final String getEmailAddress() {
    return this.email;
  }
  
  public final int getUserId() {
    return this.userId;
  }
  
  @Override
  protected final Iterable<String> getJavascriptArrayElements() {
    // The order of these elements is positional, so the client reads each value by its index. The
    // username appears twice, at positions 1 and 4.
    return ImmutableList.of(//
        getJavascriptString(this.email),//
        getJavascriptString(this.username),//
        getJavascriptString(this.getCompletionDisplayHtml()),//
        getJavascriptString(String.valueOf(this.userId)),//
        getJavascriptString(this.username),//
        getJavascriptString(this.getDisplayText())//
    );
  }

  @Override
  protected final Iterable<String>
  debugStringParts() {
    // The full name has no labelled part of its own in the debug output.
    return ImmutableList.of(
        getDebugString("Matched", this.getMatchedText()),
        getDebugString("User Name", this.username),
        getDebugString("User ID", String.valueOf(this.userId)),
        getDebugString("Email", this.email),
        getDebugString("Display", getDisplayText()));
  }
  
}
