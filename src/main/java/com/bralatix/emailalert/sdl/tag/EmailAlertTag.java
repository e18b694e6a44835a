/*
 * Scoped conditional that runs its body only when an alert is found. In that case it publishes the
 * alert as the scope's current EmailAlert and sets a Boolean flag saying whether to show a task
 * summary. Subclasses choose the alert and the flag by overriding the two protected hooks; by
 * default the alert is EmailAlertUtil.DEFAULT.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public class EmailAlertTag extends BooleanScopeTag
{
  private static final String VAR_SHOW_TASK_SUMMARY = "emailalert.showtasksummary";

  public EmailAlertTag(final Configuration config)
  {
    super(config);
  }

  @Override
  public final boolean isTrue(final Scope scope)
  {
    final EmailAlert a = getEmailAlert(scope);
    if (a == null) return false;

    // Tags in the body, such as the sections, display and send tags, find the alert through
    // getCurrent(EmailAlert.class).
    scope.setCurrent(EmailAlert.class, a);
    scope.setVariable(VAR_SHOW_TASK_SUMMARY, Boolean.valueOf(showTaskSummary(scope)));

    return true;
  }

  protected EmailAlert getEmailAlert(final Scope scope)
  {
    // An override that returns null makes isTrue false, so the body is skipped.
    return EmailAlertUtil.DEFAULT;
  }

  /**
   * Subclasses may override to indicate their main content is the email body and a task summary should be
   * generated.
   */
  protected boolean showTaskSummary(final Scope scope)
  {
    return EmailAlertUtil.showTaskSummary(scope.getContext());
  }
}
