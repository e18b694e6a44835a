/*
 * Base for built-in principal types that hold a required user directory. Its default lookup
 * returns a new empty set on each call, while email completion and email lookup return null. A
 * subclass that supports searching must override these.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class BuiltInPrincipalType
  extends PrincipalType
{
  protected final UserDirectory directory;

  public BuiltInPrincipalType(final Configuration configuration, final UserDirectory directory)
  {
    super(configuration);

    // Throws NullPointerException with the message "UserDirectory" when no directory is given, so
    // getUserDirectory never returns null.
    Objects.requireNonNull(directory, "UserDirectory");

    this.directory = directory;
  }

  @Override
  public final UserDirectory getUserDirectory()
  {
    return this.directory;
  }

  @Override
  public Set<Principal> lookup(Context context, Project project, LookupType searchType, Set<String> searches,
    LookupOptions options)
  {
    return new HashSet<Principal>();
  }

  @Override
  protected Set<EmailCompletion> completeEmailAddressesImpl(Context context, String text, int limit, boolean activeQ)
  {
    return null;
  }

  @Override
  protected Principal findByEmailAddress(String emailAddress)
  {
    return null;
  }

}
