/*
 * Abstract base for user records keyed by an integer id, with subclasses supplying a property
 * store through getProperties. Active status, display name and principal encoding are all read
 * from that store. matchesQuery, which UserDataQuery.asPredicate uses, first runs a basic check on
 * the email requirement and active status, then a text match through UserDataInterpreter.
 * DEFAULT_USER_DATA is a fixed read-only record backed by the master user defaults.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.UserQuery;

import core.traction.journal.record.PasswordField;
import core.traction.journal.record.UserField;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.MasterPropStore;

public abstract class UserData extends NamedAtomData<Integer> {

   public static final Function<UserData, UserField> DATA2FIELD = new Function<UserData, UserField>() {
      @Override
      public final UserField apply(final UserData data) {
         return UserField.fromUserData(data);
      }
   };

   public static final String USER_PROPERTY_NAME_INACTIVE = "inactive";

   public static final String MAP_PROP_NAME_USER_ID = "user_id";

   /**
    * Returns non-negative ids and the three listed negative ids unchanged, and maps every other
    * negative id to -1. For example, 5 gives 5, -69 gives -69, and -50 gives -1.
    */
   public static final int getUseUserDataIdKey(final int id) {
      switch (id) {
         case -126:
         case -69:
         case -1:
            return id;
         default:
            if (id >= 0)
               return id;
            return -1;
      }
   }

   /**
    * Its id of -200 is not among the ids getUseUserDataIdKey keeps, so that method maps it to -1.
    * Its properties come from the read-only master defaults and cannot be modified, and asking for
    * its password history throws.
    */
   public static final UserData DEFAULT_USER_DATA = new UserData(-200, "(default)", null) {
      @Override
      public final boolean hasModifiableProperties() {
         return false;
      }

      @Override
      public final GetProperty getProperties() {
         return MasterPropStore.getUserDefaultsReadOnly();
      }

      @Override
      public final Iterator<PasswordField> getPasswordHistory(final Date startDate, final int minPasswords)
         throws UnsupportedOperationException {
         throw new UnsupportedOperationException();
      }
   };

   protected UserData(final int id, final String name, final UUID uuid) {
      super(id, name, uuid);
   }

   @Override
   public String getTypeName() {
      return "UserData";
   }

   @Override
   public boolean isActive() {
      // A user counts as active unless the "inactive" property loads as true.
      return !SimpleProperties.loadBoolean(getProperties(), USER_PROPERTY_NAME_INACTIVE);
   }

   @Override
   public String getDisplayName() {
      // A missing "longname" property gives an empty string, because trimToEmpty turns null into
      // "".
      return StringUtils.trimToEmpty(SimpleProperties.loadString(getProperties(), "longname"));
   }

   public String getPrincipalEncoding() {
      return SimpleProperties.loadString(getProperties(), "principal");
   }

   /**
    * Implementations may throw UnsupportedOperationException, as DEFAULT_USER_DATA does.
    */
   public abstract Iterator<PasswordField> getPasswordHistory(final Date startDate, final int minPasswords) throws UnsupportedOperationException;

   public final boolean matchesQuery(final UserDataQuery query) {
      final UserQuery sdkQuery = query.getUserQuery();
      final UserDataInterpreter interp = UserDataInterpreter.getInstance(this);
      // The text match runs only after the cheaper basic checks pass.
      if (matchesBasicQuery(sdkQuery, interp)) {
         if (interp.matchesTextQuery(query))
            return true;
      }
      return false;
   }

   private final boolean matchesBasicQuery(final UserQuery sdkQuery, final UserDataInterpreter interp) {

      // Off by default; when the query enables it, users without any email address are rejected
      // before the status check.
      if (SimpleProperties.loadBoolean(sdkQuery.getProperties(), "users_require_email_address", false)) {
         if (!interp.getEmailAddresses().hasAny())
            return false;
      }
      if (!sdkQuery.getStatusFilter().matchesActiveStatus(isActive()))
         return false;

      return true;
   }// matchesBasicQuery
}
