/*
 * Generates a key pair in the server's "keys" keystore. The constructor obtains the keystore
 * wrapper through ManageTrustStore. The generate trigger reads the X.500 name fields and key
 * parameters from the URL, creates the key under the alias "traction", saves the store and
 * redirects to the trust store view for "keys". modifyScopeOther pre-fills the common name from
 * the server authority.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.Collections;

import tsi.admin.ServerAdmin;
import tsi.admin.security.KeyStoreWrapper;
import tsi.admin.security.SecurityAdmin;
import tsi.admin.security.X500Wrapper;

public class GenKey extends AdminDialog
{
    public static final String TRIGGER_GENERATE = "generate";

    public static final String PARAM_VALIDITY = "validity";
    public static final String PARAM_KEYSIZE = "keysize";
    public static final String PARAM_KEYALG = "keyalg";
    public static final String PARAM_CN = "cn";
    public static final String PARAM_OU = "ou";
    public static final String PARAM_O = "o";
    public static final String PARAM_L = "l";
    public static final String PARAM_S = "s";
    public static final String PARAM_C = "c";

    private final KeyStoreWrapper store;
    
    public GenKey(ViewAssembly assembly)
    {
        super(assembly);
        // The wrapper is resolved once at construction, so processing and scope building use the
        // same store.
        this.store = ManageTrustStore.getKeyStoreWrapperOrForceSetPassword(this.context, SecurityAdmin.StandardKeyStoreType.KEYS, Collections.emptyList());
    }

    @Override
    protected AdminType getAdminType()
    {
        return AdminType.SERVER;
    }

    @Override
    protected void process(String trigger)
    throws IOException
    {
        switch (trigger)
        {
            // Apply and Reset only clear the dirty flag.
            case "Apply", "Reset" ->
            {
                this.isDirty = false;
            }

            case TRIGGER_GENERATE ->
            {
                // The browser ID is checked before any key is generated.
                ctx().checkBrowserIdX();
                genKey();
            }

            // A null trigger needs its own case, since a switch on a null String without case null
            // throws NullPointerException.
            case null, default ->
            {
            }
        }
    }

    @Override
    protected void modifyScopeOther(Scope scope)
    {
        super.modifyScopeOther(scope);

        this.store.modifyScope(scope);
        
        String cn = ServerAdmin.getServerDataInterpreter().getAuthority(false);
        if (cn != null)
        {
            // Any port is cut off the authority, so "host:8443" becomes "host". A null authority
            // is saved as null.
            int ix = cn.indexOf(':');
            if (ix != -1)
                cn = cn.substring(0, ix);
        }

        SimpleProperties.saveString(scope, PARAM_CN, cn);
    }

    private final void genKey()
    throws IOException
    {
        CTractionUrl url = this.context.getUrl();
        
        X500Wrapper x500 =
            new X500Wrapper(SimpleProperties.loadString(url, PARAM_CN),
                            SimpleProperties.loadString(url, PARAM_OU),
                            SimpleProperties.loadString(url, PARAM_O),
                            SimpleProperties.loadString(url, PARAM_L),
                            SimpleProperties.loadString(url, PARAM_S),
                            SimpleProperties.loadString(url, PARAM_C));

        // Missing parameters default to RSA, a 2048-bit key and 365 days of validity.
        boolean genKeyResult = this.store.generateKey("traction",
                                                      SimpleProperties.loadString(url, PARAM_KEYALG, "RSA"),
                                                      SimpleProperties.loadInt(url, PARAM_KEYSIZE, 2048),
                                                      SimpleProperties.loadInt(url, PARAM_VALIDITY, 365),
                                                      x500);
        
        // Only a successful generation saves the store and redirects; on false the dialog stays
        // and nothing is saved.
        if (genKeyResult)
        {
            this.store.save();

            // go back to the manage truststore view
            TractionUrl newurl = url.copy();
            newurl.setType("managetruststore");
            newurl.setParameter("name", "keys");
            this.context.sendRedirectAndCompleteView(newurl.toString(), false);
        }
    }
}
