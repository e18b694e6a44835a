package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import org.apache.commons.lang3.StringUtils;

/**
 * Condition tag that decides whether the live blog entry form is shown, so a user never gets a
 * form they could not submit.
 */
public final class LiveBlogShowForm extends BooleanTag {

  @Override
  public final boolean isTrue(final Scope scope) {

    // only send the form to people we know
    final User requestingUser = scope.getContext().getUser();
    if (requestingUser.isVisitor()) {
      return false;
    }

    // A missing or unknown type attribute falls back to "status"; null here means even that class
    // could not be found.
    final EntryClass type = getEntryClass(scope);
    if (type == null) {
      logWarning(scope, new NullPointerException(), "No EntryClass specified for " + getName());
      return false;
    }

    final CJournalRequest jrequest = scope.getCurrentJournalRequest();
    final Context context = scope.getContext();

    // don't send the form if they're on a entry that has a name
    // but which they can't use (view-only case, typically setting
    // the color of a card or tagging it. If we send them a form, they
    // can type in it, but then they are unable to send it.)
    final Entry mainEntry = context.getTractionView().getMainEntry();
    // Only entries with a label name are checked; plain entries fall through to the request
    // checks below.
    if (mainEntry != null) {
      if (mainEntry.getLabelName() != null
       && !mainEntry.getLabelName().canUse(context)) {
        return false;
      }
    }

    // With a target user the form appears only on that user's own page, and only the entry class's
    // author permission with no project decides.
    if (jrequest.hasTargetUser()) {

      // must be our user
      if (!requestingUser.equals(jrequest.getTargetUser())) {
        return false;
      }

      return type.canAuthor(scope.getContext(), null);
    } else {

      // here, we need to see at least if we can author here in some form
      // otherwise, don't show the form
      if (jrequest.includesAllProjects()) {

        // Both the security manager and the entry class must agree; null stands for no single
        // project.
        return context.getSecurityManager().checkAuthorQ(null)
            && type.canAuthor(context, null);

      } else {

        // A request with one project checks just that project; otherwise every project in the
        // request is tried.
        final Project only = jrequest.getOnlyProject();
        if (only != null) {

          return context.getSecurityManager().checkAuthorQ(only)
              && type.canAuthor(context, only);

        } else {

          // figure out if there are any projects we can author on
          for (Project project : jrequest.getProjects()) {
            // The first project passing both checks is enough; an empty project list hides the
            // form.
            if (context.getSecurityManager().checkAuthorQ(project)) {
              if (type.canAuthor(context, project)) {
                return true;
              }
            }
          }

          // couldn't find anything, don't send the form
          return false;
        }
      }
    }
  }

  /**
   * Resolves the entry class from the type attribute, defaulting to "status" when the attribute is
   * blank or names no known class.
   */
  private final EntryClass getEntryClass(final Scope scope) {

    // construct something similar to the type attribute of form_action_message
    final String typeAttr = getAttributeValue("type", scope);

    if (StringUtils.isNotBlank(typeAttr)) {
      // if you mis-name on the type attribute, then you don't
      // get a form, and that should be easy to spot.
      final EntryClass fromType = ServerConfiguration.getInstance().
                                                      getEntryClassFactory()
                                                      .getEntryClass(typeAttr);
      if (fromType != null) {
        return fromType;
      }
    }

    // default to status
    return ServerConfiguration.getInstance().
                               getEntryClassFactory()
                               .getEntryClass("status");
  }
}
