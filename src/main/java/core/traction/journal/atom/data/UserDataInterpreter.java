/*
 * Reads one user's stored record and preferences and turns them into typed answers: display name,
 * email addresses, search matches, digest and skin settings, notification profiles, profile
 * picture, and password-reset or one-time-login requests. Each getter reads either the user's own
 * properties (getPropertiesNoDefaults) or those properties layered over user defaults
 * (getPropertiesWithDefaults), and that choice decides whether a default can supply the value.
 * Cookie properties come in three variants, and each variant applies its own write rule in
 * getPropStore. The user atom and the email address collection are looked up lazily and cached per
 * instance. Password and one-time-login methods check permission first, then build the message,
 * then hand both to the master property store.
 */
package core.traction.journal.atom.data;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.InvalidPasswordResetRequestException;
import com.bralatix.sdk.admin.OneTimePasswordLoginRequest;
import com.bralatix.sdk.admin.PasswordResetOperation;
import com.bralatix.sdk.admin.PasswordResetRequest;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.token.TranscludeOption;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;
import com.bralatix.sdk.view.SectionList;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.digest.UserDigestInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.PasswordField;
import core.traction.sdk.FollowRelationship_;
import core.traction.sdk.UserContext;
import core.traction.sdk.UserCustomLabelActionSet_;
import core.traction.sdk.security.OneTimePasswordLoginPermission;
import core.traction.sdk.security.PasswordChangePermission;
import core.traction.sdk.util.CommentReferenceTypes;
import core.traction.sdk.util.EmailAddressCollection;
import core.traction.sdk.util.InvitationUtil;
import core.traction.sdk.util.OTPUtil;
import core.traction.sdk.util.OneTimeLoginMessage;
import core.traction.sdk.util.PasswordResetUtil.PasswordResetMessage;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.sdk.view.SimpleUserProfilePicture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CollectionPortletConfig;
import tsi.admin.CookieProperties;
import tsi.admin.ServerAdmin;
import tsi.admin.StoredInvitation;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.DigestProperty;
import tsi.sdk.props.GenericNotificationProfile;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.ProfilePictureProperty;
import tsi.sdk.props.UserPropChanges;

/**
 * Instances come only from the static factories, since the constructor is private; the key type is
 * the user's Integer id.
 */
public final class UserDataInterpreter extends NamedAtomDataInterpreter<Integer, UserData> {
	
	public static final UserDataInterpreter getInstance(UserData data) {
		return getInstance(data, null);
	}
	
	/**
	 * A non-null userWithInfo seeds the cached user atom so that getUser needs no lookup; with
	 * null, the first getUser call fetches it.
	 */
	public static final UserDataInterpreter getInstance(UserData data, User_ userWithInfo) {
		return new UserDataInterpreter(data, MasterPropStore.getUserStoreReadOnly(data), userWithInfo);
	}
	
	public static final UserDataInterpreter getInstanceForUserDefaults() {
		// The defaults instance reads the properties of UserData.DEFAULT_USER_DATA directly,
		// rather than a read-only store from MasterPropStore.
		return new UserDataInterpreter(UserData.DEFAULT_USER_DATA, UserData.DEFAULT_USER_DATA.getProperties(), null);
	}
	
	/**
	 * Parses a stored list of id strings into integers, keeping first-seen order and dropping
	 * duplicates through the LinkedHashSet; for example "12", "x", "12" becomes {12} if "x" fails
	 * conversion.
	 */
	private static final Set<Integer> loadProjectIds(GetProperty get, String keyName) {
		Set<Integer> ret = new LinkedHashSet<>();
		Set<String> idStrings = new LinkedHashSet<>();
		SimpleProperties.loadList(get, keyName, idStrings, 1);
		for (String str : idStrings) {
			// -1 is the conversion fallback, so any entry that converts to -1, whether it failed
			// to parse or was literally "-1", is skipped.
			int id = NativeTypeConversion.string2int(str, -1);
			if (id != -1) {
				ret.add(id);
			}
		}
		return ret;
	}

	/// Cookie properties of the user themselves; only that user may write them.
	private final class ActualCookieProperties extends CookieProperties {
		/**
		 * The per-request cookie store from MasterPropStore.getCookieStoreReadWrite; readers get
		 * only a read-only view of it.
		 */
		private final PropStore cookiePropStore;
		
		private ActualCookieProperties(PropStore cookiePropStore) {
			this.cookiePropStore = cookiePropStore;
		}
		
		@Override
		public final GetProperty getProperties() {
			return cookiePropStore.toReadOnly();
		}
		
