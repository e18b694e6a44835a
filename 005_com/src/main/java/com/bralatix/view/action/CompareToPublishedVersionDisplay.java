/*
 * Decides whether the compare-to-published action appears for the current entry, and supplies its
 * window URL, labels and client-side properties. Visibility for entries, the view and the tool
 * mode all comes from one shared check, while item lists never show the action. The properties map
 * sends the version to compare under the same parameter name that the handler later reads.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.CurrentEntryActionDisplay;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Display for the action comparing an entry with its published version.
 */
class CompareToPublishedVersionDisplay extends CurrentEntryActionDisplay {
  
  public CompareToPublishedVersionDisplay() {
  }
  
  /**
   * Allowed only when an entry exists, it is not itself the current published version, a published
   * version exists to compare against, and the user may read its history.
   */
  private final boolean canReadComparableVersions() {
    Entry entry = getEntry();
    if( entry == null ||
        entry.isCurrentPublished() ||
        entry.getCurrentPublishedId() == null ||
        !entry.getPermissions().canReadHistory() ) {
      return false;
    }
    
    return true;
  }
  
  public String getWindowUrl() {
    Entry entry = getEntry();
    if( entry == null ) {
      return null;
    }
    
    // A null URL from the builder leaves the window without a target rather than producing a
    // broken link.
    TractionUrl url = CompareToPublishedVersion.getCompareToPublishedVersionUrl( context.getUrl(), entry );
    if( url == null ) {
      return null;
    }
    
    return url.toString();
  }
  
  public String getWindowName() {
    return null;
  }
  
  public boolean showForItems() {
    return false;
  }
  
  public boolean showForEntries() {
    return canReadComparableVersions();
  }
  
  public boolean showForView() {
    return canReadComparableVersions();
  }
  
  public int showToolMode() {
    // Maps the shared check to 1 when the action is allowed and 0 otherwise.
    return canReadComparableVersions() ? 1 : 0;
  }
  
  public String getItemDisplayName() {
    return i18n.core("entrycontrols_compare_to_published_version_link_text"); 
  }

  public String getEntryDisplayName() {
    return i18n.core("entrycontrols_compare_to_published_version_link_text"); 
  }

  public String getViewDisplayName() {
    return i18n.core("entrycontrols_compare_to_published_version_link_text"); 
  }

  public String getToolDisplayName() {
    return i18n.core("entrycontrols_compare_to_published_version_link_text");
  }
  
  public final Map<String,String> getGwtActionProperties() {
    Entry target = getEntry();
    if( target == null ) {
      return null;
    }
    
    Map<String,String> props = new LinkedHashMap<String,String>();
    // Insertion order is kept by the LinkedHashMap, so the properties reach the client in this
    // order.
    props.put( "curentry", target.getTractionId().toString() );
    props.put( "fqid", String.valueOf( target.getTractionId().getFqid() ) );
    // A draft sends its current draft id, any other entry sends its own id, so the parameter is
    // always filled.
    if( target.isCurrentDraft() ) {
      props.put( CompareToPublishedVersion.PARAM_HANDLER_DRAFT_VERSION_ID, target.getCurrentDraftId().toString() );
    } else {
      props.put( CompareToPublishedVersion.PARAM_HANDLER_DRAFT_VERSION_ID, target.getTractionId().toString() );
    }
    return props;
  }

}
