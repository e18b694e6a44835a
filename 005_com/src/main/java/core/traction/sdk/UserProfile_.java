/*
 * Builds a read-only property view of a user's profile and exposes it through the forwarding
 * property base, alongside the user and the profile entry. createInstance collects values in
 * layers into one map: an external principal's details, then the visible fields of the classic
 * profile form, then comment data and chosen custom properties of the profile entry. Later layers
 * overwrite earlier keys. Which form fields are visible depends on the viewer's profile-detail
 * permission and address-book access. Users who are not named accounts get no entry and an empty
 * property set.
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
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.ProfileForm;

/**
 * Implementation of UserProfile
 *
 */
public final class UserProfile_ extends ForwardingGetProperty
    implements UserProfile
{
   /**
    * Form fields that never become profile properties; they are matched on the raw form field
    * name, before any prefix is stripped.
    */
   private static final Set<String> CLASSIC_PROFILE_FORM_FIELDS_SKIP = ImmutableSet.of(
         "project",
         "title",
         "content",
         ProfileForm.ENTRY_FIELD_NAME_USER_ID,
         ProfileForm.USER_PROFILE_FQID,
         "profile_visitor_see_profile",
         "profile_others_see_profile",

         SimplePropertyNameMapper.ns("relationships", "count")
   );

   /**
    * These names stay visible even when the viewer cannot see profile details; they are matched
    * after the prefix is stripped.
    */
   private static final Set<String> PROFILE_PROPERTY_NAMES_ALWAYS_VISIBLE = ImmutableSet.of(
         "firstname",
         "lastname",
         "longname"
   );

   /**
    * Contact and address properties, visible only to viewers who can see profile details and who
    * also have address-book access.
    */
   private static final Set<String> PROFILE_PROPERTY_NAMES_ADDRESS = ImmutableSet.of(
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
         "jabber"
   );

   public static final UserProfile createInstance(final Context context, final User_ user)
   {
      Objects.requireNonNull(context, "Context");
      Objects.requireNonNull(user, "User");
      // Non-named accounts skip both the entry lookup and the form load.
      if (!user.isNamedAccount())
      {
         // quick return when there isn't enough information about the user
         return new UserProfile_(context, user, null, SimpleProperties.emptyGetProperty());
      }

      final Entry entry = getProfileEntry(context, user);

      return new UserProfile_(
            context,
            user,
            entry,
            SimpleProperties.asGetProperty(getProfileProperties(context, user, entry), "profile for " + user));
   }

   private static final Entry getProfileEntry(final Context context, final User_ user)
   {
      // Without a stored profile entry id there is no entry, and the entry layer falls back to
      // default comment values.
      final TractionId userProfileEntryId = user.getUserDataInterpreter().getProfileEntryId();
      if (userProfileEntryId == null)
      {
         return null;
      }

      try
      {
         // The entry is read with a clean journal request rather than with the caller's request
         // state.
         return context.getJournal().getEntry(userProfileEntryId, context.createCleanJournalRequest());
      }
      catch (final AuthenticationException noAccess)
      {
         // NOP. user may not have access to the profile entry
      }
      catch (final JournalException e)
      {
         // Other journal failures are logged and also end in null, so callers cannot tell a failed
         // load from a missing entry.
         Debug.logError(e, "Failed to load user profile entry " + userProfileEntryId);
      }

      return null;
   }

   private static final Map<String, String> getProfileProperties(final Context context, final User_ user, final Entry entry)
   {
      final Map<String, String> profileProperties = new HashMap<>();

      final Principal principal = user.getPrincipalImpl();
      // Only a valid external principal adds values. They go straight into the map and can be
      // overwritten later: if the principal sets firstname and the form has profile_firstname, the
      // form value wins, and an entry custom property named firstname would win over both.
      if (principal.isValid() && principal.isExternal())
      {
         // first priority is the external principal's details
         principal.addUserProfileDetails(context, SimpleProperties.asGetPutProperty(profileProperties));
      }

      // then take the classic profile form
      profileProperties.putAll(getClassicProfileFormValues(context, user));

      // and then the profile entry's properties
      profileProperties.putAll(getEntryProfileProperties(entry));
      return profileProperties;
   }

   private static final Map<String, String> getClassicProfileFormValues(final Context context, final User user)
   {
      // Both permissions are read once, before the form load, and applied to every field.
      final boolean canSeeProfileDetails = user.getPermissions(context).canSeeProfileDetails();
      final boolean accessAddressBook = context.getSecurityManager().checkAccessAddressBookQ();

      try
      {
         final HashMap<String, String> properties = new HashMap<>();
         properties.put("form", "profile");
         properties.put("userid", String.valueOf(user.getId()));

         final FormData form = FormsServiceUtil.getFormData(context, properties, new HashMap<>(), new HashMap<>());
         final Map<String, String> values = new HashMap<>();
         for (final Map.Entry<String, String> e : form.values.entrySet())
         {
            final String value = e.getValue();
            // Blank form values are dropped, so they never replace a value from the principal
            // layer.
            if (StringUtils.isBlank(value))
            {
               continue;
            }

            final String formFieldName = e.getKey();
            if (CLASSIC_PROFILE_FORM_FIELDS_SKIP.contains(formFieldName))
            {
               continue;
            }

            // Example: "profile_org_city" becomes "org_city", an address property that needs
            // address-book access.
            final String profilePropertyName = getClassicPropertyName(formFieldName);
            if (isProfilePropertyVisible(profilePropertyName, canSeeProfileDetails, accessAddressBook))
            {
               values.put(profilePropertyName, value);
            }
         }

         return values;
      }
      catch (final FormOperationException e)
      {
         // A form failure is logged and gives an empty map, so the profile keeps only the
         // principal and entry layers.
         Debug.logError(e, "Failed to load user profile information");
      }

      return ImmutableMap.of();
   }

   private static final String getClassicPropertyName(final String formFieldName)
   {
      // At most one prefix is stripped, and "profile_" is checked first; "property_phone" becomes
      // "phone", and names without either prefix stay as they are.
      if (formFieldName.startsWith("profile_"))
      {
         return formFieldName.substring("profile_".length());
      }

      if (formFieldName.startsWith("property_"))
      {
         return formFieldName.substring("property_".length());
      }

      return formFieldName;
   }

   private static final boolean isProfilePropertyVisible(final String profilePropertyName,
                                                         final boolean canSeeProfileDetails,
                                                         final boolean accessAddressBook)
   {
      // The order of checks matters: always-visible names pass even without detail permission,
      // address names need both permissions, and any other name needs only detail permission.
      if (PROFILE_PROPERTY_NAMES_ALWAYS_VISIBLE.contains(profilePropertyName))
      {
         return true;
      }

      if (!canSeeProfileDetails)
      {
         return false;
      }

      if (PROFILE_PROPERTY_NAMES_ADDRESS.contains(profilePropertyName))
      {
         // address book properties need special access
         return accessAddressBook;
      }

      return true;
   }

   private static final Map<String, String> getEntryProfileProperties(final Entry entry)
   {
      final Map<String, String> props = new HashMap<>();
      final PutProperty put = SimpleProperties.asPutProperty(props);

      // Without an entry the comment keys still get values (false, 0 and an empty URL), so these
      // keys are always present.
      if (entry == null)
      {
         // when an entry does not exist we pass only comments information
         put.putBooleanProperty("hascomments", false);
         put.putIntProperty("commentscount", 0);
         put.putProperty("commentsurl", "");

         return props;
      }

      // The current scope of the entry's context supplies both the URL generator for the permalink
      // and the variable naming extra properties.
      final Scope scope = entry.getContext().getCurrentScope();

      final int threadSize = entry.getCommentThread().getCount();
      put.putBooleanProperty("hascomments", threadSize > 0);
      put.putIntProperty("commentscount", threadSize);
      put.putProperty("commentsurl", entry.getPermalink(scope.getCurrentUrlGenerator()));

      // The variable names entry properties to copy; it may be a delimited string, a collection,
      // any other iterable, an iterator, or some other object whose toString is split the same way
      // as a string.
      final Object customProps = scope.getVariable("fillFromCustomEntryProperties");
      if (customProps != null)
      {
         final Stream<?> stream;
         // A blank string fails this test and reaches the final branch, where its toString is
         // split.
         if (customProps instanceof CharSequence && StringUtils.isNotBlank((CharSequence) customProps))
            { stream = StringUtil.getTrimmedNonEmptyListElements((CharSequence) customProps); }
         else if (customProps instanceof Collection<?>)
            { stream = ((Collection<?>) customProps).stream(); }
         else if (customProps instanceof Iterable<?>)
            { stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(((Iterable<?>) customProps).iterator(), Spliterator.ORDERED), false); }
         else if (customProps instanceof Iterator<?>)
            { stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize((Iterator<?>) customProps, Spliterator.ORDERED), false); }
         else
            { stream = StringUtil.getTrimmedNonEmptyListElements(customProps.toString()); }

         final GetProperty entryProps = entry.getProperties();
         // Null names are dropped, and each remaining name is looked up in the entry's properties;
         // a listed name such as commentscount can replace the comment value set above.
         stream
               .filter(Objects::nonNull)
               .map(Object::toString)
               .forEach(name -> CollectionsUtil.putIfNotNull(name, entryProps.getProperty(name), props));
      }

      return props;
   }

   private final Context context;

   private final User_ user;

   /**
    * Null when the user is not a named account, has no profile entry id, or the entry could not be
    * read.
    */
   private final Entry entry;

   /**
    * The merged profile map; every property read goes to it through delegate().
    */
   private final GetProperty props;

   private UserProfile_(final Context context,
                        final User_ user,
                        final Entry entry,
                        final GetProperty props)
   {
      this.context = context;
      this.user = user;
      this.entry = entry;
      this.props = props;
   }

   @Override
   public final User getUser()
   {
      return this.user;
   }

   @Override
   public final Entry getEntry()
   {
      return this.entry;
   }

   @Override
   protected final GetProperty delegate()
   {
      return this.props;
   }
}
