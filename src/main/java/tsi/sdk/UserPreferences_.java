/*
 * Adapts one user's stored settings, held by a UserDataInterpreter, to the UserPreferences
 * interface. Each instance pairs those settings with a request Context_ for the answers that
 * depend on the current view, client or viewer. Most getters pass straight through to the
 * interpreter. Others add defaults (start page, suggester name, rich-text setting), read the
 * cookie-backed properties through getProperties, consult the active skin or user agent, or gate
 * profile data on the permissions obtained for the user. Instances are built only through the
 * static factories, which choose between the journal defaults, an arbitrary user and the
 * requesting user.
 */
package tsi.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;
import com.bralatix.sdk.token.TranscludeOption;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.view.ProfilePicture;
import com.bralatix.sdk.view.SectionList;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.AbstractNamedAtomDataGetProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import tsi.ProfileServlet;
import tsi.config.ConfigurationManager;
import tsi.http.ClientSettings;
import tsi.sdk.props.MasterPropStore;

//---------------------------------------------------------------------------

/**
 * {@link UserPreferences} backed by a {@link UserDataInterpreter}.
 */
public final class UserPreferences_ extends AbstractNamedAtomDataGetProperty<UserDataInterpreter> implements UserPreferences
{
   //========================================================================

   /** Create {@link UserPreferences} from the journal's default user data. */
   public static final UserPreferences_ forDefaults(Context_ ctx)
   {
      // Preferences over the shared default user data; getSearchEngine falls back to this when a
      // user's preferred engine is unusable.
      return new UserPreferences_(ctx,MasterPropStore.getDefaultUserDataInterpreter());
   }

   /** Create {@link UserPreferences} for arbitrary user data. */
   public static final UserPreferences_ forUserDataInterpreter(Context_ ctx, UserDataInterpreter user)
   {
      // Neither argument is checked here; the context is stored as given and used later only by
      // the getters that need it.
      return new UserPreferences_(ctx,user);
   }

   /**
    * Uses the interpreter the context holds for the user making the request; a null context fails
    * at once with a message naming it.
    */
   public static final UserPreferences_ forRequestingUser(Context_ ctx)
   {
      Objects.requireNonNull(ctx,"Context");
      return UserPreferences_.forUserDataInterpreter(ctx,ctx.userDataInterpreter());
   }

   /** Reuses the context's own preferences when the user is the requesting user. */
   public static final UserPreferences_ forUser(Context_ ctx, User_ user)
   {
      Objects.requireNonNull(ctx,"Context");
      Objects.requireNonNull(user,"User");

      // Returning ctx.personalPreferences() for the requester avoids a second wrapper around the
      // same user's data; any other user gets a fresh instance over their own interpreter.
      return user.isRequestingUser(ctx) ? ctx.personalPreferences() : UserPreferences_.forUserDataInterpreter(ctx,user.getUserDataInterpreter());
   }

   //------------------------------------------------------------------------

   private final Context_ ctx;

   /**
    * Private so that construction goes through the factories; dataInterpreter is held by the
    * superclass and read by the getters here.
    */
   private UserPreferences_(Context_ ctx, UserDataInterpreter dataInterpreter)
   {
      super(dataInterpreter);
      this.ctx = ctx;
   }

   //========================================================================

   @Override
   public final boolean showItemIds()
   {
      return dataInterpreter.getShowIds();
   }

   @Override
   public final boolean showItemNumbers()
   {
      return dataInterpreter.getShowNums();
   }

   @Override
   public final boolean hideSystemArticles()
   {
      return dataInterpreter.getHideSynthetics();
   }

   //------------------------------------------------------------------------

   @Override
   public final GetProperty getProperties()
   {
      // Rebuilt from the interpreter's cookie properties on each call, so getDefaultChunkSize and
      // richTextPreferred see the current context's values rather than a stored copy.
      return dataInterpreter.getCookieProperties(ctx).getProperties();
   }

   //------------------------------------------------------------------------

   @Override
   public final String getStartPage()
   {
      final String pageSpec = dataInterpreter.getStartPage();
      // isBlank covers null, empty and whitespace-only values, so a stored start page of "  "
      // becomes "frontpage".
      return StringUtils.isBlank(pageSpec) ? "frontpage" : pageSpec;
   }

   @Override
   public final TimeZone getTimeZone()
   {
      return dataInterpreter.getTimeZone();
   }

   @Override
   public final EnableFeatureMode getRichTextEditPreference()
   {
      return dataInterpreter.getRichTextEditPreference();
   }

   //------------------------------------------------------------------------

   @Override
   public final SectionList getDigestSections(CJournalRequest jreq)
   {
      return dataInterpreter.getDigestSections(jreq);
   }

   @Override
   public final SnippetSize getSnippetSize()
   {
      // The active skin decides the snippet size, starting from the user's default.
      return ctx.getViewAssembly().getSkin().getSnippetSize(dataInterpreter.getDefaultSnippetSize());
   }

   @Override
   public final boolean getShowAddForSections()
   {
      return dataInterpreter.getShowAddForSections();
   }

   @Override
   public final String getDefaultSlice()
   {
      return dataInterpreter.getDefaultSlice();
   }

   @Override
   public final TranscludeOption getTranscludePreference()
   {
      return dataInterpreter.getTranscludeOption();
   }

