/*
 * Looks up Active Directory users and groups over LDAP and turns matching directory entries into
 * principals. init must run first: it builds the NTLM and LDAP configs from the directory, then
 * the connector from the LDAP config, and every other method reads those fields. lookup and
 * findByEmailAddress share one path: query the connector, skip entries that have no name attribute
 * or have bit 0x2 set in userAccountControl, then map each remaining entry through
 * ActiveDirectoryIDService. create_id builds GUID-based ids, either from a string or from an
 * entry's objectGUID;binary attribute.
 */
package tsi.sdk.admin.principal;

import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.admin.ldap.LdapConnector;
import com.bralatix.admin.ntlm.NtlmConfig;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class ActiveDirectoryType extends PrincipalType {

    public static final String NAME = "ad";

    protected NtlmConfig ntlm;
    protected LdapConfig ldap;
    protected LdapConnector connector;
    protected UserDirectory directory;

    /**
     * The order matters: the connector is created from the LDAP config, so ldap must be assigned
     * first.
     */
    @Override
    public void init(UserDirectory directory) {
        this.directory = directory;
        this.ntlm = NtlmConfig.create(directory);
        this.ldap = LdapConfig.create(true, directory);
        this.connector = LdapConnector.create(ldap);
    }

    public NtlmConfig getNtlmConfig() {
        return ntlm;
    }

    public LdapConfig getLdapConfig() {
        return ldap;
    }

    public LdapConnector getLdapConnector() {
        return connector;
    }

    public UserDirectory getUserDirectory() {
        return directory;
    }

    @Override
	public Principal createPrincipal(String type, String id, String encoding) {
        // Only the literal "g" takes the first branch; any other value, including null, gets 3.
        if ("g".equals(type)) {
            return new CachedActiveDirectoryPrincipal(this,id,2,encoding);
        }
        else {
            return new CachedActiveDirectoryPrincipal(this,id,3,encoding);
        }
    }

    @Override
	public Principal[] lookup(Project project, LookupType type, String search) {
        // An invalid LDAP config gives an empty result without querying the server.
        if (!ldap.isValid()) return new Principal[0];
        ArrayList<Principal> ret = new ArrayList<Principal>();
        try {
            // Only the text after the first backslash is kept, so "CORP\jdoe " becomes "jdoe" once
            // trimmed below.
            int slash = search.indexOf('\\');
            if (slash != -1) {
                search = search.substring(slash + 1);
            }
            search = search.trim();
            String filterExpr;
            // Email searches use the user-or-email filter; User and any other kind fall to the
            // user filter.
            switch (type) {
                case Group:
                    filterExpr = ldap.getLookupGroup();
                    break;
                case Email:
                    filterExpr = ldap.getLookupUserOrEmail();
                    break;
                default:
                    filterExpr = ldap.getLookupUser();
                    break;
            }
            // With an empty search, "*{0}*" would become "**"; rewriting it to "{0}*" leaves a
            // single "*" wildcard.
            if (search.length()==0) {
                filterExpr = FormUtil.findReplace(filterExpr, "*{0}*", "{0}*");
            }
            Object[] filterArgs = new String[]{search};
            LdapAttributes[] la = connector.findAttributes(filterExpr, filterArgs, ldap.getActiveDirectoryAttributes());
            for (int i = 0; i < la.length; i++) {
                LdapAttributes attrs = la[i];
                // Groups are named by the group-name key and users by the full-name key; entries
                // missing that attribute are skipped.
                String cn = SimpleProperties.loadString(attrs, type.isGroup() ? ldap.getGroupNameKey() : ldap.getFullNameKey(), null);
                if (cn != null) {
                	// A missing userAccountControl reads as 0, so the entry counts as enabled.
                	long ctrlmask = SimpleProperties.loadLong(attrs, "userAccountControl", 0L);

					if ((ctrlmask & 0x2) == 0)		// Filter out disabled accounts
                	{
                        Principal hit = newPrincipalFromAttributes(attrs);
                        if (hit != null) {
                            ret.add(hit);
                        }
					}
                }
            }
        } catch (NamingException e) {
            // lookup declares no checked exceptions, so what wrapNamingException returns must be
            // unchecked.
            throw LdapConfig.wrapNamingException(e);
        }
        return ret.toArray(new Principal[ret.size()]);
    }

    @Override
	public Principal findByEmailAddress(String email) {
        // Only enabled entries that have a full name are collected, as in lookup.
        ArrayList<Principal> ret = new ArrayList<Principal>();
        LdapAttributes[] la = connector.lookupExactEmail(email, ldap.getActiveDirectoryAttributes());
        for (int i = 0; i < la.length; i++) {
            LdapAttributes attrs = la[i];
            String cn = SimpleProperties.loadString(attrs,ldap.getFullNameKey(),null);
            if (cn != null) {
            	long ctrlmask = SimpleProperties.loadLong(attrs, "userAccountControl", 0L);

				if ((ctrlmask & 0x2) == 0)		// Filter out disabled accounts
            	{
					try {
						Principal hit = newPrincipalFromAttributes(attrs);
					    if (hit != null) {
					        ret.add(hit);
                        }
					} catch (NamingException e) {
						e.printStackTrace();
						// An entry that cannot be built leaves the match ambiguous.
						return null;
					}
				}
            }
        }
        // An address is resolved only when it is unambiguous: one hit returns it, while zero hits
        // or two hits return null.
        return ret.size() == 1 ? ret.get(0) : null;
    }

    /**
     * Returns null when the service yields no id for the entry; a NamingException propagates to
     * the caller.
     */
    public final Principal newPrincipalFromAttributes(LdapAttributes attrs) throws NamingException {
    	Debug.ldap.println("ActiveDirectoryType.newPrincipalFromAttributes: ", attrs.getLdapName());
    	ActiveDirectoryID id = ActiveDirectoryIDService.getIDFromLdapAttributes(this, attrs);
        return id != null ? id.getPrincipal() : null;
    }

    public ActiveDirectoryID getIdFromDN(String ldapName) {
    	return ActiveDirectoryIDService.getIDFromDN(this, ldapName);
    }

    public ActiveDirectoryID create_id(String id) {
        // A string that string2guid cannot parse gives null rather than an id.
        byte[] guid = ActiveDirectoryGUID.string2guid(id);
        if (guid == null) {
            return null;
        }
        return new ActiveDirectoryGUID(this, guid);
    }

    public ActiveDirectoryID create_id(LdapAttributes attrs) {
        try {
            if (attrs == null) return null;
            // Entries without a binary objectGUID yield null, and so does a NamingException, which
            // is logged to Debug.log instead of thrown.
            Attribute guid = attrs.get("objectGUID;binary");
            if (guid == null) return null;
            return new ActiveDirectoryGUID(this, (byte[])guid.get(), attrs);
        } catch (NamingException e) {
            e.printStackTrace(Debug.log);
        }
        return null;
    }

    /**
     * Delegates completion entirely to the connector, with no config check or disabled-account
     * filtering here.
     */
    @Override
	public EmailCompletion[] completeEmailAddress(String search) {
        return connector.completeEmailAddress(search);
    }

    @Override
	public boolean validateConfiguration(Configuration config,PrintWriter errorStream) {
        return false;
    }
}
