/*
 * Builds a read-only property view of a user's profile through createInstance. An account that is
 * not named gets an empty profile with no entry. For a named account, the profile entry is loaded
 * if the caller can see it, and properties are merged into one map in this order: external
 * principal details, then the visible classic profile form values, then comment data and chosen
 * custom properties from the entry. A later source overwrites an earlier one on the same key. The
 * merged map is served through delegate() of ForwardingGetProperty.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.server.FormsServiceUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserProfile;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.ForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.User_;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.ProfileForm;

public final class UserProfile_
        extends ForwardingGetProperty
        implements UserProfile {

    // classic profile form fields that are not taken over as profile properties
    private static final Set<String> CLASSIC_PROFILE_FORM_FIELDS_SKIP =
            ImmutableSet.of(
                    // entry fields
                    "project",
                    "title",
                    "content",
                    ProfileForm.ENTRY_FIELD_NAME_USER_ID,

                    // non profile data fields
                    ProfileForm.USER_PROFILE_FQID,
                    "profile_visitor_see_profile",
                    "profile_others_see_profile",
                    SimplePropertyNameMapper.ns("relationships", "count"));

    // this is the set of property field names that should always be
    // visible to any user (if property available it is returned)
    private static final Set<String> PROFILE_PROPERTY_NAMES_ALWAYS_VISIBLE =
            ImmutableSet.of(
                    "firstname",
                    "lastname",
                    "longname");

    // this is the set of property field names that are subject to access
    // address book security/permission
    private static final Set<String> PROFILE_PROPERTY_NAMES_ADDRESS =
            ImmutableSet.of(
                    "org_country",
                    "org_address",
                    "org_city",
                    "org_state",
                    "org_postalcode",
                    "phone",
                    "fax",
                    "mobile",
                    "googlevoice",
                    "aim",
                    "googleid",
                    "twitter",
                    "jabber");

    /**
     * A null context or user throws NullPointerException with "Context" or "User" as the message.
     */
    public static final UserProfile createInstance(
            Context context,
            User_ user) {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(user, "User");

        // Accounts that are not named skip all loading and get a null entry and an empty property
        // view.
        if(!user.isNamedAccount()) {
            return
                new UserProfile_(
                    context,
                    user,
                    null,
                    SimpleProperties.emptyGetProperty());
        }

        var entry = getProfileEntry(context, user);

        return
            new UserProfile_(
                context,
                user,
                entry,
                getProfileProperties(context, user, entry));
    }

    /**
     * Returns null in three cases: when the user has no profile entry id, when the entry is not
     * visible to the context (AuthenticationException), and when loading fails with
     * JournalException, which is logged. A clean journal request is used for the lookup.
     */
    private final static Entry getProfileEntry(Context context, User_ user) {
        TractionId userProfileEntryId =
                user.getUserDataInterpreter().getProfileEntryId();

        if(null == userProfileEntryId) {
            return null;
        }
        Entry r = null;
        try {
            r = context.getJournal().getEntry(
                    userProfileEntryId,
                    context.createCleanJournalRequest());
        } catch(AuthenticationException ok) {
            // ok - not visible to this user so just show as if no profile entry
        } catch(JournalException oops) {
            Debug.logError(oops, "Failed to load user profile entry " + userProfileEntryId);
        }
        return r;
    }

    private final static GetProperty getProfileProperties(
            Context context,
            User_ user,
            Entry entry) {

        // mutable, since the principal and the merges below fill it in
        Map<String,String> profileProperties = new HashMap<>();

        Principal principal = user.getPrincipalImpl();
        // Principal details are written first, only for valid external principals, so the form and
        // entry values below can override them.
        if(principal.isValid() && principal.isExternal()) {
            principal.addUserProfileDetails(
                    context,
                    SimpleProperties.asGetPutProperty(profileProperties));
        }

        // The order of these two putAll calls decides precedence: entry-derived keys such as
        // "commentscount" replace any same-named form value.
        profileProperties.putAll(getClassicProfileFormValues(context, user));
        profileProperties.putAll(getEntryProfileProperties(entry));

        return SimpleProperties.asGetProperty(profileProperties, "profile for " + user);
    }

    /**
     * Loads the values of the classic profile form that the context may see.
     * @return the visible profile properties, empty if the form could not be loaded
     */
    private final static Map<String, String> getClassicProfileFormValues(
            Context context,
            User user) {
        // Both permission checks are made once, before the loop, and are reused for every field.
        boolean canSeeProfileDetails =
                user.getPermissions(context).canSeeProfileDetails();
        boolean accessAddressBook =
                context.getSecurityManager().checkAccessAddressBookQ();

        try {
            // form name and user id hints
            HashMap<String,String> properties = new HashMap<>();
            // Tells FormsServiceUtil which form to load and for which user; the two empty maps are
            // passed as the remaining arguments.
            properties.put("form", "profile");
            properties.put("userid", String.valueOf(user.getId()));

            FormData form = FormsServiceUtil.getFormData(
                    context,
                    properties,
                    new HashMap<>(),
                    new HashMap<>());

            var values =
                    new HashMap<String,String>();
            // Each form value passes three filters in turn. Blank values are dropped. Listed entry
            // and meta fields are dropped. The name has its prefix stripped and must then pass the
            // visibility check; for example, "profile_phone" becomes "phone", which needs both
            // profile-detail and address-book access.
            for(var e:form.values.entrySet()) {
                // skip blank values
                var value = e.getValue();
                if(StringUtils.isBlank(value)) {
                    continue;
                }
                var formFieldName = e.getKey();
                if(CLASSIC_PROFILE_FORM_FIELDS_SKIP.contains(formFieldName)) {
                    continue;
                }
                var profilePropertyName = getClassicPropertyName(formFieldName);
                if(isProfilePropertyVisible(
                        profilePropertyName,
                        canSeeProfileDetails,
                        accessAddressBook)) {
                    values.put(profilePropertyName, value);
                }
            }
            return values;

        } catch(FormOperationException oops) {
            Debug.logError(oops, "Failed to load user profile information");
        }
        // On FormOperationException the error is logged and an empty immutable map is returned;
        // the caller only reads it through putAll.
        return ImmutableMap.of();
    }

    /**
     * Strips a leading "profile_" (8 characters) or "property_" (9 characters):
     * "profile_firstname" gives "firstname", "property_x" gives "x", and any other name is
     * returned unchanged.
     */
    private final static String getClassicPropertyName(String classicSafeForm) {
        if(classicSafeForm.startsWith("profile_")){
            return classicSafeForm.substring(8);
        }
        else if(classicSafeForm.startsWith("property_")) {
            return classicSafeForm.substring(9);
        }
        return classicSafeForm;
    }

    /**
     * First name, last name and long name are always visible. Other names need
     * canSeeProfileDetails, and address and contact names additionally need address-book access.
     * For example, "twitter" with details=true and address=false is hidden, while "title" with
     * details=true is shown.
     */
    private final static boolean isProfilePropertyVisible(
            String profilePropertyName,
            boolean canSeeProfileDetails,
            boolean accessAddressBook) {
        // same visibility rules as the form based approach

        if(PROFILE_PROPERTY_NAMES_ALWAYS_VISIBLE.contains(profilePropertyName)) {
            return true;
        }
        else if(canSeeProfileDetails) {
            // if they can, then requires the access address book  perm/security
            if(PROFILE_PROPERTY_NAMES_ADDRESS.contains(profilePropertyName)) {
                return accessAddressBook;
            }
            else {
                // allowed
                return true;
            }
        }
        // not allowed
        return false;
    }

    private static final Map<String, String> getEntryProfileProperties(Entry entry) {
        Map<String, String> props = new HashMap<>();
        final PutProperty put = SimpleProperties.asPutProperty(props);

        // Without an entry, the comment keys are still set to false, 0 and the empty string, so
        // templates always find them.
        if(null == entry) {
            // show them zero so they know there is nothing there.
            put.putBooleanProperty("hascomments",false);
            put.putIntProperty("commentscount",0);
            put.putProperty("commentsurl","");
            return props;
        }

        final Scope scope = entry.getContext().getCurrentScope();
        final int threadSize = entry.getCommentThread().getCount();
        // "hascomments" is true exactly when the comment thread count is above zero; for example,
        // a count of 3 gives true and 3.
        put.putBooleanProperty("hascomments", threadSize > 0);
        put.putIntProperty("commentscount", threadSize);

        put.putProperty(
                "commentsurl",
                entry.getPermalink(scope.getCurrentUrlGenerator()));

        // This scope variable, if set, names entry properties to copy into the profile.
        final Object customProps =
                scope.getVariable("fillFromCustomEntryProperties");

        if (customProps != null) {
            // Accepts several shapes of name list. A CharSequence is split into trimmed non-empty
            // elements, and Collections, other Iterables and Iterators are streamed directly.
            // Anything else is split from its toString(). Collection is checked before the more
            // general Iterable.
            Stream<?> propNames = switch (customProps) {
                case CharSequence op -> StringUtil.getTrimmedNonEmptyListElements(op).stream();
                case Collection<?> op -> op.stream();
                case Iterable<?> op -> TractionIterator.defaultStream(op.iterator());
                case Iterator<?> op -> TractionIterator.defaultStream(op);
                default -> StringUtil.getTrimmedNonEmptyListElements(customProps.toString()).stream();
            };

            final GetProperty entryProps = entry.getProperties();
            // Null names are dropped and the others are turned into strings. putIfNotNull skips
            // null values, so an entry property that is absent leaves no key.
            propNames
            	.filter(Objects::nonNull)
            	.map(Object::toString)
                .forEach(pname -> {
                        String value = entryProps.getProperty(pname);
                        CollectionsUtil.putIfNotNull(pname, value, props);
                });
        }

        return props;
    }

    private final User_ user;
    private final Entry entry;
    /**
     * Holds either an empty property view for accounts that are not named or the merged map
     * wrapped as a GetProperty.
     */
    private final GetProperty props;
    private final Context context;

    private UserProfile_(
            Context context,
            User_ user,
            Entry entry,
            GetProperty props) {
        this.context = context;
        this.user = user;
        this.entry = entry;
        this.props = props;
    }

    @Override
    public final User getUser() {
        return this.user;
    }

    @Override
    public final Entry getEntry() {
        return this.entry;
    }

    @Override
    protected final GetProperty delegate() {
        // Every GetProperty lookup on this profile reads from the stored props, which makes the
        // profile read-only.
        return props;
    }

}
