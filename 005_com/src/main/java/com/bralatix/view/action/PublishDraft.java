/*
 * Publishes a draft entry through the shared status-change display and handler. Both use
 * PUBLISH_DRAFT, so the two constructor arguments must stay in step.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class PublishDraft extends ViewAction {
  public static final class Display extends StatusChangeDisplay {
    public Display() {
      super(NewStatusChange.StatusChangeAction.PUBLISH_DRAFT);
    }
    
    @Override
    public boolean showForEntry(final Entry entry) {
      // Shown only for draft or hidden entries. Because the condition is checked first, the
      // publish permission check runs only for entries that qualify.
      if (entry.isDraft() || entry.isHidden()) {
        return context.getSecurityManager().checkPublishQ(entry.getTractionId());
      } else {
        return false;
      }
    }
  }
  
  @Override
  public boolean validateConfiguration(final Configuration configuration, final PrintWriter errorStream) {
    return false;
  }
  
  @Override
  public ViewActionDisplay createActionDisplay() {
    return new Display();
  }
  
  @Override
  public ViewActionHandler createActionHandler() {
    return new StatusChangeHandler(NewStatusChange.StatusChangeAction.PUBLISH_DRAFT);
  }
}
