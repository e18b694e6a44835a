/*
 * Publishes an entry through the shared status-change display and handler with PUBLISH_EXACT. It
 * differs from the draft variant only in that the entry must also report isExact, and the display
 * and the handler must keep passing the same action constant.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class PublishExact extends ViewAction {
  public static final class Display extends StatusChangeDisplay {
    public Display() {
      super(NewStatusChange.StatusChangeAction.PUBLISH_EXACT);
    }
    
    @Override
    public boolean showForEntry(final Entry entry) {
      // Needs isExact plus draft or hidden. The && short-circuits, so the publish permission check
      // runs only when all of these hold.
      if (entry.isExact() && (entry.isDraft() || entry.isHidden())) {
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
    return new StatusChangeHandler(NewStatusChange.StatusChangeAction.PUBLISH_EXACT);
  }
  
}
