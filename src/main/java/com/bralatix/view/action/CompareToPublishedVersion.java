/*
 * Offers a view action that compares an entry's current published version with another version,
 * usually its draft, by linking to the "diff" view. The static URL builders turn a pair of version
 * ids into a diff URL on the original entry, with parameters "A" and "B". The display shows the
 * action only when the main entry is not the current published version, a published version exists
 * and history is readable, and it passes "draftid" in the GWT properties. The handler reads
 * "draftid" back from the request URL, resolves the latest published version and redirects to the
 * diff, turning each failure into a message exception.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import org.apache.commons.lang3.StringUtils;

public class CompareToPublishedVersion
    extends ViewAction {

  /**
   * Request parameter carrying the published version's name; "B" carries the name of the version
   * it is compared with.
   */
  public static final String PARAM_VERSION_A_TRACTIONID = "A";
  public static final String PARAM_VERSION_B_TRACTIONID = "B";
  /**
   * URL parameter from which the handler reads the version to compare; it matches the "draftid"
   * property set by the display.
   */
  public static final String PARAM_HANDLER_DRAFT_VERSION_ID = "draftid";

  /**
   * Constructor - used to support interface.
   *
   * @param config Current configuration
   */
  public CompareToPublishedVersion( Configuration config ) {
    super( config );
  }

  /**
   * Uses the entry's current published and draft ids, so the result is null when either of them is
   * missing.
   */
  public static final TractionUrl getCompareToPublishedVersionUrl( CTractionUrl baseUrl,
                                                                   Entry entry ) {
    return getCompareToPublishedVersionUrl( baseUrl,
                                            entry.getCurrentPublishedId(),
                                            entry.getCurrentDraftId() );
  }

  public static final TractionUrl getCompareToPublishedVersionUrl( CTractionUrl baseUrl,
                                                                   TractionId publishedVersionId,
                                                                   TractionId otherVersionId ) {
    // Either id missing means there is nothing to compare, so null is returned and callers must
    // check for it.
    if ( ( publishedVersionId == null )
         || ( otherVersionId == null ) ) {
      return null;
    }
    TractionUrl url = baseUrl.copy();
    final TractionId originalId = publishedVersionId.getOriginal(); // In case we're on a draft view of version.
    url.setEntry( originalId );
    url.setParameter( PARAM_VERSION_A_TRACTIONID,
                      publishedVersionId.getName() );
    url.setParameter( PARAM_VERSION_B_TRACTIONID,
                      otherVersionId.getName() );
    // For a published id P and another id D, the result is a diff URL on P's original entry with A
    // set to P's name and B set to D's name.
    url.setType( "diff" );
    return url;
  }

  /**
   * The display implementation.
   */
  protected class CompareToPublishedVersionDisplay
      extends AbstractViewActionDisplay {

    /**
     * Constructor.
     */
    public CompareToPublishedVersionDisplay( Context context ) {
      super( context );
    }

    protected Entry getEntry() {
      return context.getTractionView().getMainEntry();
    }

    /**
     * All four must hold: an entry exists, it is not itself the current published version, a
     * published version exists, and its history is readable.
     */
    private final boolean canReadComparableVersions() {
      final Entry entry = getEntry();
      return ( ( entry != null )
               && ( !entry.isCurrentPublished() )
               && ( entry.getCurrentPublishedId() != null )
               && ( entry.getPermissions().canReadHistory() ) );
    }

    @Override
    public String getWindowUrl() {
      final Entry entry = getEntry();
      if ( entry == null ) {
        return null;
      }

      // The builder returns null when the entry has no draft id, so the window URL can be null
      // even while the action is shown.
      final TractionUrl url = getCompareToPublishedVersionUrl( context.getUrl(),
                                                               entry );
      if ( url == null ) {
        return null;
      }
      else {
        return url.toString();
      }
    }

    @Override
    public String getWindowName() {
      return null;
    }

    @Override
    public boolean showForItems() {
      return false;
    }

    @Override
    public boolean showForEntries() {
      return canReadComparableVersions();
    }

    @Override
    public boolean showForView() {
      return canReadComparableVersions();
    }

    @Override
    public int showToolMode() {
      if ( canReadComparableVersions() ) {
        return 1;
      }
      else {
        return 0;
      }
    }

    @Override
    public String getItemDisplayName() {
      return i18n.core( "entrycontrols_compare_to_published_version_link_text" );
    }

    @Override
    public String getEntryDisplayName() {
      return i18n.core( "entrycontrols_compare_to_published_version_link_text" );
    }

    @Override
    public String getViewDisplayName() {
      return i18n.core( "entrycontrols_compare_to_published_version_link_text" );
    }

    @Override
    public String getToolDisplayName() {
      return i18n.core( "entrycontrols_compare_to_published_version_link_text" );
    }

    @Override
    protected final void setGwtActionProperties( GetPutProperty gwtActionProps ) {
      final Entry target = getEntry();
      if ( target == null ) {
        return;
      }
      SimpleProperties.saveString( gwtActionProps,
                                   "curentry",
                                   target.getTractionId().toString() );
      SimpleProperties.saveLong( gwtActionProps,
                                 "fqid",
                                 target.getTractionId().getFqid() );
      // "draftid" takes the current draft's id when the entry is the current draft, and the
      // entry's own id otherwise; the handler reads this value back as the version to compare.
      if ( target.isCurrentDraft() ) {
        SimpleProperties.saveString( gwtActionProps,
                                     "draftid",
                                     target.getCurrentDraftId().toString() );
      }
      else {
        SimpleProperties.saveString( gwtActionProps,
                                     "draftid",
                                     target.getTractionId().toString() );
      }
    }
  }

  /**
   * User has clicked on link. Sends the user to the compare to
   * published version page.
   */
  protected final class CompareToPublishedVersionHandler
      extends RedirectViewActionHandler {
    public CompareToPublishedVersionHandler( Context context ) {
      super( context );
    }

    @Override
    protected final String getRedirectUrl() {
      // Find draft's most recently published version.
      // Redirect user to compare between the two.
      final String draftIdSpec = SimpleProperties.loadString( context.getUrl(),
                                                              PARAM_HANDLER_DRAFT_VERSION_ID );
      // A missing or blank "draftid" stops with a user message before any parsing.
      if ( StringUtils.isBlank( draftIdSpec ) ) {
        // Message to user.
        throw new MessageException( "No entry to compare." );
      }
      else {
        final TractionId draftId = context.getRapidSelector().parseTractionId( draftIdSpec );
        // Unparseable or invalid ids raise a not-found message that names the text given.
        if ( ( draftId == null )
             || ( !draftId.isValid() ) ) {
          throw new GenericNotFoundMessageException( "Could not find the entry " + draftIdSpec + "." );
        }
        else {
          final TractionId latestPublishedId = draftId.getCurrentPublishedId( context );
          if ( latestPublishedId == null ) {
            // Message to user.
            throw new MessageException( "This entry has no latest published version." );
          }
          else {
            // When the latest published version is the requested entry itself, no diff is made.
            // Otherwise the URL puts the published id in "A" and the requested id in "B". Both ids
            // are non-null at this point, so the builder's result is never null here.
            if ( draftId.isSameEntry( latestPublishedId ) ) {
              // Message to user.
              throw new MessageException( "The latest published version is the same as the requested version." );
            }
            else {
              return getCompareToPublishedVersionUrl( context.getUrl(),
                                                      latestPublishedId,
                                                      draftId ).toString();
            }
          }
        }
      }
    }
  }

  @Override
  public ViewActionDisplay createActionDisplay( Context context ) {
    return new CompareToPublishedVersionDisplay( context );
  }

  @Override
  public ViewActionHandler createActionHandler( Context context ) {
    return new CompareToPublishedVersionHandler( context );
  }

}