		@Override
		public final PropStore getPropStore(UserContext adminUserContext) throws AuthenticationException {
			Objects.requireNonNull(adminUserContext, "UserContext");
			// Write access is granted only when the context's user id equals this record's id; any
			// other user, including an admin, gets an access-denied exception.
			if (adminUserContext.getUser().getId() == data.getId().intValue()) {
				return cookiePropStore;
			} else {
				throw SecurityExceptionUtil.accessDeniedException(adminUserContext.getUser());
			}
		}
	}
	
	/// Default cookie properties; writing them requires a server admin.
	private final class DefaultCookieProperties extends CookieProperties {
		@Override
		public final GetProperty getProperties() {
			return getPropertiesWithDefaults();
		}

		@Override
		public final PropStore getPropStore(UserContext adminUserContext) throws AuthenticationException {
			Objects.requireNonNull(adminUserContext, "UserContext");
			// The server-admin check runs before the shared default cookie store is returned, so a
			// non-admin gets an exception and never receives the store.
			adminUserContext.getSecurityManager().checkServerAdminX();
			return MasterPropStore.DEFAULT_COOKIE_PROPERTIES.getPropStore(adminUserContext);
		}
	}
	
	/// This class doesn't check that the adminUserContext is the right user
	private final class UserCookieProperties extends CookieProperties {
		public UserCookieProperties() {}
		
		@Override
		public final GetProperty getProperties() {
			return getPropertiesWithDefaults();
		}
		
		@Override
		public final PropStore getPropStore(UserContext adminUserContext) {
			// Write access here is whatever getPropStoreForReadWrite grants for the given context.
			return getPropStoreForReadWrite(adminUserContext);
		}
	}
	
	/// cached user atom
	private User_ user;
	
	/// user emails cached
	private EmailAddressCollection emailAddresses;
	
	/**
	 * readOnlyWithDefaults goes to the superclass; the getter results below are derived from it
	 * and from getPropertiesNoDefaults.
	 */
	private UserDataInterpreter(UserData data, GetProperty readOnlyWithDefaults, User_ userWithInfo) {
		super(data, readOnlyWithDefaults);
		this.user = userWithInfo;
	}
	
