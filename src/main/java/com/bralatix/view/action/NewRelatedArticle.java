package com.bralatix.view.action;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;

public class NewRelatedArticle extends NewArticle 
{
  public NewRelatedArticle(Configuration config)
  {
    super(config);
  }

  protected class NewRelatedArticleDisplay extends NewArticleDisplay {
    NewRelatedArticleDisplay(Context context)
    {
      super(context);
    }

    /**
     * Shown whenever there is a current entry to relate the new article to.
     */
    @Override
    public final int showToolMode() {
      // Shown whenever there is a current entry; unlike NewArticle, no authoring check is made.
      return (getEntry()==null) ? 0 : -1;
    }
    
    @Override
    protected final void modifyNormalNewUrl(TractionUrl url)
    {
      Entry entry = getEntry();
      if (entry == null) { 
        return;
      }

      // set the entry class we know we need and refresh the opener
      // so we can see it appear directly. 
      url.setParameter("edit_property__class", "related");
      // The opener is refreshed so the new related entry appears there directly.
      url.setParameter("refreshOpener", "true");
      
      // target the original ID of the entry
      String customType = entry.getCustomEntryType();
      // Custom-typed entries are related by tagging with their original ID; all others get a
      // single "response" relationship.
      if (customType != null) {
        // set the original ID in the label set so it gets tagged
        url.setParameter("edit_entry_labels", entry.getOriginalId().toString());
      }
      else {
        // otherwise respond to the original ID
        url.setParameter("edit_verbs", "+:response:relates ");
        // The trailing space follows the same delimiter format as edit_verbs.
        url.setParameter("edit_targets", entry.getOriginalId() + " ");
        // Must match the one verb and one target set above.
        url.setParameter("edit_relationship_count", "1");
      }
    }
    
    private final CJournalRequest getGoalSearchJournalRequest()
    {
      JournalRequest jreq = this.context.getDefaultJournalRequest().copy();
      // Clearing projects and turning search off lets the owning goal be found in any project,
      // regardless of the active filter.
      jreq.setProjects(null);
      jreq.setSearchActive(false);
      return jreq;
    }

    @Override
    protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
    {
      Entry entry = getEntry();
      if (entry == null) { 
        return;
      }
      
      TractionId originalId = entry.getOriginalId();

      // this is an 'immediate' operation so we need to refresh the opener
      SimpleProperties.saveString(gwtActionProps, "onsave", "rv");

      GetPutProperty defaultProps = getGwtActionPropertiesFormDefaults(gwtActionProps);
      String useEntryTagFieldName = getEntryTagFormFieldName(entry);
      // A non-null field name means the custom entry type names the form field that takes the
      // original entry's ID.
      if (useEntryTagFieldName != null) {
        // ** This is the "label" route, so set the tag without needing to specify
        // that a "response" relationship is needed.
        SimpleProperties.saveLong(defaultProps, useEntryTagFieldName, originalId.getFqid());

        // a milestone also gets its owning goal
        if (useEntryTagFieldName.equals("milestone")) {
          // A goal is added only when one is found; otherwise the milestone is set alone.
          Entry goalEntry = entry.getOwningGoal(this.getGoalSearchJournalRequest());
          if (goalEntry != null) {
            SimpleProperties.saveLong(defaultProps, "goal", goalEntry.getTractionId().getFqid());
          }
        }
      }
      else {
        // ** This is the "response" route 
        SimpleProperties.saveString(gwtActionProps, "verbs", "+:response:relates ");
        // The relationship count of 1 must match the one verb and one target written here.
        SimpleProperties.saveString(gwtActionProps, "targets", originalId.toString() + " ");
        SimpleProperties.saveInt(gwtActionProps, "relationship_count", 1);
      }
    }
    

    /**
     * If the Entry should use the {@link TractionId} as the <code>tags</code> value,
     * then this method should return the field name to use. 
     * 
     *  @param entry 
     * @return the field name appropriate for use as a tag. 
     */
    protected String getEntryTagFormFieldName(Entry entry) {
      String customEntryType = entry.getCustomEntryType();
      if (customEntryType == null) {
        return null;
      }
      // The custom entry type itself is used as the field name, for example "milestone".
      return customEntryType;
    }
    
    /**
     * @return the current entry from the scope or the view
     */
    protected Entry getEntry() {
      return getEntryFromScopeOrView();
    }
     
  }
  

  @Override
  public ViewActionDisplay createActionDisplay(Context context)
  {
    return new NewRelatedArticleDisplay(context);
  }
  
}
