package core.traction.journal.atom.data;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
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
import com.bralatix.sdk.view.Section;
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
 * Defines the Atom-layer API for interpreting and accessing the stored data for a User object
 */
public final class UserDataInterpreter extends
        NamedAtomDataInterpreter<Integer, UserData>
{
    /**
     * Create a new UserDataInterpreter instance which operates on the provided
     * UserData record, using its read-only user properties.
     */
    public static final UserDataInterpreter getInstance(UserData userData)
    {
        return getInstance(userData, null);
    }

    /**
     * @param user Optional instance of associated User_ object; looked up lazily if null.
     */
    public static final UserDataInterpreter getInstance(UserData userData, User_ user)
    {
        return new UserDataInterpreter(userData, MasterPropStore.getUserStoreReadOnly(userData), user);
    }

    /**
     * Get an interpreter instance which provides the user default values.
     */
    public static final UserDataInterpreter getInstanceForUserDefaults()
    {
        return new UserDataInterpreter(UserData.DEFAULT_USER_DATA, UserData.DEFAULT_USER_DATA.getProperties(), null);
    }

    /**
     * @param get properties query object to load from
     * @param name name of multi-value property
     * @return set of the valid project ids
     */
    private static final Set<Integer> loadProjectIds(GetProperty get, String name)
    {
        Set<Integer> ret = new LinkedHashSet<Integer>();
        Set<String> idStrings = new LinkedHashSet<String>();
        // The LinkedHashSet removes duplicate id strings and keeps their first-seen order, which
        // becomes the order of the returned set.
        SimpleProperties.loadList(get, name, idStrings, 1);
        for(String idString : idStrings) {
            // Ids that fail to parse come back as -1 and are dropped, so a stored list with junk
            // entries yields only the parseable ids, in their stored order.
            int id = NativeTypeConversion.string2int(idString, -1);
            if(id != -1) {
                ret.add(id);
            }
        }
        return ret;
    }

    /**
     * Cookie Properties loaded from Default properties.
     * <p>Writing requires a server administrator.
     */
    private final class DefaultCookieProperties extends CookieProperties
    {
        @Override
        public final GetProperty getProperties()
        {
            return getPropertiesWithDefaults();
        }

        @Override
        public final PropStore getPropStore(UserContext userContext) throws AuthenticationException
        {
            // A null context fails fast here rather than inside the security check.
            Objects.requireNonNull(userContext, "UserContext");
            // Writing default cookie properties changes them for everyone, so a server
            // administrator check runs before the store is handed out.
            userContext.getSecurityManager().checkServerAdminX();
            return MasterPropStore.DEFAULT_COOKIE_PROPERTIES.getPropStore(userContext);
        }
    }

    /**
     * Cookie Properties loaded from User properties, written through the
     * user's read/write prop store.
     */
    private final class UserCookieProperties extends CookieProperties
    {
        public UserCookieProperties()
        {
        }

        @Override
        public final GetProperty getProperties()
        {
            return getPropertiesWithDefaults();
        }

        @Override
        public final PropStore getPropStore(UserContext adminUserContext)
        {
            return getPropStoreForReadWrite(adminUserContext);
        }
    }

    /**
     * Local instance of user
     */
    private User_ user;

    /**
     * Local instance of user email addresses
     */
    private EmailAddressCollection emailAddresses;

    private UserDataInterpreter(UserData data, GetProperty readOnlyWithDefaults, User_ user)
    {
       super(data, readOnlyWithDefaults);
       this.user = user;
    }

    /**
     * Get a PropStore which can be used to write data back to raw {@link UserData#getProperties() property} source.
     * <p>This method also handles interpreters of default data.
     * 
     * @param adminUserContext admin context
     * @return propstore to read-write.
     */
    @Override
    public final PropStore getPropStoreForReadWrite(UserContext adminUserContext)
    {
        // Interpreters of default data write to the journal-wide user defaults rather than to a
        // per-user store, so the two cases need different prop stores.
        if(isForDefaults()) {
            return MasterPropStore.getUserDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(), adminUserContext);
        }
        else {
            return MasterPropStore.getUserStoreReadWrite(data, adminUserContext);
        }
    }

    /**
     * @return true if instance is for defaults
     */
    public final boolean isForDefaults()
    {
        // An id of -200 marks the interpreter built over UserData.DEFAULT_USER_DATA, which both
        // this check and getPropStoreForReadWrite rely on to route writes to the user defaults.
        return data.getId() == -200;
    }

    /**
     * @return the user, loaded lazily if not provided
     */
    public final User_ getUser()
    {
       // Looked up once and then cached for the life of this interpreter.
       if(user==null) {
          user = Engine.atoms.getUser(data.getId());
       }
       return user;
    }

    /**
     * Create the mutable change object
     * @param ctx
     * @return mutable object
     */
    public final UserSettingsChange getUserSettingChanges(Context_ ctx)
    {
        return MasterPropStore.getUserSettingChanges(ctx, data);
    }

    public final UserPropChanges getUserPropChanges(UserContext adminUserContext)
    {
        return UserPropChanges.createReadWrite(data, adminUserContext);
    }

    /**
     * Get the invitation
     * @return invitation or null
     */
    public final StoredInvitation getInvitation()
    {
        return InvitationUtil.getStoredInvitation(this);
    }

    /**
     * Test if welcome step for invitation has been completed or not
     * @return true if completed
     */
    public final boolean invitationWelcomeCompleted()
    {
        return InvitationUtil.invitationWelcomeCompleted(getPropertiesNoDefaults());
    }

    /**
     * Get the default cookie-properties for this user.
     * @return cookie properties backed by the user properties
     */
    public final CookieProperties getCookieDefaults()
    {
        return new UserCookieProperties();
    }

    /**
     * @param query
     * @return if user matches text query
     */
    public final boolean matchesTextQuery(UserDataQuery query)
    {
        UserQuery sdkQuery = query.getUserQuery();
        if(!sdkQuery.hasText()) {
            return true;
        }
        return matchesTextQuery(sdkQuery.getText(), sdkQuery.getAltText(), 
                        sdkQuery.getMatchFields(), sdkQuery.getMatchType(), query.canAccessAddressBook());
    }

    /**
     * Does the user match the text query?
     * <p>Matches if the query text matches any of the given match fields.
     * Email address and organization fields are only checked if the address book can be accessed.
     * @param queryText
     * @param matchFields
     * @return true if match.
     */
    public final boolean matchesTextQuery(String queryText, String altQueryText, Set<UserQueryMatchField> matchFields,  TextSearchMatchType matchType, 
            boolean canAccessAddressBook)
    {
        // An empty query, with both texts blank, matches every user.
        if(StringUtils.isBlank(queryText) && StringUtils.isBlank(altQueryText)) {
            return true;
        }
        // User name and display name are alternatives: display name is only tried when the user
        // name did not match.
        if(matchFields.contains(UserQueryMatchField.USER_NAME) && matchType.matchesEither(data.getName(), queryText, altQueryText)) {
            return true;
        }
        else if(matchFields.contains(UserQueryMatchField.DISPLAY_NAME) && matchType.matchesEither(getLongname(), queryText, altQueryText)) {
            return true;
        }
        // Email addresses are personal contact data, so they are only searched when the address
        // book can be accessed.
        if(canAccessAddressBook) {
            // Any-address matching takes precedence; the preferred address is only checked when
            // EMAIL_ADDRESS_ANY is not among the match fields.
            if(matchFields.contains(UserQueryMatchField.EMAIL_ADDRESS_ANY)) {
                if(getEmailAddresses().matches(matchType, queryText, altQueryText)) {
                    return true;
                }
            }
            else if(matchFields.contains(UserQueryMatchField.EMAIL_ADDRESS_PREFERRED)) {
                if(matchType.matchesEither(getPreferredEmail(), queryText, altQueryText)) {
                    return true;
                }
            }
        }
        // The principal encoding, organization and description are matched against the main query
        // text only, not the alternative text.
        if(matchFields.contains(UserQueryMatchField.PRINCIPAL_ENCODING) && matchType.matches(getUser().getPrincipalImpl().getEncoding(), queryText)) {
            return true;
        }
        // The organization name is address-book data and is checked under the same access rule as
        // email addresses.
        if(canAccessAddressBook) {
            if(matchFields.contains(UserQueryMatchField.ORGANIZATION_NAME) && matchType.matches(getPropertiesNoDefaults().getProperty("profile_org_name"), queryText)) {
                return true;
            }
        }
        if(matchFields.contains(UserQueryMatchField.DESCRIPTION) && matchType.matches(getDescription(), queryText)) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param ctx
     * @return actual cookie properties if the context is this user, otherwise the default cookie properties
     */
    public final CookieProperties getCookieProperties(Context_ ctx)
    {
        // A null context or a context for a different user sees only the default cookie
        // properties, never this user's actual cookies.
        if(ctx==null || ctx.getUser().getId() != data.getId()) {
            return getDefaultCookieProperties();
        }
        else {
            // The actual cookie store is tied to this request and response, so it is only built
            // when the context belongs to this user.
            return getActualCookieProperties(ctx.req, ctx.res);
         }
    }

    public final CookieProperties getActualCookieProperties(TsiServletRequest req, TsiServletResponse res)
    {
        return new ActualCookieProperties(MasterPropStore.getCookieStoreReadWrite(req, res, data));
    }

    private final class ActualCookieProperties extends CookieProperties
    {
        private final PropStore cookiePropStore;

        private ActualCookieProperties(PropStore cookiePropStore)
        {
            this.cookiePropStore = cookiePropStore;
        }

        @Override
        public final GetProperty getProperties()
        {
            return cookiePropStore.toReadOnly();
        }

        @Override
        public final PropStore getPropStore(UserContext userContext) throws AuthenticationException
        {
            Objects.requireNonNull(userContext, "UserContext");
            // Only the user who owns these cookies may write them; any other context gets an
            // access-denied exception, even an administrator.
            if (userContext.getUser().getId() == data.getId()) {
                return cookiePropStore;
            }
            else {
                throw SecurityExceptionUtil.accessDeniedException(userContext.getUser());
            }
        }

    }

    /**
     * Get the default cookie properties for this user
     * @return default properties
     */
    public final CookieProperties getDefaultCookieProperties()
    {
        return new DefaultCookieProperties();
    }

    /**
     * @return principal
     */
    public final Principal createPrincipal()
    {
        String p = data.getPrincipalEncoding();
        // A user with no stored principal encoding falls back to a built-in principal keyed by the
        // user id.
        if(StringUtils.isBlank(p)) {
            return Principal_.tractionUser(data.getId());
        }
        else {
            return Principal_.create(p);
        }
    }

    /**
     * Return the longname: the display name, or the principal's full name
     * if the display name is blank.
     * @return the name
     */
    public final String getLongname()
    {
        String longname = data.getDisplayName();
        // A blank display name falls back to the principal's full name, so the result reflects the
        // principal whenever no display name is stored.
        if(StringUtils.isBlank(longname)) {
            return getPrincipalForInfo().getFullName();
        }
        return longname;
    }

    /**
     * is a password change required at the next interactive login?
     *
     * @return true if yes
     */
    public final boolean passwordChangeRequiredAtNextInteractiveLogin()
    {
        // The stored flag is ignored for users whose password is managed externally, because such
        // a password cannot be changed here.
        if(passwordChangeRequiredAtNextInteractiveLoginSet() && !getUser().isPasswordManagedExternally()) {
            return true;
        }
        else {
            return false;
        }
    }

    private final boolean passwordChangeRequiredAtNextInteractiveLoginSet()
    {
       // Read without defaults, so only a value stored on this user counts; a missing value means
       // false.
       return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "changepw", false);
    }

    /**
     * Is a password change disabled for this user?
     *
     * @return true if yes
     */
    public final boolean passwordChangeDisabled()
    {
        // As with the change-required flag, externally managed passwords make the stored setting
        // irrelevant.
        if(passwordChangeDisabledSet() && !getUser().isPasswordManagedExternally()) {
            return true;
        }
        else {
            return false;
        }
    }

    public final boolean passwordChangeDisabledSet()
    {
       return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "staticpw", false);
    }

    /**
     * @return description or null if not available.
     */
    public final String getDescription()
    {
        return SimpleProperties.loadString(getPropertiesNoDefaults(), "desc");
    }

    /**
     * Get all email addresses for this user, loaded lazily.
     *
     * @return addresses object
     */
    public final EmailAddressCollection getEmailAddresses()
    {
        // Cached after the first call; later changes to the stored addresses are not seen by this
        // instance.
        if(emailAddresses==null) {
            emailAddresses = EmailAddressCollection.getInstance(this, getPrincipalForInfo());
        }
        return emailAddresses;
    }

    /**
     * Get the preferred email address.
     *
     * @return preferred or null if none
     * @see EmailAddressCollection
     */
    public final String getPreferredEmail()
    {
        return getEmailAddresses().getPreferred();
    }

    /**
     * Get the custom label actionset that will be automatically applied when
     * working with labels.
     *
     * @return action-set
     */
    public final UserCustomLabelActionSet_ getCustomLabelActionSet()
    {
        UserCustomLabelActionSet_ customLabelActionSet = new UserCustomLabelActionSet_();
        customLabelActionSet.loadInstance(getPropertiesWithDefaults().getNamespace("customlabelactionset"));
        return customLabelActionSet;
    }

    /**
     * Get all the digest configurations of this user.
     *
     * @return list of digest configurations, empty for invalid or built-in accounts
     */
    public final List<UserDigestInfo> getAllDigestInfos()
    {
        User_ user = getUser();
        // Invalid and built-in accounts never get digests, so an empty list is returned for them.
        if(user.isValid() && !user.isBuiltInAccount()) {
            List<UserDigestInfo> digestInfos =
                getXmlTagPropertyList2ComplexPropertyList("digestinfos", UserDigestInfo.class);
            // Each loaded configuration is bound to this user before it is returned.
            for (UserDigestInfo info : digestInfos)
            {
                info.setUser(user);
            }
            return digestInfos;
        }
        else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Get the last time the digests were created, but no earlier than one week ago.
     * This will be converted from java long to a java date
     * @return last digest date.
     */
    public final Date getLastDigest()
    {
        // 604800000 ms is seven days (7 × 24 × 3600 × 1000).
        long oneWeekAgo = System.currentTimeMillis() - 604800000L;
        long lastDigest = SimpleProperties.loadLong(getPropertiesNoDefaults(), "lastdigest", 0);
        //
        // defaulting logic
        //
        if(lastDigest<oneWeekAgo) {
            return new Date(oneWeekAgo);
        }
        else {
            return new Date(lastDigest);
        }
    }

    /**
     * Get the flag indicating if digests should be enabled on server
     * @return true if yes.  false if not.
     */
    public final boolean getServerDigestsOn()
    {
        return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "serverdigestson", true);
    }

    /**
     * Get the message format for the server digest.
     *
     * @return message format
     */
    public final EmailMessageFormat getServerDigestMessageFormat()
    {
        return EmailMessageFormat.fromClassicTypeCode(SimpleProperties.loadInt(getPropertiesWithDefaults(), "serverStyle_", 0));
    }

    /**
     * Get the configuration of the email templates for the user.
     * 
     * @return loaded templates, or an ignoring configuration if none are valid
     */
    @Deprecated
    public final CollectionPortletConfig getEmailTemplates()
    {
        CollectionPortletConfig loadedTemplates = new CollectionPortletConfig();
        loadedTemplates.loadInstance(getPropertiesNoDefaults().getNamespace("emailtemplates"));
        // When no valid stored configuration exists, a fallback named after the user with an
        // "ignore" setting is returned instead of null.
        if(loadedTemplates.isValid()) {
            return loadedTemplates;
        }
        else {
            return new CollectionPortletConfig(getUser().getName(), "", "ignore", 0);
        }
    }

    /**
     * Get the list of follow relationships in this user's <i>following</i> list.
     * 
     * @return users the current user is following
     */
    public final List<FollowRelationship_> getFollowing()
    {
        String followPropStr = SimpleProperties.loadString(getPropertiesNoDefaults(), "following_users", null);
        // A missing property yields a new empty list, so callers never receive null.
        if(followPropStr == null) {
            return new ArrayList<FollowRelationship_>();
        }
        else {
            return ComplexPropertyList.getListFromSerialization(followPropStr, FollowRelationship_.class);
        }
    }

    /**
     * What's this user's start page?
     *
     * @return start page or null if not set
     */
    public final String getStartPage()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "startpage", null);
    }

    /**
     * @return true if show entry id's preference
     */
    public final boolean getShowIds()
    {
       return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "showids", true);
    }

    /**
     * @return true if show entry numbers preference
     */
    public final boolean getShowNums()
    {
       return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "shownums", false);
    }

    /**
     * @return transclude option preference
     */
    public final TranscludeOption getTranscludeOption()
    {
        return loadTranscludeOption(getPropertiesWithDefaults(), "transtitle", TranscludeOption.WithTitle);
    }

    /**
     *
     * @return true if show tractionid's preference
     */
    public final boolean getShowTractionId()
    {
       // This reads the same "showids" property as getShowIds but with a default of false, so the
       // two differ only when neither the user nor the defaults store a value.
       return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "showids", false);
    }

    /**
     * @return true if synthetic/mirrored system entries are hidden
     */
    public final boolean getHideSynthetics()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "hidesynth", true);
    }

    /**
     * Get rendering style.
     * @return style
     */
    public final int getRenderingStyle()
    {
       // Always 1; no property is consulted.
       return 1;
    }

    /**
     * @return sort order
     */
    public final int getCommentSortOrder()
    {
        return SimpleProperties.loadInt(getPropertiesWithDefaults(), "commentsort", 1);
    }

    public final StandardSnippetSize getDefaultSnippetSize()
    {
        return StandardSnippetSize.fromConstant(SimpleProperties.loadInt(getPropertiesWithDefaults(), "snippet_size"));
    }

    /**
     * @return show status
     */
    public final boolean getShowAddForSections()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "show_add_for_sections", true);
    }

    /**
     * Time zone preference.
     * @return tz, or the default time zone if not set
     */
    public final TimeZone getTimeZone()
    {
        String timeZoneId = SimpleProperties.loadString(getPropertiesWithDefaults(), "timezone", null);
        // An unknown id given to TimeZone.getTimeZone yields GMT rather than an error; only a
        // missing property falls back to the JVM default.
        if(timeZoneId != null) {
            return TimeZone.getTimeZone(timeZoneId);
        }
        else {
            return TimeZone.getDefault();
        }
    }

    /**
     * @return mode preference
     */
    public final EnableFeatureMode getRichTextEditPreference()
    {
        // A missing or unrecognised value falls back to SUPPORTED.
        return ObjectsUtil.enumFromString(EnableFeatureMode.class,
                SimpleProperties.loadString(getPropertiesWithDefaults(), "richtext_edit"), EnableFeatureMode.SUPPORTED);
    }

    /**
     * Default chunk size preference for the user.
     * @return size, 25 if not set
     */
    public final int getDefaultChunkSize()
    {
        return SimpleProperties.loadInt(getPropertiesWithDefaults(), "default_chunksize", 25);
    }

    /**
     * What slice does the user prefer for themselves by default?
     * 
     * @return slice name
     */
    public final String getDefaultSlice()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "defaultslice", "all");
    }
    
    /**
     * @return projectids
     */
    public final Set<Integer> getFavoriteProjects()
    {
        return loadProjectIds(getPropertiesWithDefaults(), "favorite_projects");
    }

    /**
     * Get the digest skin the user selected, or the default skin,
     * configured from the user's settings for that skin.
     *
     * @return skin.
     */
    public final Skin getDigest()
    {
        GetProperty store = getPropertiesWithDefaults();
        DigestProperty digestprop = new DigestProperty();
        // The "digest" namespace records which digest skin is selected.
        digestprop.loadInstance(store.getNamespace("digest"));
        String curdigest = digestprop.getSelected();
        Skin digestSkin =
            ConfigurationManager.getDigestSkinFactory().getSkinOrDefault(curdigest);
          // The skin's settings come from the namespace keyed by the selected name under
          // "digests", so each skin keeps its own settings.
          digestSkin.loadInstance(store.getNamespace("digests").
                getNamespace(curdigest));
        return digestSkin;
    }

    /**
     * @param jreq
     * @return sections
     */
    public final List<? extends Section> getDigestSections(CJournalRequest jreq)
    {
        return getDigestSectionsProperty().getSections(jreq);
    }

    private final ClassicSectionListProperty getDigestSectionsProperty()
    {
        return ClassicSectionListProperty.createInitializedInstance(Section.PropertyType.DIGEST, getPropertiesWithDefaults().getNamespace("digestsections"), null, getUser(), null);
    }

    /**
     * Get profile sections
     * @param ctx
     * @return sections
     */
    public final List<? extends Section> getProfileSections(Context_ ctx)
    {
        return getProfileSectionsProperty().getSections(ctx);
    }

    private final ClassicSectionListProperty getProfileSectionsProperty()
    {
        return ClassicSectionListProperty.createInitializedInstance(Section.PropertyType.USER_PROFILE, getPropertiesWithDefaults().getNamespace("profile_sections"), null, getUser(), null);
    }

    /**
     * @return profile picture for the display type
     */
    public final SimpleUserProfilePicture getProfilePicture(ProfilePicture.DisplayType displayType) throws IOException
    {
        ProfilePictureProperty prop = getProfilePictureProperty();
        return SimpleUserProfilePicture.createInstance(prop.getVersion(displayType), getUser(), NativeTypeConversion.longToString(prop.getVersionId()));
    }

    /**
     * @return what we have here from stored source, not from default value fallbacks.
     */
    public final ProfilePictureProperty getCustomProfilePicture()
    {
        return ProfilePictureProperty.getOrLoadInstanceFromStoredEncoding(getPropertiesNoDefaults());
    }

    /**
     * @return property model, including default value fallbacks
     */
    public final ProfilePictureProperty getProfilePictureProperty()
    {
        // Unlike getCustomProfilePicture, this includes values inherited from the defaults.
        return ProfilePictureProperty.getOrLoadInstanceFromStoredEncoding(readOnlyWithDefaults);
    }

    /**
     * Get all comment reference types as list
     * @return names
     */
    public final List<String> getAllCommentReferenceTypes()
    {
        CommentReferenceTypes types = CommentReferenceTypes.getInstanceFromUserProperties(getPropertiesWithDefaults());
        ArrayList<String> ret = new ArrayList<String>();
        int mask = types.getTypesMask();
        // always include the 0x80 type flag
        mask |= 0x80;
        for(ReferenceTypeCode code : ReferenceTypeCode.fromReferenceTypeMask(mask)) {
            // The CUSTOM code is skipped because its entries are listed by name from
            // getCustomTypeNames below.
            if(code != ReferenceTypeCode.CUSTOM) {
                ret.add(code.name);
            }
        }
        // and the custom ones
        ret.addAll(types.getCustomTypeNames());
        return ret;
    }

    /**
     * Get all comment reference types as set.
     * @return names
     */
    public final Set<String> getCommentCustomReferenceTypes()
    {
        return CommentReferenceTypes.getInstanceFromUserProperties(getPropertiesWithDefaults()).getCustomTypeNames();
    }

    /**
     * @return bitmask of reference types
     */
    public final int getCommentReferenceTypeBitmask()
    {
        return CommentReferenceTypes.getInstanceFromUserProperties(getPropertiesWithDefaults()).getTypesMask();
    }

    /**
     * Get all the notification profiles of this user: those provided by the
     * {@link EventTransport}s, followed by those stored in the user properties.
     * <p>If a default profile name is set, that profile is moved to the front.
     *
     * @return list of notification profiles (empty if none)
     */
    public final List<? extends NotificationProfile> getNotificationProfiles(Context context)
    {
        GetProperty store = getPropertiesWithDefaults();
        LinkedList<NotificationProfile> profiles = new LinkedList<NotificationProfile>();
        User user = this.getUser();
        //
        // Allow transports to provide profiles conditionally
        //
        for(EventTransport transport : ConfigurationManager.getEventListenerFactory().getTransports()) {
            Collection<? extends NotificationProfile> autoProfiles = transport.getNotificationProfiles(context, user);

            // A transport returning null is logged and skipped, so one faulty transport does not
            // break the whole list.
            if(autoProfiles == null) {
                Debug.logWarning( "EventTransport " + transport + "'s getNotificationProfiles method returned null." );
            }
            else {
                profiles.addAll(autoProfiles);
            }
        }
        //
        // Profiles stored in the user properties.
        //
        profiles.addAll(ComplexPropertyList.getListFromSerialization(store.getProperty("notificationprofiles"),
                GenericNotificationProfile.class));
        
        String defaultNotificationProfileName = getDefaultNotificationProfileName();
        // Only the first profile with the default name is moved; any later ones with the same name
        // stay in place.
        if(defaultNotificationProfileName != null) {
            Iterator<NotificationProfile> iter = profiles.iterator();
            while(iter.hasNext()) {
                NotificationProfile cur = iter.next();
                // Profile names are compared exactly; a profile with a null name would throw here.
                if(cur.getName().equals(defaultNotificationProfileName)) {
                    iter.remove();
                    // LinkedList is used so the default profile can be moved to the front without
                    // copying.
                    profiles.addFirst(cur);
                    
                    break;
                }
            }
        }
        return profiles;
    }

    /**
     * @return the notification profile name which should be the default in the notification section
     */
    public final String getDefaultNotificationProfileName()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "notifier_default_profile", null);
    }

    /**
     * @param context
     * @param name of profile to retrieve
     * @return the profile, or null if not found
     */
    public final NotificationProfile getNotificationProfile(Context context, String name)
    {
        // With duplicate names, the first in getNotificationProfiles order wins, which puts the
        // default profile first.
        return getNotificationProfiles(context).stream().filter(profile -> Objects.equals(name, profile.getName())).findFirst().orElse(null);
    }

    /**
     * Load a transclude option from the named property
     *
     * @param get
     * @param key name of the property
     * @param def default value
     * @return transclude option
     */
    private final TranscludeOption loadTranscludeOption(GetProperty get, String key, TranscludeOption def)
    {
        String value = SimpleProperties.loadString(get, key, null);
        if(value==null) {
            return def;
        }
        else {
            // Only "titleonly", "true" and "false" are recognised; any other stored value gives
            // the default, as a missing one does.
            switch(value) {
                case "titleonly":
                    return TranscludeOption.OnlyTitle;
                case "true":
                    return TranscludeOption.WithTitle;
                case "false":
                    return TranscludeOption.NoTitle;
                default:
                    return def;
            }
        }
    }

    /**
     * Create a password reset request.
     *
     * @param ctx
     * @param sendToAddress destination address, may be null
     */
    public final PasswordResetRequest getPasswordResetRequest(Context_ ctx, String sendToAddress) throws AuthenticationException, AddressException
    {
        // The permission check runs before a reset message is built, so a refused request creates
        // nothing.
        getPasswordChangePermission(ctx).checkPasswordResetX(sendToAddress);

        PasswordResetMessage passwordResetMessage = PasswordResetMessage.createInstance(ctx, getUser(), sendToAddress);
        return MasterPropStore.getUserPasswordResetRequest(ctx, data, passwordResetMessage);
    }

    /**
     * Get password reset operation details
     * @param ctx
     * @param passwordKey key sent to email
     * @return operation
     * @throws InvalidPasswordResetRequestException
     */
    public final PasswordResetOperation getPasswordResetOperation(Context_ ctx, String passwordKey) throws InvalidPasswordResetRequestException
    {
        // Only support for resets is checked here; the key itself is checked when the operation is
        // looked up.
        getPasswordChangePermission(ctx).checkPasswordResetSupportedX();

        return MasterPropStore.getUserPasswordResetOperation(ctx, data, passwordKey);
    }

    /**
     * Get one-time password login request
     * @param ctx
     * @param sendToAddress destination address, may be null
     * @return request
     */
    public final OneTimePasswordLoginRequest getOtpLoginRequest(Context_ ctx, String sendToAddress) throws AuthenticationException, AddressException
    {
        // Permission is checked against the destination address before the login message is
        // created.
        getOneTimePasswordLoginPermission(ctx, sendToAddress).checkAllowedX();

        OneTimeLoginMessage otpLoginMessage = OTPUtil.createOneTimeLoginMessage(ctx, getUser(), sendToAddress);
        return MasterPropStore.getUserOneTimePasswordLoginRequest(ctx, data, otpLoginMessage);
    }
    
    /**
     * Get permission to change or reset passwords
     * @param ctx
     * @return instance
     */
    public final PasswordChangePermission getPasswordChangePermission(Context_ ctx)
    {
        return PasswordChangePermission.getInstance(ctx.getUserContext(), this);
    }
    
    /**
     * Get permission object in this context for a login
     * @param ctx client context
     * @param sendToAddress destination to send to
     * @return object
     */
    public final OneTimePasswordLoginPermission getOneTimePasswordLoginPermission(Context_ ctx, String sendToAddress)
    {
        return OneTimePasswordLoginPermission.getInstance(ctx.getUserContext(), this, sendToAddress);
    }

    /**
     * Get password history after the specified date.
     *
     * @param startDate where to start, will get all passwords since
     * @param minResults minimum results needed
     * @return iterator of password field objects
     * @see PasswordField
     */
    public final Iterator<PasswordField> getPasswordHistory(Date startDate, int minResults)
    {
        return ((UserData)data).getPasswordHistory(startDate, minResults);
    }

    /**
      * @return true if authentication enabled
      */
     public final boolean isAuthenticationEnabled()
     {
         return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "authentication_enabled", true);
     }

     /**
     * Optional entry associated with profile
     */
    public final TractionId_ getProfileEntryId()
    {
        TractionId_ id = Engine.atoms.loadId(getPropertiesNoDefaults().getNamespace("profile_entry"));
        // An invalid id is turned into null so callers can test for a missing profile entry.
        if(id.isValid()) { 
            return id;
        }
        else { 
            return null;
        }
    }
    
    /**
     * @return associated user profile source project, or null if none.
     */
    public final Project_ getProfileProject()
    {
        TractionId_ id = getProfileEntryId();
        // A profile entry takes precedence; the "profile_projid" property is only used when no
        // entry is set.
        if(id != null) {
            return id.project();
        }
        else {
            // A missing property gives -1, which is expected to load an invalid project and so
            // return null.
            Project_ project = Engine.atoms.getProject(SimpleProperties.loadInt(getPropertiesWithDefaults(), "profile_projid", -1));
            if(project.isValid()) {
                return project;
            }
            else { 
                return null;
            }
        }
    }

    /**
     * @return the preferred search engine or null if none set
     */
    public final String getPreferredSearchEngineName()
    {
        return SimpleProperties.loadString(getPropertiesWithDefaults(), "extsearch_engine", null);
    }

    /**
     * @return filter predicate
     */
    public final Predicate<Project> inludeInDigestPredicate()
    {
        return new Predicate<Project>()
        {
            // Both values are read once when the predicate is created; later changes to the
            // properties do not affect it.
            final Set<Integer> digestProjects = getDigestProjects();
            final boolean includeIfInList = !getDigestProjectsModeExcludeList();

            @Override
            public final String toString()
            {
                return "digest projects filter for " + getUser();
            }

            @Override
            public final boolean test(Project proj)
            {
                boolean contained = digestProjects.contains(proj.getId());
                // In allow-list mode only listed projects pass; in deny-list mode only unlisted
                // ones pass. For example, with list {5} and allow mode, project 5 passes and 6
                // does not.
                if(includeIfInList == contained) {
                    return true;
                }
                else {
                    return false;
                }
            }
        };
    }

    /**
     * @return project ids of the digest project list
     */
    @VisibleForTesting
    final Set<Integer> getDigestProjects()
    {
        return loadProjectIds(getPropertiesWithDefaults(), "digest_project_skip_list");
    }

    /**
     * @return true if the list of projects is a deny list, false if it is an allow list
     */
    @VisibleForTesting
    final boolean getDigestProjectsModeExcludeList()
    {
        GetProperty store = getPropertiesWithDefaults();
        GetProperty localStore = getPropertiesNoDefaults();
        String optOutStr = SimpleProperties.loadString(localStore, "digest_project_skip_list_store_unused", null);
        // Whether a local value is stored decides which property sets the mode, so a user's own
        // choice takes effect before the defaults do.
        if(optOutStr==null) {
            //
            // no local value: use the local opt-out property, falling back to the defaults
            //
            return SimpleProperties.loadBoolean(localStore, "digest_project_skip_list_opt_out", SimpleProperties.loadBoolean(store, "digest_project_skip_list_store_unused", true));
        }
        else {
            // With a local value stored, the mode comes from that property, read with defaults,
            // falling back to exclude when unset.
            return SimpleProperties.loadBoolean(store, "digest_project_skip_list_store_unused", true);
        }
    }

    /**
     * @return value of property
     */
    public final boolean canAssumeInternetConnection()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "assume_internet_connectivity", true);
    }

    /**
     * @return value of property
     */
    public final boolean ignoreUnusedAccountDeactivationPolicy()
    {
        return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ignore_deactivate_unused_account_policy", false);
    }
    
    /**
     * @return true if yes
     */
    public final boolean allowExternalPrincipalProfilePicture()
    {
       return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "ext_profile_picture_allowed", false);
    }

    private final Principal getPrincipalFromUser()
    {
        return getUser().getPrincipalImpl();
    }
    
    private final Principal_ getPrincipalForInfo()
    {
        // The cast assumes the user's principal is always a Principal_.
        return (Principal_)getPrincipalFromUser();
    }
}
