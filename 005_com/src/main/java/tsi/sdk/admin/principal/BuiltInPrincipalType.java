/*
 * Base for principal types tied to whichever user directory is current: getUserDirectory asks
 * AuthProvider for it on every call. The defaults here perform no lookup or email work. lookup
 * returns a new empty set, email completion and email search return null, and configuration
 * validation reports false.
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

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import tsi.auth.AuthProvider;

/**
 * A built in principal type that is associated with the current user directory.
 */
public abstract class BuiltInPrincipalType extends PrincipalType
{
    @Override
    public boolean validateConfiguration(final Configuration zconfig, final PrintWriter invalidErrorStream)
    {
        return false;
    }

    @Override
    public final UserDirectory getUserDirectory()
    {
        // No directory is kept in a field, so each call reflects whatever AuthProvider currently
        // reports.
        return AuthProvider.getCurrentUserDirectory();
    }

    @Override
    public Set<Principal> lookup(final Context context, final Project project, final LookupType lookupType, final Set<String> searchStrings, final LookupOptions options)
    {
        // A fresh mutable set is returned on each call, so callers adding to it do not affect one
        // another.
        return new HashSet<>();
    }

    @Override
    protected Set<EmailCompletion> completeEmailAddressesImpl(Context context, String startsWith, int maxResults, boolean includeInactive)
    {
        return null;
    }

    @Override
    protected Principal findByEmailAddress(final String emailAddress)
    {
        return null;
    }
}
