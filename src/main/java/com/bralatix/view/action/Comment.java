/*
 * Defines a view action that lets a user post a comment on an entry, built on the new-article
 * action. A static eligibility check combines the security manager's permission, the optional
 * entry class's own permission and the target's state, and the Display uses it to decide whether
 * the action appears for items, entries and the tool bar. The mode, read from the "mode"
 * configuration property or passed in directly, decides whether the comment form opens in a
 * window, is inserted inline by JavaScript, or follows the skin's "inlinecomment" setting.
 * Clicking the action goes through a handler that redirects to the "comment" view.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.Objects;

public class Comment extends NewArticle {

  /**
   * Configuration key read by the one-argument constructor; its integer value is mapped to a Mode
   * by fromCode.
   */
  public static final String PROP_MODE = "mode";

  public enum Mode {
    PREFERENCE,
    WINDOW,
    INLINE;

    /**
     * Maps 0, 1 and 2 to PREFERENCE, WINDOW and INLINE; any other number returns the given
     * alternative, which may be null, so fromCode(7, PREFERENCE) returns PREFERENCE.
     */
    public static final Mode fromCode( int modeNo,
                                       Mode alternative ) {
      Mode mode;
      switch ( modeNo ) {
        case 0:
          mode = PREFERENCE;
          break;
        case 1:
          mode = WINDOW;
          break;
        case 2:
          mode = INLINE;
          break;
        default:
          mode = alternative;
          break;
      }
      return mode;
    }
  }

  /**
   * True only when the current user may comment and the entry is in a state that accepts comments;
   * the Display's visibility checks all go through this.
   */
  public static final boolean shouldShowCommentAction( Entry target,
                                                       EntryClass usingEntryClass ) {
    final boolean retval = canComment( target,
                                       usingEntryClass )
                           && entryIsEligibleCommentTarget( target );
    return retval;
  }

  /**
   * Requires the security manager's comment permission for the target's id and, when an entry
   * class is supplied, that class's permission as well; a null entry class skips the second check
   * rather than failing it.
   */
  private static final boolean canComment( Entry target,
                                           EntryClass usingEntryClass ) {
    final Context context = target.getContext();
    final boolean retval = ( context.getSecurityManager().checkCommentQ( target.getTractionId(),
                                                                         null ) &&
                             ( ( usingEntryClass == null ) ||
                               usingEntryClass.canComment( context,
                                                           target.getTractionId(),
                                                           null )
                             ) );
    return retval;
  }

  /**
   * Rejects exact, erased and preview entries, and entries whose class is not a normal action
   * target.
   */
  protected static final boolean entryIsEligibleCommentTarget( Entry target ) {
    final boolean retval = ( !target.isExact()
                             && !target.wasErased()
                             && !target.isPreview()
                             && target.getEntryClass().isNormalActionTarget() );
    return retval;
  }

  /**
   * Fixed at construction and never null; getJavascript and getFormFactory branch on it.
   */
  protected final Mode mode;

  /**
   * Constructor.
   *
   * @param config Configuration
   */
  public Comment( Configuration config ) {
    // A missing "mode" property loads Integer.MIN_VALUE, which fromCode does not match, so the
    // mode falls back to PREFERENCE; any value other than 0, 1 or 2 does the same.
    this( config,
          Mode.fromCode( SimpleProperties.loadInt( config,
                                                   PROP_MODE,
                                                   Integer.MIN_VALUE ),
                         Mode.PREFERENCE ) );
  }

  /**
   * Constructor with a given mode.
   *
   * @param config Configuration
   * @param mode Specific mode, not null
   */
  public Comment( Configuration config,
                  Mode mode ) {
    super( config );
    // A null mode fails here with a NullPointerException whose message is "Mode".
    this.mode = Objects.requireNonNull( mode,
                                        "Mode" );
  }

  @Override
  public ViewActionDisplay createActionDisplay( Context context ) {
    return new Display( context );
  }

  @Override
  public ViewActionHandler createActionHandler( Context context ) {
    return new CommentViewRedirectHandler( context );
  }

  /**
   * Redirects to the comment view of the forwarded action.
   */
  private final class CommentViewRedirectHandler
      extends ViewAction.RedirectViewActionHandler {

    public CommentViewRedirectHandler( Context context ) {
      super( context );
    }

    @Override
    protected final String getRedirectUrl() {
      // Redirects to the forwarded action rendered with the "comment" view type.
      return getForwardActionToViewUrl( "comment" ).toString();
    }

  }

  /**
   * Renders the comment action; it is shown only when an entry is available and passes
   * shouldShowCommentAction.
   */
  public class Display
         extends NewArticle.NewArticleDisplay {

    /**
     * Constructor.
     */
    public Display( Context context ) {
      super( context );
    }

    protected Entry getEntry() {
      // Source of the reply target; the visibility checks and the "comment_fqid" property both
      // read it through this method.
      return getEntryFromScopeOrView();
    }

    /**
     * A null entry returns false before the permission check, so shouldShowCommentAction never
     * receives a null target.
     */
    protected final boolean hasReplyTargetAndCanPostComment() {
      final Entry entry = getEntry();
      if ( entry == null ) {
        return false;
      }
      if ( !shouldShowCommentAction( entry,
                                     getEntryClass() ) ) {
        return false;
      }
      else {
        return true;
      }
    }

    @Override
    public boolean showForItems() {
      return hasReplyTargetAndCanPostComment();
    }

    @Override
    public boolean showForEntries() {
      return hasReplyTargetAndCanPostComment();
    }

    @Override
    public int showToolMode() {
      // Returns 1 when the comment action applies and 0 otherwise.
      if ( hasReplyTargetAndCanPostComment() ) {
        return 1;
      }
      else {
        return 0;
      }
    }

    @Override
    public String getItemDisplayName() {
      return getLinkText( "action_Comment_item" );
    }

    @Override
    public String getEntryDisplayName() {
      return getLinkText( "action_Comment_entry" );
    }

    @Override
    public String getViewDisplayName() {
      return getLinkText( "action_Comment_view" );
    }

    @Override
    public String getToolDisplayName() {
      return getLinkText( "action_Comment_tool" );
    }

    @Override
    public String getTIPNewUrl() {
      // When the user's publisher client settings name a protocol, that client's comment URL is
      // returned and no form URL is built.
      final PublisherClientSettings clientSettings = context.getPersonal()
                                                            .getPublisherClientSettings();
      if ( clientSettings.getProtocol() != null ) {
        return clientSettings.getCommentUrl();
      }
      // Copies the current URL so its other parameters carry over, then points it at the
      // read-write form action with view type "comment".
      TractionUrl base = context.getUrl().copy();
      base.setBase( TractionUrlGenerator.getReadWriteFormAction() );
      base.setType( "comment" );

      // Save original view type, in case user wants to come
      // back.
      base.setParameter( "origtype",
                         context.getUrl().getType() );

      // Also save wasContentSearch flag so we don't forget
      // it between invocations.
      base.setParameter( "wasContentSearch",
                         NativeTypeConversion.boolean2string( wasContentSearch() ) );

      return base.toString();
    }

    @Override
    public String getJavascript( String opttype ) {
      // The user agent's "supports_xmlhttp" property gates inline insertion; a missing or
      // unparseable value counts as false, so no script is returned.
      final boolean supportsXmlhttp = NativeTypeConversion.stringToBoolean( context.getUserAgent()
                                                                                   .getProperty( "supports_xmlhttp" ),
                                                                            false );
      if ( !supportsXmlhttp ) {
        return null;
      }
      final String href = "commentform_insert('" + opttype + "',curItem)";
      // WINDOW never returns script and INLINE always continues; PREFERENCE, handled by the
      // default branch, continues only when the skin configuration sets "inlinecomment" to true.
      switch ( Comment.this.mode ) {
        case WINDOW:
          return null;
        case INLINE:
          break;
        default:
          final Skin skin = context.getViewAssembly().getSkin();
          final boolean showCommentInline = SimpleProperties.loadBoolean( skin.getConfiguration(),
                                                                          "inlinecomment",
                                                                          false );
          if ( !showCommentInline ) {
            return null;
          }
          break;
      }
      // Script is offered only for the "item" and "entry" contexts: opttype "entry" yields
      // commentform_insert('entry',curItem), while any other opttype, including null, yields null.
      if ( ( "item".equals( opttype ) )
           || ( "entry".equals( opttype ) ) ) {
        return href;
      }
      else {
        return null;
      }
    }

    @Override
    protected FormFactory getFormFactory( EntryClass entryClass ) {
      // Only WINDOW mode hands back the entry class's comment form factory; the other modes return
      // null.
      return Comment.this.mode == Mode.WINDOW
             ? entryClass.getCommentFormFactory()
             : null;
    }

    @Override
    protected void modifyNormalGwtActionProperties( GetPutProperty gwtActionProps ) {
      // Runs the reply-target hook first, then sets "onsave" to "rv" only when the view has a main
      // entry.
      modifyNormalGwtActionPropertiesForReplyTarget( gwtActionProps );
      final Entry forward = context.getTractionView().getMainEntry();
      if ( forward != null ) {
        SimpleProperties.saveString( gwtActionProps,
                                     "onsave",
                                     "rv" );
      }
    }

    protected void modifyNormalGwtActionPropertiesForReplyTarget( GetPutProperty gwtActionProps ) {
      // Assumes getEntry returns a non-null entry, since it is dereferenced without a check; that
      // entry's fqid goes into "comment_fqid".
      SimpleProperties.saveLong( gwtActionProps,
                                 "comment_fqid",
                                 getEntry().getTractionId().getFqid() );
    }

    /**
     * Determines whether the page the user came from was the result
     * of a content search.
     *
     * @return True if the page you want to go back to came from a content
     *         search, false otherwise
     */
    protected final boolean wasContentSearch() {
      // True only when a search is active on the default journal request and that search is full
      // text; getTIPNewUrl passes the result on as the "wasContentSearch" URL parameter.
      final CJournalRequest jrequest = context.getDefaultJournalRequest();
      if ( !jrequest.getSearchActive() ) {
        return false;
      }
      final SearchExpression search = jrequest.getSearch();
      if ( ( search != null )
           && ( search.isFulltext() ) ) {
        return true;
      }
      else {
        return false;
      }
    }

    /**
     * The entry class's own comment link text wins over everything else. Without it, the action
     * configuration's "tooldisplayname" is used, and the given core resource is the last fallback.
     * All four display names therefore share the same two overrides.
     */
    private final String getLinkText( String fallbackCoreResourceName ) {
      final EntryClass entryClass = getEntryClass();
      final String commentLinkText = entryClass.getCommentLinkText();
      if ( commentLinkText != null ) {
        return commentLinkText;
      }
      else {
        return SimpleProperties.loadString( getAction().getConfiguration(),
                                            "tooldisplayname",
                                            i18n.core( fallbackCoreResourceName ) );
      }
    }

  }

}
