/*
 * Supplies the fixed user directory used when no journal is active: a PlaceholderUserDirectory
 * with constant names and capability flags. It differs from the import directory in permissions.
 * Its single visitor principal receives only the server-level permissions listed by
 * getVisitorPermissions. Authentication is still always allowed, and login is a no-op for one user
 * named "Visitor".
 */
package tsi.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.sdk.util.UserDirectoryUtil;

import java.util.EnumSet;
import java.util.Set;

//---------------------------------------------------------------------------
//---------------------------------------------------------------------------

/**
 * A simple placeholder user directory, for use when no journal is active.
 */
public final class NoJournalUserDirectory extends PlaceholderUserDirectory
{
   //========================================================================

   private static final Set<Permission> getVisitorPermissions()
   {
      // A new EnumSet on each call, so no caller can alter a shared set; only server
      // administration and login are granted.
      return EnumSet.of(Permission.SERVERADMIN,Permission.LOGIN);
   }

   //========================================================================

   public NoJournalUserDirectory()
   {
      // The default form uses an empty configuration named "none", a new registry of its own, and
      // USE mode.
      this(SimpleProperties.getEmptyConfiguration("none"),new DefaultTypeRegistry(),UserDirectory.Mode.USE);
   }

   public NoJournalUserDirectory(Configuration config, PrincipalType.Registry typeRegistry, UserDirectory.Mode mode)
   {
      super(config,typeRegistry,mode);
   }

   //========================================================================

   @Override
   public final String getName(){ return "no-journal"; }

   @Override
   public final String getDisplayName(){ return "No Journal"; }

   @Override
   public final String getShortDisplayName(){ return getDisplayName(); }

   @Override
   public final String getDescription(){ return "Automatically activated when there is no journal active"; }


   /**
    * Password recovery and keep-alive are off, while sign-in and sign-out are reported as
    * supported for every request.
    */
   @Override
   public final boolean getSupportsPasswordRecovery(){ return false; }

   @Override
   public final boolean getSupportsSignIn(TractionRequest req){ return true; }
   @Override
   public final boolean getSupportsSignOut(TractionRequest req){ return true; }

   @Override
   public final boolean getRequiresKeepAlive(TractionRequest req){ return false; }

   //------------------------------------------------------------------------

   @Override
   protected final PermissionsManager loadPermissionsManager(){ return UserDirectoryUtil.getSinglePrincipalSpecificServerPermissionsManager(this,getVisitorPrincipalProvider(),getVisitorPermissions()); }

   /**
    * Every authentication is allowed, so access is bounded only by the two permissions granted
    * above.
    */
   @Override
   protected final Authenticator loadAuthenticator(){ return UserDirectoryUtil.getAllAuthenticationAlwaysAllowedAuthenticator(this); }

   @Override
   protected final LoginManager loadLoginManager(){ return UserDirectoryUtil.getSingleUserNoOpLoginManager(this,"Visitor"); }

   //========================================================================
}
