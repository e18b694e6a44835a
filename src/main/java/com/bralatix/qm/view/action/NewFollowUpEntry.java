/*
 * Base for actions that open a new-entry form tied to a target entry. Subclass displays decide
 * which entry found in scope or view qualifies, which title the form gets and which GWT property
 * carries the target id. showToolMode returns 0 when the configuration requires a target and none
 * qualifies. modifyNormalGwtActionProperties writes the title and, when a target exists, the
 * opener-refresh flag and the target's fqid. The normal URL path throws
 * UnsupportedOperationException, so these actions work only through GWT action properties.
 */
package com.bralatix.qm.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.view.action.NewArticle;

/**
 * Base class for new-entry actions whose form references the entry that is
 * currently in scope or in the view via GWT action properties.
 */
public abstract class NewFollowUpEntry extends NewArticle {

  public NewFollowUpEntry(Configuration config) {
    super(config);
  }

  protected abstract class NewFollowUpEntryDisplay extends NewArticle.NewArticleDisplay {

    protected NewFollowUpEntryDisplay(Context context) {
      super(context);
    }

    @Override
    public final int showToolMode() {
      if (hasRequiredFollowUpTargetEntry()) {
        return super.showToolMode();
      } else {
        return 0;
      }
    }
    
    @Override
    protected final void modifyNormalNewUrl(TractionUrl url) {
      // Any call through the URL-based path fails with this exception.
      throw new UnsupportedOperationException();
    }

    @Override
    protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {

      // The target is looked up here and again in hasRequiredFollowUpTargetEntry, so subclasses
      // must give the same answer on each call.
      Entry followUpTarget = getEligibleFollowUpTargetEntry();
      
      // Without a target, only the default title is set; refreshOpener and the id property are
      // skipped.
      if (followUpTarget == null) {
        gwtActionProps.putProperty("title", getDefaultFormTitle());
        return;
      }
      
      gwtActionProps.putBooleanProperty("refreshOpener", true);
      
      // The fqid comes from the target's original id, while subclasses build the title from
      // getTractionId's name.
      TractionId followUpTargetId = followUpTarget.getOriginalId();
      
      gwtActionProps.putLongProperty(getFollowUpTargetIdGwtActionPropertyName(followUpTarget),
                                     followUpTargetId.getFqid());
      gwtActionProps.putProperty("title", getFormTitleForFollowUpEntry(followUpTarget));
    }

    private final boolean hasRequiredFollowUpTargetEntry() {
      
      // requires_followup_target defaults to false, so unless it is configured the tool shows
      // whether or not a target qualifies.
      boolean requiresFollowUpTarget = SimpleProperties.loadBoolean(getConfiguration(),
                                                                    "requires_followup_target",
                                                                    false);
      
      if (!requiresFollowUpTarget) {
        return true;
      }
      
      if (getEligibleFollowUpTargetEntry() == null) {
        return false;
      }
      
      return true;
    }

    protected abstract Entry getEligibleFollowUpTargetEntry();

    protected abstract String getDefaultFormTitle();

    protected abstract String getFormTitleForFollowUpEntry(Entry followUpTarget);

    protected abstract String getFollowUpTargetIdGwtActionPropertyName(Entry followUpTarget);
    
  }
}