   @Override
   public final boolean isTipEnabled()
   {
      // Depends only on the current client settings, not on this user's data: any non-null
      // protocol enables tips.
      return ClientSettings.getCurrent().getProtocol() != null;
   }

   //--------------------------------------------------------------------

   @Override
   public final SectionList getProfileSections()
   {
      return dataInterpreter.getProfileSections(ctx);
   }

   @Override
   public final ProfilePicture getProfilePicture(ProfilePicture.DisplayType displayType) throws AuthenticationException, IOException
   {
      // Checks that the requesting user may see this user's profile picture.
      ProfileServlet.checkProfilePicturePermissionX(ctx, dataInterpreter.getUser(), displayType);
      return dataInterpreter.getProfilePicture(displayType);
   }

   @Override
   public final NewContentEntry.ContentFormat getDefaultContentFormat()
   {
      // Both conditions must hold: a user who allows rich text on a browser that cannot edit it,
      // or a rich-text browser with the setting "never", gets TEXT.
      return (richTextPreferred() && ctx.getUserAgent().supportsRichTextEditing())
             ? NewContentEntry.ContentFormat.HTML
             : NewContentEntry.ContentFormat.TEXT;
   }

   @Override
   public final NotificationProfile getNotificationProfile(String uiActionVerb)
   {
      return dataInterpreter.getNotificationProfile(ctx, uiActionVerb);
   }

   @Override
   public final List<? extends NotificationProfile> getNotificationProfiles()
   {
      return dataInterpreter.getNotificationProfiles(ctx);
   }

   @Override
   public final SearchEngine getSearchEngine()
   {
      SearchEngine found_engine = null;

      SearchEngine preferred_engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(
            dataInterpreter.getPreferredSearchEngineName());
      // An engine that exists but reports itself unavailable is treated like an unknown name.
      if(preferred_engine != null && preferred_engine.isAvailable())
      {
         found_engine = preferred_engine;
      }
      else if(!dataInterpreter.isForDefaults())
      {
         // Retries with the default preferences; the isForDefaults check stops the recursion once
         // the defaults themselves have no usable engine, so the result may still be null.
         found_engine = forDefaults(ctx).getSearchEngine();
      }
      return found_engine;
   }

   /**
    * Identify and choose an engine for Content Search Suggestions based on this user's preferences.
    */
   @Override
   public final ContentSearchSuggester getContentSearchSuggester()
   {
      // Read from the properties with defaults rather than the cookie properties; a missing value
      // becomes "none".
      final String suggester_name = SimpleProperties.loadString(
            dataInterpreter.getPropertiesWithDefaults(),
            "content_search_suggester",
            "none");
      switch(suggester_name)
      {
      case "preferred_extsearch_engine":
         SearchEngine search_engine = getSearchEngine();
         // Uses the connector of the engine chosen by getSearchEngine, including its fallback to
         // the defaults; with no engine the empty suggester is returned.
         return search_engine != null ? search_engine.getSearchConnector() : ContentSearchSuggester.EMPTY;
      case "default_static":
         return ConfigurationManager.getSearchFactory().getDefaultStaticSuggester();
      case "none":
      // An explicitly empty setting is treated the same as "none".
      case "":
         return ContentSearchSuggester.EMPTY;
      default:
         // Any other value is taken as the name of a static suggester; an unknown name yields the
         // empty suggester instead of null.
         ContentSearchSuggester static_suggester = ConfigurationManager.getSearchFactory().getStaticSuggester(suggester_name);
         return static_suggester != null ? static_suggester : ContentSearchSuggester.EMPTY;
      }
   }

   //--------------------------------------------------------------------

   @Override
   public final String getPreferredEmail()
   {
      // Each email method is gated by the same canSeeProfileDetails check, giving null, an empty
      // list or false when details are hidden.
      return userPermissions().canSeeProfileDetails() ? dataInterpreter.getPreferredEmail() : null;
   }

   @Override
   public final List<String> getEmailAddresses()
   {
      // The preferred address comes first in the returned list.
      return userPermissions().canSeeProfileDetails() ? dataInterpreter.getEmailAddresses().getAllWithPreferredFirst() : Collections.emptyList();
   }

   @Override
   public final boolean hasEmailAddress(String emailAddress)
   {
      return userPermissions().canSeeProfileDetails() && dataInterpreter.getEmailAddresses().has(emailAddress);
   }

   //--------------------------------------------------------------------

   @Override
   public final int getDefaultChunkSize()
   {
      // Reads default_chunksize from the per-request cookie properties; what an absent or
      // non-numeric value yields is left to SimpleProperties.loadInt.
      return SimpleProperties.loadInt(getProperties(),"default_chunksize");
   }

   @Override
   public final boolean isInternetAvailable()
   {
      return dataInterpreter.canAssumeInternetConnection();
   }

   //========================================================================
   //========================================================================

   private final UserPermissions userPermissions()
   {
      // Permissions for the user these preferences belong to, computed in the current context on
      // every call.
      return dataInterpreter.getUser().getPermissions(ctx);
   }

   private final boolean richTextPreferred()
   {
      // Only the exact value "never" disables rich text; a missing setting defaults to
      // "supported", and any other value counts as preferred.
      return !"never".equals(SimpleProperties.loadString(getProperties(),"richtext_edit","supported"));
   }
}
