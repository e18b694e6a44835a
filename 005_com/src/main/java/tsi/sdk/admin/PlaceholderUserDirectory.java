package tsi.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.AccountManager;
import com.bralatix.sdk.admin.AdminContext;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.PasswordManager;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalMapper;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.io.PrintWriter;
import java.util.function.Supplier;

import tsi.sdk.admin.principal.Visitor;

/**
 * Base class for no-journal, not-configurable user directories.
 */
public abstract class PlaceholderUserDirectory  extends UserDirectory
{

    /**
     * Each get() returns Visitor.getInstance(), so the principal is looked up when needed rather
     * than captured once.
     */
    protected static final Supplier<Principal> getVisitorPrincipalProvider()
    {
        return new Supplier<Principal>() {
            @Override
            public final Principal get() { return Visitor.getInstance(); }
        };
    }
    
    // instance
    
    private volatile PrincipalMapper principalMapper;
    
    private volatile PermissionsManager permissionsManager;
    
    private volatile Authenticator authenticator;
    
    private volatile LoginManager loginManager;
    
    private volatile GetProperty configurableProperties_;
    

    
    /**
     * Initializing a UserDirectory.
     */
    @Override
    public final void init(AdminContext adminContext) {
        super.init(adminContext);
        
        principalMapper = DefaultPrincipalMapper.getInstance(this);
        
        // configurableProperties_ is still null here unless loadInstance ran first; loadInstance
        // builds the components again with the stored properties.
        initComponents(configurableProperties_);
    }
    
    
    private final void initComponents(GetProperty configurableProperties) {
        // Components load in this order, and subclasses may use the directory inside their init
        // calls.
        permissionsManager = loadPermissionsManager(configurableProperties);
        
        authenticator = loadAuthenticator(configurableProperties);
        
        loginManager = loadLoginManager(configurableProperties);
    }
    
    
    protected abstract PermissionsManager loadPermissionsManager(GetProperty configurableProperties);
    
    protected abstract Authenticator loadAuthenticator(GetProperty configurableProperties);
    
    protected abstract LoginManager loadLoginManager(GetProperty configurableProperties);
    
    
    @Override public final PermissionsManager getPermissionsManager() { return permissionsManager; }

    @Override public final Authenticator getAuthenticator() { return authenticator; }

    @Override public final LoginManager getLoginManager() { return loginManager; }
    
    /**
     * Null return means these directories have no password or account management.
     */
    @Override public final PasswordManager getPasswordManager() { return null; }
    
    @Override public final AccountManager getAccountManager() { return null; }
    
    @Override public final PrincipalMapper getPrincipalMapper() { return principalMapper; }

    
    // serialization.
    
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter writer) {
        // Always false: this directory has no configuration that can be validated.
        return false;
    }

    @Override
    public final boolean loadInstance(GetProperty store) {
        configurableProperties_ = store;
        initComponents(configurableProperties_);
        return true;
    }

    @Override
    public final void saveInstance(GetPutProperty store) {
    }
    
    @Override public final boolean supportsTesting() { return false; }

}
