/*
 * Supplies the fixed user directory active during journal import: a PlaceholderUserDirectory whose
 * name, display strings and capability flags are constants. Its permissions manager gives the
 * single visitor principal every permission. Its authenticator accepts every authentication, and
 * its login manager is a no-op for one user named "Visitor". These three pieces are supplied
 * through the protected load hooks it overrides.
 */
package tsi.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.sdk.util.UserDirectoryUtil;

//---------------------------------------------------------------------------
//---------------------------------------------------------------------------

/**
 * A simple placeholder user directory, holding a visitor-like system user, for use during journal import.
 */
public final class ImportJournal extends PlaceholderUserDirectory
{
   /**
    * The default form uses an empty configuration named "import", a new registry of its own, and
    * USE mode.
    */
   public ImportJournal()
   {
      this(SimpleProperties.getEmptyConfiguration("import"),new DefaultTypeRegistry(),UserDirectory.Mode.USE);
   }

   public ImportJournal(Configuration config, PrincipalType.Registry typeRegistry, UserDirectory.Mode mode)
   {
      super(config,typeRegistry,mode);
   }

   //========================================================================

   @Override
   public final String getName(){ return "import/rebuild/test"; }

   @Override
   public final String getDisplayName(){ return "Import Journal"; }

   /**
    * The short display name is the same "Import Journal" string.
    */
   @Override
   public final String getShortDisplayName(){ return getDisplayName(); }

   @Override
   public final String getDescription(){ return "Automatically activated during journal import"; }


   @Override
   public final boolean getSupportsPasswordRecovery(){ return false; }

   /**
    * Sign-in and sign-out are reported as supported for any request, while password recovery and
    * keep-alive are not.
    */
   @Override
   public final boolean getSupportsSignIn(TractionRequest req){ return true; }
   @Override
   public final boolean getSupportsSignOut(TractionRequest req){ return true; }

   @Override
   public final boolean getRequiresKeepAlive(TractionRequest req){ return false; }

   //------------------------------------------------------------------------

   @Override
   protected final PermissionsManager loadPermissionsManager(){ return UserDirectoryUtil.getSinglePrincipalAllPermissionsManager(this,getVisitorPrincipalProvider()); }

   /**
    * With the all-permissions manager above, any request authenticated here may do anything the
    * permission system allows.
    */
   @Override
   protected final Authenticator loadAuthenticator(){ return UserDirectoryUtil.getAllAuthenticationAlwaysAllowedAuthenticator(this); }

   @Override
   protected final LoginManager loadLoginManager(){ return UserDirectoryUtil.getSingleUserNoOpLoginManager(this,"Visitor"); }

}