	@Override
	public final PropStore getPropStoreForReadWrite(UserContext adminUserContext) {
		// The defaults instance writes to the journal-wide user-defaults store, and every real
		// user writes to that user's own store.
		if (isForDefaults()) {
			return MasterPropStore.getUserDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(), adminUserContext);
		} else {
			return MasterPropStore.getUserStoreReadWrite(data, adminUserContext);
		}
	}
	
	/// Whether these are the default preferences for users.
	public final boolean isForDefaults() {
		// Only a data id of exactly -200 selects defaults mode.
		if (data.getId().intValue() == -200) {
			return true;
		}
		return false;
	}
	
	public final User_ getUser() {
		// The first lookup is kept in the field and returned by every later call on this instance.
		if (user == null) {
			user = Engine.atoms.getUser(data.getId().intValue());
		}
		return user;
	}
	
	public final UserSettingsChange getUserSettingChanges(Context_ ctx) {
		return MasterPropStore.getUserSettingChanges(ctx, data);
	}
	
	public final UserPropChanges getUserPropChanges(UserContext adminUserContext) {
		return UserPropChanges.createReadWrite(data, adminUserContext);
	}
	
	public final StoredInvitation getInvitation() {
		return InvitationUtil.getStoredInvitation(this);
	}
	
	public final boolean invitationWelcomeCompleted() {
		// Reads only the user's own properties, so a value in the user defaults cannot mark the
		// welcome as completed.
		return InvitationUtil.invitationWelcomeCompleted(getPropertiesNoDefaults());
	}
	
	public final CookieProperties getCookieDefaults() {
		// Builds a new wrapper on each call; it reads with defaults and writes through
		// getPropStoreForReadWrite.
		return new UserCookieProperties();
	}
	
	public final boolean matchesTextQuery(UserDataQuery query) {
		UserQuery sdkQuery = query.getUserQuery();
		
		// A query with no real text matches every user.
		if (!sdkQuery.hasRealText()) {
			// just nicety should really never call
			return true;
		}
		
		// Address-book access decides whether email and organization fields take part in matching.
		return matchesTextQuery(sdkQuery.getText(), sdkQuery.getAltText(), sdkQuery.getMatchFields(), sdkQuery.getMatchType(), query.canAccessAddressBook());
	}
	
	public final boolean matchesTextQuery(String queryText, String queryTextAltSplit, Set<UserQueryMatchField> matchFields, TextSearchMatchType matchType, boolean canAccessEmailAddresses) {
		// Both texts blank means every user matches, as in the overload above.
		if (StringUtils.isBlank(queryText) && StringUtils.isBlank(queryTextAltSplit)) {
			// just nicety should really never call
			return true;
		}
		
		// Fields are tested in a fixed order, and the first match returns true; later fields are
		// then never evaluated.
		if (matchFields.contains(UserQueryMatchField.USER_NAME)) {
			if (matchType.matchesEither(data.getName(), queryText, queryTextAltSplit)) {
				return true;
			}
		}
		
		if (matchFields.contains(UserQueryMatchField.DISPLAY_NAME)) {
			if (matchType.matchesEither(getLongname(), queryText, queryTextAltSplit)) {
				return true;
			}
		}
		
		if (canAccessEmailAddresses) {
			// ensures we don't leak addresses that might be revealed in some other way
			if (matchFields.contains(UserQueryMatchField.EMAIL_ADDRESS_ANY)) {
				if (getEmailAddresses().matches(matchType, queryText, queryTextAltSplit)) {
					return true;
				}
			} else if (matchFields.contains(UserQueryMatchField.EMAIL_ADDRESS_PREFERRED)) {
				if (matchType.matchesEither(getPreferredEmail(), queryText, queryTextAltSplit)) {
					return true;
				}
			}
		}
		
		if (matchFields.contains(UserQueryMatchField.PRINCIPAL_ENCODING)) {
			// The principal encoding, organization and description checks use only queryText; the
			// alternate split text takes no part in them.
			if (matchType.matches(getUser().getPrincipalImpl().getEncoding(), queryText)) {
				return true;
			}
		}
		
		if (canAccessEmailAddresses && matchFields.contains(UserQueryMatchField.ORGANIZATION_NAME)) {
			// ensures we don't leak orgs any other way
			if (matchType.matches(getPropertiesNoDefaults().getProperty("profile_org_name"), queryText)) {
				return true;
			}
		}
		
		if (matchFields.contains(UserQueryMatchField.DESCRIPTION)) {
			if (matchType.matches(getDescription(), queryText)) {
				return true;
			}
		}
		
		// No requested field matched.
		return false;
	}
	
	public final CookieProperties getCookieProperties(Context_ ctx) {
		// Only the user who is making the request gets the writable cookie-backed variant; every
		// other caller gets the defaults variant.
		if (isRequestingUser(ctx)) {
			return getActualCookieProperties(ctx.req, ctx.res);
		} else {
			return getDefaultCookieProperties();
		}
	}
	
	public final boolean isRequestingUser(Context_ ctx) {
		// A null context is never the requesting user.
		if (ctx != null && ctx.getUser().getId() == data.getId().intValue()) {
			return true;
		}
		return false;
	}
	
	/// actual cookie properties
	public final CookieProperties getActualCookieProperties(TsiServletRequest req, TsiServletResponse res) {
		// A new wrapper is built per call around the cookie store for this request and response.
		return new ActualCookieProperties(MasterPropStore.getCookieStoreReadWrite(req, res, data));
	}
	
	public final CookieProperties getDefaultCookieProperties() {
		return new DefaultCookieProperties();
	}

	/// Create a principal for this user, using the encoded information if available.
	/// When the encoded information is not present, default to using the tractionUser encoding
	public final Principal createPrincipal() {
		// A blank or absent stored encoding falls back to a principal built from the numeric user
		// id.
		String encoding = data.getPrincipalEncoding();
		if (StringUtils.isBlank(encoding)) {
			return Principal_.tractionUser(data.getId().intValue());
		} else {
			return Principal_.create(encoding);
		}
	}
	
	/// get the display name configured by the displayname from the user data, if possible
	/// otherwise use the principal impl
	public final String getLongname() {
		final String longname = data.getDisplayName();
		// A blank display name falls through to the principal's full name.
		if (StringUtils.isBlank(longname)) {
			return getPrincipalForInfo().getFullName();
		} else {
			return longname;
		}
	}
	
	public final boolean passwordChangeRequiredAtNextInteractiveLogin() {
		// The stored flag is ignored for external accounts, so they never get a forced change.
		if (passwordChangeRequiredAtNextInteractiveLoginSet() && !getUser().isExternalAccount()) {
			return true;
		}
		return false;
	}
	
	private final boolean passwordChangeRequiredAtNextInteractiveLoginSet() {
		// Reads the user's own properties only, with false when the flag is absent.
		return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "changepw", false);
	}
	
	public final boolean passwordChangeDisabled() {
		if (passwordChangeDisabledSet() && !getUser().isExternalAccount()) {
			return true;
		}
		return false;
	}
	
	public final boolean passwordChangeDisabledSet() {
		// Raw flag from the user's own properties; unlike passwordChangeDisabled, it does not
		// exclude external accounts.
		return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "staticpw", false);
	}
	
	public final String getDescription() {
		return SimpleProperties.loadString(getPropertiesNoDefaults(), "desc");
	}
	
	/// Cached collection of this user's email addresses
	public final EmailAddressCollection getEmailAddresses() {
		// Built once from this interpreter and the principal, then reused by the email matching
		// and preferred-address calls.
		if (emailAddresses == null) {
			emailAddresses = EmailAddressCollection.getInstance(this, getPrincipalForInfo());
		}
		return emailAddresses;
	}
	
	public final String getPreferredEmail() {
		return getEmailAddresses().getPreferred();
	}

	public final UserCustomLabelActionSet_ getCustomLabelActionSet() {
		// A fresh action set is loaded from the customlabelactionset namespace, with defaults, on
		// each call.
		UserCustomLabelActionSet_ ret = new UserCustomLabelActionSet_();
		ret.loadInstance(getPropertiesWithDefaults().getNamespace("customlabelactionset"));
		return ret;
	}
	
	public final List<UserDigestInfo> getAllDigestInfos() {
		User_ u = getUser();
		// Invalid users and built-in accounts get an empty list without any property read.
		if (u.isValid() && !u.isBuiltInAccount()) {
			List<UserDigestInfo> ret = getXmlTagPropertyList2ComplexPropertyList("digestinfos", UserDigestInfo.class);
			for (UserDigestInfo userDigestInfo : ret) {
				// Each deserialized info is linked back to this user's atom before it is returned.
				userDigestInfo.setUser(u);
			}
			return ret;
		} else {
			return new ArrayList<>(0);
		}
	}
	
	public final Date getLastDigest() {
		// 7*24*60*60*1000 = 604,800,000 ms, which is below the int maximum of 2,147,483,647, so
		// the int arithmetic cannot overflow.
		final long oneWeekMs = 7 * 24 * 60 * 60 * 1000;
		final long weekAgo = System.currentTimeMillis() - oneWeekMs;
		// A missing lastdigest value loads as 0, which is always older than a week ago and is
		// therefore raised to weekAgo.
		long dval = SimpleProperties.loadLong(getPropertiesNoDefaults(), "lastdigest", 0L);
		// For example, a digest stored 10 days ago is reported as exactly 7 days ago, while one
		// from 2 days ago is kept unchanged.
		if (dval < weekAgo) {
			// cap at a week ago
			dval = weekAgo;
		}
		return new Date(dval);
	}
	
	public final boolean getServerDigestsOn() {
		// Read from the user's own properties, so a default cannot turn server digests off; if no
		// value is stored, digests are on.
		return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "serverdigestson", true);
	}
	
	public final EmailMessageFormat getServerDigestMessageFormat() {
		// The stored classic type code is converted by EmailMessageFormat; 0 is used when
		// serverStyle_ is absent.
		return EmailMessageFormat.fromClassicTypeCode(SimpleProperties.loadInt(getPropertiesWithDefaults(),
										"serverStyle_",
										0));
	}
	
	/** \p return the stored email template configuration, or one that ignores templates if none is valid */
	@Deprecated
	public final CollectionPortletConfig getEmailTemplates() {
		CollectionPortletConfig loadedTemplates = new CollectionPortletConfig();
		loadedTemplates.loadInstance(getPropertiesNoDefaults().getNamespace("emailtemplates"));
		// A stored configuration that does not validate is replaced by one built from the user's
		// name with the "ignore" setting.
		if (loadedTemplates.isValid()) {
			return loadedTemplates;
		} else {
			return new CollectionPortletConfig(
					getUser().getName(),
					"",
					"ignore",
					0);
		}
	}

	public final java.util.List<FollowRelationship_> getFollowing() {
		final String followPropStr = SimpleProperties.loadString(getPropertiesNoDefaults(), "following_users", null);
		// No stored following_users value yields a new empty mutable list rather than a
		// deserialization attempt.
		if (followPropStr == null) {
			return new ArrayList<FollowRelationship_>();
		} else {
			return ComplexPropertyList.getListFromSerialization(followPropStr, FollowRelationship_.class);
		}
	}
	
	public final String getStartPage() {
		// A missing start page returns null, so callers must choose their own page.
		return SimpleProperties.loadString(getPropertiesWithDefaults(), "startpage", null);
	}
	
	public final boolean getShowIds() {
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "showids", true);
	}
	
	public final boolean getShowNums() {
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "shownums", false);
	}
	
	public final TranscludeOption getTranscludeOption() {
		return loadTranscludeOption(getPropertiesWithDefaults(), "transtitle", TranscludeOption.WithTitle);
	}
	
	public final boolean getShowTractionId() {
		// Reads the same showids key as getShowIds; the two fallbacks (true there, false here)
		// apply only when the key is found nowhere, including the defaults.
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "showids", false);
	}
	
	public final boolean getHideSynthetics() {
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "hidesynth", true);
	}
	
	public final int getRenderingStyle() {
		// Constant, independent of any stored preference.
		return 1;
	}
	
	public final int getCommentSortOrder() {
		return SimpleProperties.loadInt(getPropertiesWithDefaults(), "commentsort", 1);
	}
	
	public final StandardSnippetSize getDefaultSnippetSize() {
		// Uses loadInt without an explicit fallback, so an absent value is whatever
		// SimpleProperties supplies and StandardSnippetSize maps.
		return StandardSnippetSize.fromConstant(SimpleProperties.loadInt(getPropertiesWithDefaults(), "snippet_size"));
		
	}
	
	/// whether the section add UI should be visible
	public final boolean getShowAddForSections() {
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "show_add_for_sections", true);
	}
	
	public final TimeZone getTimeZone() {
		String tzStr = SimpleProperties.loadString(getPropertiesWithDefaults(), "timezone", null);
		if (tzStr != null) {
			// Java returns a GMT zone for an unrecognized ID; only a missing key falls back to the
			// JVM default zone.
			return TimeZone.getTimeZone(tzStr);
		} else {
			return TimeZone.getDefault();
		}
	}
	
	public final EnableFeatureMode getRichTextEditPreference() {
		// The value is trimmed before the switch, so " never " still maps to NO.
		final String preferenceStr = SimpleProperties.loadTrimmedOrEmpty(getPropertiesWithDefaults(), "richtext_edit");
		switch (preferenceStr) {
			case("never"):
				return EnableFeatureMode.NO;
			case("always"):
				return EnableFeatureMode.YES;
			case("supported"):
				return EnableFeatureMode.AUTO;
			default:
				// Any other text is parsed as an EnableFeatureMode constant name, with AUTO as the
				// fallback.
				return ObjectsUtil.enumFromString(EnableFeatureMode.class, preferenceStr, EnableFeatureMode.AUTO);
		}
	}
	
	/// get the default chunk size
	public final int getDefaultChunkSize() {
		return SimpleProperties.loadInt(getPropertiesWithDefaults(), "default_chunksize", 25);
	}
	
	public final String getDefaultSlice() {
		// Unset users get the "all" slice.
		return SimpleProperties.loadString(getPropertiesWithDefaults(), "defaultslice", "all");
	}
	
	public final Set<Integer> getFavoriteProjectIds() {
		// Favorites come from the merged properties, so the user defaults can supply a favorites
		// list.
		return UserDataInterpreter.loadProjectIds(getPropertiesWithDefaults(), "favorite_projects");
	}
	
	/** \p return the base skin configuration for a (potential) digest */
	public final Configuration getBaseDigestSkinConfiguration() {
		// Unlike getDigest, this needs no context: it uses only the skin name from the digest
		// namespace and returns the factory's base configuration, or a default skin's
		// configuration when the name is unknown.
		final GetProperty store = getPropertiesWithDefaults();
		DigestProperty digestProp = new DigestProperty();
		digestProp.loadInstance(store.getNamespace("digest"));
		final String digestSkinName = digestProp.getSkinName();
		return ConfigurationManager.getDigestSkinFactory().getSkinConfigOrDefault(digestSkinName).getConfiguration();
	}
	
	/// Get the digest skin for this user.
	public final Skin getDigest(Context_ ctx) {
		// Preferences are resolved for the chosen skin name, so the cookie overrides in
		// getBaseDigestSkinProperties take part only for the interactive requesting user.
		final String digestSkinName = getDigestSkinName();
		return ConfigurationManager.getDigestSkinFactory().getSkinOrDefault(ctx, digestSkinName, Skin.SelectionSource.USER_PREFERENCE, getDigestSkinPreferences(ctx, digestSkinName));
	}
	
	// Get the name of the digest skin
	public final String getDigestSkinName() {
		DigestProperty digestProp = new DigestProperty();
		// Same lookup as in getBaseDigestSkinConfiguration: the digest namespace is loaded into a
		// DigestProperty and its skin name is returned.
		digestProp.loadInstance(getPropertiesWithDefaults().getNamespace("digest"));
		final String digestSkinName = digestProp.getSkinName();
		return digestSkinName;
	}
	
	/// get the digest skin preferences for the requested user, based on skin name
	public final GetProperty getDigestSkinPreferences(Context_ ctx, String digestSkinName) {
		// Narrows the base properties to the subtree for the named digest skin.
		return MasterPropStore.getDigestSubtreeReadOnly(getBaseDigestSkinProperties(ctx), digestSkinName);
	}
	
	/// get the skin preferences for the requested user, based on skin name
	public final GetProperty getSkinPreferences(Context_ ctx, String skinName) {
		return MasterPropStore.getSkinSubtreeReadOnly(getBaseSkinProperties(ctx), skinName);
	}
	
	/// base properties for digest skin preferences: the cookie props over the user preferences
	/// when the interactive requesting user is this user, otherwise the user preferences alone
	private final GetProperty getBaseDigestSkinProperties(Context_ ctx) {
		// Cookie values override stored preferences only when this user makes the request
		// interactively; otherwise only stored preferences apply.
		if (isRequestingUser(ctx) && ctx.isInteractive()) {
			return getActualCookieProperties(ctx.req, ctx.res).getProperties().withDefaults(getPropertiesWithDefaults());
		} else {
			return getPropertiesWithDefaults();
		}
	}
	
	/// base properties for skin preferences: the cookie props over the user preferences
	/// when the requesting user is this user, otherwise the user preferences alone
	private final GetProperty getBaseSkinProperties(Context_ ctx) {
		if (isRequestingUser(ctx)) {
			// Unlike the digest variant, this does not require an interactive context.
			return getActualCookieProperties(ctx.req, ctx.res).getProperties().withDefaults(getPropertiesWithDefaults());
		} else {
			return getPropertiesWithDefaults();
		}
	}
	
	public final SectionList getDigestSections(CJournalRequest jreq) {
		return getDigestSectionsProperty().getSections(jreq);
	}
	
	private final ClassicSectionListProperty getDigestSectionsProperty() {
		// Both section lists load from namespaces with defaults and are tied to this user's atom.
		return ClassicSectionListProperty
				.loadInstance(SectionList.Type.DIGEST, getPropertiesWithDefaults().getNamespace("digestsections"), null, getUser(), null);
	}
	
	public final SectionList getProfileSections(Context_ ctx) {
		return getProfileSectionsProperty().getSections(ctx);
	}
	
	private final ClassicSectionListProperty getProfileSectionsProperty() {
		return ClassicSectionListProperty
				.loadInstance(SectionList.Type.USER_PROFILE, getPropertiesWithDefaults().getNamespace("profile_sections"), null, getUser(), null);
	}
	

	/// get the profile picture for this user
	public final SimpleUserProfilePicture getProfilePicture(ProfilePicture.DisplayType displayType) throws IOException {
		final ProfilePictureProperty prop = getProfilePictureProperty();
		// The picture version depends on the display type, and the property's numeric version id
		// is passed along as a string.
		return SimpleUserProfilePicture.createInstance(prop.getVersion(displayType), getUser(), NativeTypeConversion.longToString(prop.getVersionId()));
	}

	/// get the custom profile picture uploaded for this user.
	public final ProfilePictureProperty getCustomProfilePicture() {
		// Only the user's own stored picture is seen here, so no default picture can appear.
		return ProfilePictureProperty.getOrLoadInstanceFromStoredEncoding(getPropertiesNoDefaults());
	}
	
	/// get the profile picture property (including factory default) for this user.
	public final ProfilePictureProperty getProfilePictureProperty() {
		// Reads the inherited layered store directly, so a default picture applies when the user
		// has none.
		return ProfilePictureProperty.getOrLoadInstanceFromStoredEncoding(readOnlyWithDefaults);
	}
	
	public final List<String> getAllCommentReferenceTypes() {
		final CommentReferenceTypes types = CommentReferenceTypes.getInstanceFromUserProperties(getPropertiesWithDefaults());
		ArrayList<String> ret = new ArrayList<>();
		int mask = types.getTypesMask();
		// This bit is forced into the mask before decoding, so its type is listed whatever the
		// stored mask holds.
		mask |= 0x80; // always on
		for (ReferenceTypeCode code : ReferenceTypeCode.fromReferenceTypeMask(mask)) {
			// CUSTOM is left out as a code; the actual custom type names are appended afterwards.
			if (code == ReferenceTypeCode.CUSTOM) {
				continue;
			}
			ret.add(code.name);
		}
		// add custom type names
		ret.addAll(types.getCustomTypeNames());
		return ret;
	}
	
	/// get all enabled custom reference types by name
	public final Set<String> getCommentCustomReferenceTypes() {
		return CommentReferenceTypes.getInstanceFromUserProperties(getPropertiesWithDefaults()).getCustomTypeNames();
	}
	
	public final int getCommentReferenceTypeBitmask() {
		// Returns the stored mask without the forced bit that getAllCommentReferenceTypes adds.
		return CommentReferenceTypes.getInstanceFromUserProperties(getPropertiesWithDefaults()).getTypesMask();
	}
	
	public final List<? extends NotificationProfile> getNotificationProfiles(Context context) {
		final GetProperty store = getPropertiesWithDefaults();
		List<NotificationProfile> profiles = new LinkedList<>();
		User user = getUser();
		// Profiles supplied by each transport come first; a transport that returns null is logged
		// and skipped instead of failing the whole list.
		for (EventTransport transport : ConfigurationManager.getEventListenerFactory().getTransports()) {
			Collection<? extends NotificationProfile> autoProfiles = transport.getNotificationProfiles(context, user);
			if (autoProfiles == null) {
				Debug.logWarning("EventTransport " + transport + "'s getNotificationProfiles method returned null.");
			} else {
				profiles.addAll(autoProfiles);
			}
		}
		// Stored profiles are appended after every transport-supplied profile.
		profiles.addAll(ComplexPropertyList.getListFromSerialization(store.getProperty("notificationprofiles"), GenericNotificationProfile.class));
		
		// make sure default is first
		final String defaultNotificationProfileName = getDefaultNotificationProfileName();
		// Only the first profile whose name equals the default is moved to the front; others keep
		// their relative order, and with no default name set the order is unchanged.
		if (defaultNotificationProfileName != null) {
			Iterator<NotificationProfile> iter = profiles.iterator();
			NotificationProfile cur;
			while (iter.hasNext()) {
				cur = iter.next();
				if (cur.getName().equals(defaultNotificationProfileName)) {
					iter.remove();
					profiles.addFirst(cur);
					break;
				}
			}
		}
		
		return profiles;
	}
	
	public final String getDefaultNotificationProfileName() {
		return SimpleProperties.loadString(getPropertiesWithDefaults(), "notifier_default_profile", null);
	}
	
	public final NotificationProfile getNotificationProfile(Context context, String name) {
		// Builds the full list, transport profiles included, and returns the first name match or
		// null; a null name matches only a profile whose name is null.
		return getNotificationProfiles(context).stream().filter(p -> Objects.equals(name, p.getName())).findFirst().orElse(null);
	}
	
	private final TranscludeOption loadTranscludeOption(GetProperty get, String key, TranscludeOption defaultValue) {
		String val = SimpleProperties.loadString(get, key, null);
		// The null check is needed because switching on a null String throws NullPointerException.
		if (val == null) {
			return defaultValue;
		}

		// "true", "false" and "titleonly" are recognized; any other text falls back to
		// defaultValue, just as an absent key does.
		switch (val) {
			case ("true"):
				return TranscludeOption.WithTitle;
			case ("false"):
				return TranscludeOption.NoTitle;
			case ("titleonly"):
				return TranscludeOption.OnlyTitle;
			default:
				return defaultValue;
		}
	}
	
	// user password handling
	
	/// @throws AuthenticationException if password reset is not authorized
	/// @throws AddressException if the email address is not permitted
	public final PasswordResetRequest getPasswordResetRequest(Context_ ctx, final String sendToAddress) throws AuthenticationException, AddressException {
		PasswordChangePermission passwordChangePermission = getPasswordChangePermission(ctx);
		// The permission check runs first, so no reset message is built when it is refused.
		passwordChangePermission.checkPasswordResetX(sendToAddress);
		PasswordResetMessage passwordResetMessage = PasswordResetMessage.createInstance(ctx, getUser(), sendToAddress);
		// The message carries the target address, and the request is built from this user's
		// record.
		return MasterPropStore.getUserPasswordResetRequest(ctx, data, passwordResetMessage);
	}
	
	/// @throws InvalidPasswordResetRequestException if password reset is disallowed or password reset request is not known
	public final PasswordResetOperation getPasswordResetOperation(Context_ ctx, String passwordKey) throws InvalidPasswordResetRequestException {
		PasswordChangePermission passwordChangePermission = getPasswordChangePermission(ctx);
		// Only support for resets is checked here; the key itself is resolved by MasterPropStore,
		// which can still reject it.
		passwordChangePermission.checkPasswordResetSupportedX();
		return MasterPropStore.getUserPasswordResetOperation(ctx, data, passwordKey);
	}
	
	/// @throws AuthenticationException if one-time password login is not authorized
	/// @throws AddressException if the email address is not permitted
	public final OneTimePasswordLoginRequest getOtpLoginRequest(Context_ ctx, final String sendToAddress) throws AuthenticationException, AddressException {
		// The permission is bound to the send-to address, so the address is checked along with the
		// login permission.
		OneTimePasswordLoginPermission otpLoginPermission = getOneTimePasswordLoginPermission(ctx, sendToAddress);
		// The check runs before the message is created, as in getPasswordResetRequest.
		otpLoginPermission.checkAllowedX();
		OneTimeLoginMessage otpLoginMessage = OTPUtil.createOneTimeLoginMessage(ctx, getUser(), sendToAddress);
		return MasterPropStore.getUserOneTimePasswordLoginRequest(ctx, data, otpLoginMessage);
	}
	
	public final PasswordChangePermission getPasswordChangePermission(Context_ ctx) {
		// Permission depends on both the acting user's context and this target user.
		return PasswordChangePermission.getInstance(ctx.getUserContext(), this);
	}
	
	public final OneTimePasswordLoginPermission getOneTimePasswordLoginPermission(Context_ ctx, final String sendToAddress) {
		return OneTimePasswordLoginPermission.getInstance(ctx.getUserContext(), this, sendToAddress);
	}
	
	public final Iterator<PasswordField> getPasswordHistory(Date startDate, int minResults) {
		// Delegated unchanged to the underlying record.
		return data.getPasswordHistory(startDate, minResults);
	}
	
	/// Whether authentication is enabled for this user
	public final boolean isAuthenticationEnabled() {
		// Own properties only; authentication stays enabled unless this user's record turns it
		// off.
		return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "authentication_enabled", true);
	}
	
	/// get profile entry ID, if any
	public final TractionId_ getProfileEntryId() {
		final GetProperty pstore = getPropertiesNoDefaults();
		final TractionId_ ret = Engine.atoms.loadId(pstore.getNamespace("profile_entry"));
		// An id that fails isValid is reported as null, so callers test only for null.
		return ret.isValid() ? ret : null;
	}
	
	/// Get the project of the profile entry, otherwise the legacy
	/// profile project, if valid.
	public final Project_ getProfileProject() {
		final TractionId_ id = getProfileEntryId();
		// A valid profile entry takes priority over the legacy project id.
		if (id != null) {
			return id.project();
		}
		final Project_ legacyProfileProject =
			Engine.atoms.getProject(SimpleProperties.loadInt(getPropertiesWithDefaults(),
											 "profile_projid",
											 -1));
		// The legacy id defaults to -1 when absent; an invalid project yields null as well.
		return legacyProfileProject.isValid() ? legacyProfileProject : null;
	}
	
	/// Name of configured search engine for use within Traction
	public final String getPreferredSearchEngineName() {
		return SimpleProperties.loadString(getPropertiesWithDefaults(), "extsearch_engine", null);
	}
	
	/// Returns a predicate that tells whether a project is included in digests,
	/// according to the digest project list and its mode.
	public final Predicate<Project> inludeInDigestPredicate() {
		return new Predicate<Project>() {
			
			// The project set and the mode are read once when the predicate is created, and later
			// tests reuse those values.
			final Set<Integer> digestProjects = getDigestProjects();
			final boolean includeIfInList = !getDigestProjectsModeExcludeList();
			
			@Override
			public final String toString() {
				return "digest projects filter for " + getUser();
			}
			
			@Override
			public final boolean test(final Project proj) {
				final boolean contained = digestProjects.contains(proj.getId());
				// Include mode accepts projects in the list and exclude mode accepts projects
				// outside it; for example, with list {5} in exclude mode, project 5 fails and
				// project 7 passes.
				if (includeIfInList == contained) {
					return true;
				}
				return false;
			}
			
		};
	}
	
	/// get digest projects
	@VisibleForTesting
	final Set<Integer> getDigestProjects() {
		// Read with defaults, so the user defaults can supply the project list.
		return UserDataInterpreter.loadProjectIds(getPropertiesWithDefaults(), "digest_project_skip_list");
	}
	
	/// get digest projects mode
	@VisibleForTesting
	final boolean getDigestProjectsModeExcludeList() {
		final GetProperty store = getPropertiesWithDefaults();
		final GetProperty localStore = getPropertiesNoDefaults();
		final String optOutStr = SimpleProperties.loadString(localStore, "digest_project_skip_list_store_unused", null);
		// When this key is absent from the user's own properties, the local opt-out flag decides,
		// and only if that is also absent does the merged store_unused value apply, with true as
		// its fallback.
		if (optOutStr == null) {
			// not set locally: prefer the local opt-out flag
			return SimpleProperties.loadBoolean(localStore, "digest_project_skip_list_opt_out", SimpleProperties.loadBoolean(store, "digest_project_skip_list_store_unused", true));
		} else {
			// When the key is present locally, the merged value is used.
			return SimpleProperties.loadBoolean(store, "digest_project_skip_list_store_unused", true);
		}
	}
	
	public final boolean canAssumeInternetConnection() {
		// Connectivity is assumed unless a preference says otherwise.
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "assume_internet_connectivity", true);
	}
	
	public final boolean ignoreUnusedAccountDeactivationPolicy() {
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ignore_deactivate_unused_account_policy", false);
	}
	
	public final boolean allowExternalPrincipalProfilePicture() {
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ext_profile_picture_allowed", false);
	}
	
	private final Principal getPrincipalFromUser() {
		// Goes through getUser, so the user atom may be loaded here.
		return getUser().getPrincipalImpl();
	}
	
	private final Principal_ getPrincipalForInfo() {
		// Requires that the user's principal implementation is a Principal_; any other
		// implementation makes the cast throw ClassCastException.
		return ((Principal_) getPrincipalFromUser());
	}

}
