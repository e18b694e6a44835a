/*
 * Supplies the sections of the alert in scope to the sections tag machinery it extends, or returns
 * null after logging a warning when no alert is current.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

/**
 * Add our sections to context.
 */
public final class EmailAlertSections extends AbstractSectionsTag
{

  public EmailAlertSections(final Configuration config)
  {
    super(config);
  }

  @Override
  public final SectionList getSections(final Scope scope)
  {
    final EmailAlert alert = scope.getCurrent(EmailAlert.class);
    if (alert == null)
    {
      logMissingObjectWarning(scope, EmailAlert.class);
      return null;
    }

    // The alert resolves its sections against the request context.
    return alert.getSections(scope.getContext());
  }
}
