/*
 * Exposes one user's preferences by reading them from a UserDataInterpreter, combined with the
 * request Context_ for whatever depends on the viewer, the skin or the user agent. Instances come
 * only from the static factories: forDefaults wraps the server's default interpreter,
 * forRequestingUser uses the context's own interpreter, and forUser hands back the context's
 * personal preferences when the user is the requester. The email methods first check the viewer's
 * permissions on the wrapped user. getSearchEngine falls back to a defaults instance when the
 * preferred engine is missing or unavailable.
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
import com.bralatix.sdk.view.Section;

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

/**
 * Access a set of user preferences
 */
public final class UserPreferences_
	extends AbstractNamedAtomDataGetProperty<UserDataInterpreter>
	implements UserPreferences
{
	public static final UserPreferences_ forDefaults(Context_ ctx) {
		return new UserPreferences_(ctx, MasterPropStore.getDefaultUserDataInterpreter());
	}
	public static final UserPreferences_ forUserDataInterpreter(Context_ ctx, UserDataInterpreter userData) {
		return new UserPreferences_(ctx, userData);
	}
	public static final UserPreferences_ forRequestingUser(Context_ ctx){
		Objects.requireNonNull(ctx, "Context");
		return forUserDataInterpreter(ctx, ctx.userDataInterpreter());
	}
	public static final UserPreferences_ forUser(Context_ ctx, User_ user){
		Objects.requireNonNull(ctx, "Context");
		Objects.requireNonNull(user, "User");
		
		// For the requesting user, the context's own personalPreferences instance is reused rather
		// than built again; any other user gets a new wrapper around that user's interpreter.
		if( user.isRequestingUser(ctx) ){
			return ctx.personalPreferences();
		}
		else{
			return forUserDataInterpreter(ctx, user.getUserDataInterpreter());
		}
	}

	/**
	 * Request context used for cookie properties, skin, user agent and permission checks; only
	 * forRequestingUser and forUser reject a null context.
	 */
	private final Context_ ctx;

	private UserPreferences_(
			Context_ ctx,
			UserDataInterpreter userData
	){
		super(userData);
		
		this.ctx = ctx;
	}

	public final boolean showItemIds(){ 
		return dataInterpreter.getShowIds();
	}

	public final boolean showItemNumbers(){
		return dataInterpreter.getShowNums();
	}

	public final boolean hideSystemArticles(){
		return dataInterpreter.getHideSynthetics();
	}

	/**
	 * Properties are taken from the interpreter's cookie properties for this context, so they can
	 * differ per request; getDefaultChunkSize and richTextPreferred both read from here.
	 */
	public final GetProperty getProperties(){
		return dataInterpreter.getCookieProperties(ctx).getProperties();
	}

	public final String getStartPage(){
		String rsExpr = dataInterpreter.getStartPage();

		// A null, empty or whitespace-only start page falls back to "frontpage".
		if( StringUtils.isBlank(rsExpr) ){
			return "frontpage";
		}

		return rsExpr;
	}

	public final TimeZone getTimeZone(){
		return dataInterpreter.getTimeZone();
	}

	public final EnableFeatureMode getRichTextEditPreference(){
		return dataInterpreter.getRichTextEditPreference();
	}

	public final List<? extends Section> getDigestSections(CJournalRequest jreq){
		return dataInterpreter.getDigestSections(jreq);
	}

	public final SnippetSize getSnippetSize(){
		// The user's default snippet size is passed through the current skin, which decides the
		// size actually returned.
		return ctx.getViewAssembly().getSkin().getSnippetSize(
			dataInterpreter.getDefaultSnippetSize()
		);
	}

	public final boolean getShowAddForSections(){
		return dataInterpreter.getShowAddForSections();
	}

	public final String getDefaultSlice(){
		return dataInterpreter.getDefaultSlice();
	}

	public final TranscludeOption getTranscludePreference(){
		return dataInterpreter.getTranscludeOption();
	}

	public final boolean isTipEnabled(){
		// Depends only on the current client settings having a protocol, not on anything stored
		// for this user.
		return ClientSettings.getCurrent().getProtocol() != null;
	}

	public final List<? extends Section> getProfileSections(){
		return dataInterpreter.getProfileSections(ctx);
	}

	public final ProfilePicture getProfilePicture(ProfilePicture.DisplayType size)
		throws AuthenticationException, IOException
	{
		// The permission check runs before the picture is loaded, so if it throws, no picture is
		// read.
		ProfileServlet.checkProfilePicturePermissionX(
			ctx, dataInterpreter.getUser(), size
		);

		return dataInterpreter.getProfilePicture(size);
	}

	public final NewContentEntry.ContentFormat getDefaultContentFormat(){
		// HTML only when richtext_edit is not "never" and the user agent supports rich text
		// editing; for example "supported" on an agent without rich text editing gives TEXT.
		if(
			richTextPreferred() && 
			ctx.getUserAgent().supportsRichTextEditing()
		)
		{
			return NewContentEntry.ContentFormat.HTML;
		}
		else{
			return NewContentEntry.ContentFormat.TEXT;
		}
	}

	public final NotificationProfile getNotificationProfile(String commaDelimSchedule){
		return dataInterpreter.getNotificationProfile(ctx, commaDelimSchedule);
	}

	public final List<? extends NotificationProfile> getNotificationProfiles(){
		return dataInterpreter.getNotificationProfiles(ctx);
	}

	public final SearchEngine<?,?> getSearchEngine(){
		String preferredSearchEngine = dataInterpreter.getPreferredSearchEngineName();
		SearchEngine<?,?> se = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(preferredSearchEngine);
		// The preferred engine is used only if the factory knows the name and the engine reports
		// itself available.
		if(se != null && se.isAvailable()){
			return se;
		}

		// The defaults instance returns null instead of recursing, so the fallback ends after one
		// step: a user's own engine, then the defaults' engine, then null.
		if( dataInterpreter.isForDefaults() ){
			return null;
		}

		// A new defaults wrapper is built on each call that reaches this point.
		return forDefaults(ctx).getSearchEngine();
	}

	public final ContentSearchSuggester getContentSearchSuggester(){
		// Read from the properties with defaults; a missing key gives "none".
		final String suggHint = SimpleProperties.loadString(
			dataInterpreter.getPropertiesWithDefaults(),
			"content_search_suggester",
			"none"
		);

		switch( suggHint ){
			case "none":
			// An empty value is treated the same as "none".
			case "":
				return ContentSearchSuggester.EMPTY;
			case "preferred_extsearch_engine":
			{
				// Goes through getSearchEngine, so the suggester follows the same fallback to the
				// default engine and gives EMPTY when that yields null.
				SearchEngine<?,?> se = getSearchEngine();
				if(se != null){
					return se.getSearchConnector();
				}
				else{
					return ContentSearchSuggester.EMPTY;
				}
			}
			case "default_static":
				return ConfigurationManager.getSearchFactory().getDefaultStaticSuggester();
			default:
			{
				// Any other value is taken as the name of a static suggester; an unknown name
				// gives EMPTY rather than null.
				ContentSearchSuggester se = ConfigurationManager.getSearchFactory().getStaticSuggester(suggHint);
				if(se != null){
					return se;
				}
				else{
					return ContentSearchSuggester.EMPTY;
				}
			}
		}
	}

	public final String getPreferredEmail(){
		// Each email method hides its data when the viewer cannot see profile details: null here,
		// an empty list and false in the next two.
		if( !userPermissions().canSeeProfileDetails() ){
			return null;
		}

		return dataInterpreter.getPreferredEmail();
	}

	public final List<String> getEmailAddresses(){
		if( !userPermissions().canSeeProfileDetails() ){
			return Collections.emptyList();
		}

		// The preferred address comes first in the returned list.
		return dataInterpreter.getEmailAddresses().getAllWithPreferredFirst();
	}

	public final boolean hasEmailAddress(String email){
		if( !userPermissions().canSeeProfileDetails() ){
			return false;
		}

		return dataInterpreter.getEmailAddresses().has(email);
	}

	public final int getDefaultChunkSize(){
		// Read from the per-request cookie properties under "default_chunksize".
		return SimpleProperties.loadInt(getProperties(), "default_chunksize");
	}

	private final UserPermissions userPermissions(){
		// Permissions of the wrapped user as evaluated in this context; these decide what the
		// email methods reveal.
		return dataInterpreter.getUser().getPermissions(ctx);
	}

	private final boolean richTextPreferred(){
		// richtext_edit defaults to "supported"; only the exact value "never" turns the preference
		// off, and any other value counts as preferring rich text.
		final String beh = SimpleProperties.loadString(getProperties(), "richtext_edit", "supported");

		if( "never".equals(beh) ){
			return false;
		}

		return true;
	}
}
