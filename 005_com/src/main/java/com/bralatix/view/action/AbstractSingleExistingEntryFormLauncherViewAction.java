/*
 * Lets an edit-style action apply only to one existing entry that a subclass accepts through
 * isApplicable. The display takes its candidate from scope or view, drops previews, and shows the
 * action for entries and views (tool mode 1) only when a candidate remains. The handler instead
 * loads the request's target entry, following the "exact" flag from the URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * Provides functionality helpful for loading a single (specific) entry and applying to
 * an edit action.
 *
 */
public abstract class AbstractSingleExistingEntryFormLauncherViewAction extends AbstractEntryFormLauncherViewAction {
  protected abstract boolean isApplicable(Entry entry);

  protected abstract class AbstractSingleExistingEntryFormLauncherDisplay extends AbstractEntryFormLauncherDisplay {
    protected AbstractSingleExistingEntryFormLauncherDisplay() {
    }

    public boolean showForItems() {
      return false;
    }

    public boolean showForEntries() {
      if (hasEntry()) {
        return true;
      }
      return false;
    }

    public boolean showForView() {
      if (hasEntry()) {
        return true;
      }
      return false;
    }

    public int showToolMode() {
      // Tool mode 1 when there is an applicable entry, otherwise 0
      if (hasEntry()) {
        return 1;
      }
      return 0;
    }

    protected final boolean hasEntry() {
      if (getEntry() == null) {
        return false;
      }

      return true;
    }

    protected final Entry getEntry() {
      Entry entry = getCandidateEntry();
      // Preview entries are rejected before isApplicable is consulted, so the subclass check never
      // receives them on the display side.
      if (entry == null  ||  entry.isPreview()) {
        return null;
      }

      if (isApplicable(entry)) {
        return entry;
      }

      return null;
    }

    protected Entry getCandidateEntry() {
      return getEntryFromScopeOrView();
    }
  }

  protected abstract class AbstractSingleExistingEntryHandler extends ViewActionHandler {
    protected final Entry getEntry() throws AuthenticationException,
                                            DocumentLoadFailedException,
                                            MessageException {
      // Unlike the display, the handler does not filter previews here; load and authentication
      // failures propagate as the declared exceptions.
      Entry entry = getCandidateEntry();
      if (entry == null) {
        return null;
      }

      if (isApplicable(entry)) {
        return entry;
      }

      return null;
    }

    protected Entry getCandidateEntry() throws AuthenticationException,
                                               DocumentLoadFailedException,
                                               MessageException {
      // The "exact" URL flag defaults to false when it is absent.
      return getTargetEntry(context.getUrl().getBooleanProperty(GWT_ACTION_PROP_NAME_EDIT_EXACT, false));
    }
  }

}
