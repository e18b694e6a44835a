/*
 * Stand-in for the security provider of the Jespa NTLM library (no registry serves it), which checks a user's NTLM
 * credentials with the domain controller named by jespa.bindstr. This stand-in asks that domain controller's
 * directory over LDAP (jespa.bindstr is its host[:port]): it finds the account by its sAMAccountName under the
 * directory's naming contexts and binds as it with the password given.
 */
package jespa.security;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class SecurityProvider {

    private final String url;

    public SecurityProvider(Map<String, String> properties) {
        String bindstr = properties.get("jespa.bindstr");
        if (bindstr == null || bindstr.isBlank()) {
            throw new IllegalArgumentException("jespa.bindstr is not set");
        }
        this.url = "ldap://" + bindstr.trim();
    }

    /** Checks the password of the account; a missing account or a wrong password is a bad-credentials failure. */
    public void authenticate(String domain, String username, String password) throws SecurityProviderException {
        if (username == null || password == null || password.isEmpty()) {
            throw new SecurityProviderException("No credentials for " + domain + "\\" + username, true);
        }
        String dn;
        try {
            InitialDirContext dc = new InitialDirContext(env(null, null));
            try {
                dn = find(dc, username);
            } finally {
                dc.close();
            }
        } catch (NamingException e) {
            throw new SecurityProviderException("The domain controller " + url + " failed: " + e, false);
        }
        if (dn == null) {
            throw new SecurityProviderException("No account " + domain + "\\" + username, true);
        }
        try {
            new InitialDirContext(env(dn, password)).close();
        } catch (AuthenticationException e) {
            throw new SecurityProviderException("Wrong password for " + domain + "\\" + username, true);
        } catch (NamingException e) {
            throw new SecurityProviderException("The domain controller " + url + " failed: " + e, false);
        }
    }

    private String find(InitialDirContext dc, String username) throws NamingException {
        Attribute contexts = dc.getAttributes("", new String[] { "namingContexts" }).get("namingContexts");
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[0]);
        for (int i = 0; contexts != null && i < contexts.size(); i++) {
            NamingEnumeration<SearchResult> found = dc.search(String.valueOf(contexts.get(i)), "(sAMAccountName={0})",
                    new Object[] { username }, controls);
            if (found.hasMore()) {
                return found.next().getNameInNamespace();
            }
        }
        return null;
    }

    private Hashtable<String, String> env(String dn, String password) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        if (dn != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, dn);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        return env;
    }
}
