/*
 * Builds an Active Directory principal around an ID that the constructor resolves through
 * ActiveDirectoryIDService from the type and encoded id. Most name, email, security ID, detail and
 * membership queries go through that ID, held in the adid field. mergeID folds a later-found ID
 * into the held one, or adopts it when none is held. preload loads group data once per principal,
 * choosing between the direct search and the subclass's indirect search from the LDAP
 * configuration.
 */
package tsi.sdk.admin.principal;

import com.bralatix.admin.ldap.HasLdapAttributes;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public abstract class ActiveDirectoryPrincipal
extends AbstractActiveDirectoryPrincipal
implements HasLdapAttributes
{
    /**
     * Set by the constructor and by mergeID, and read by every query without locking; volatile
     * makes a replacement in mergeID visible to other threads. It may be null when resolution
     * fails, and only isValid and getName check for that.
     */
    private volatile ActiveDirectoryID adid;

    public ActiveDirectoryPrincipal(ActiveDirectoryType type, String id, int cls, String encoding) {
        super(type, id, cls, encoding);
        this.adid = ActiveDirectoryIDService.getIDFromEncoding(type, id);
        // The object is still built when the ID is null, and isValid then reports false; the new
        // Throwable puts the constructing call's stack trace in the log.
        if (this.adid == null) {
        	Debug.logError(new Throwable(), "Initialized an active directory ID to null.");
        }
    }

    @Override
    public final boolean isValid() {
        return adid != null && adid.isValid();
    }

    @Override
    protected final void mergeID(ActiveDirectoryID adid) {
		// An existing ID takes in the new data through merge and keeps its identity; the argument
		// is adopted only when nothing is held yet.
		if (this.adid != null) {
            this.adid.merge(adid);
        }
        else {
        	this.adid = adid;
        }
        // This tests the argument, not the field, so a null argument is logged even when an
        // existing ID is kept.
        if (adid == null) {
        	Debug.logError(new Throwable(), "An Active Directory ID was set to null in mergeID.");
        }
    }

    @Override
    public final ActiveDirectoryID getADID() {
    	return adid;
    }

    @Override
	public final String getDefaultAccountName() {
        String sam = adid.get_sAMAccountName();
        String cn = adid.get_cn();
        // sAMAccountName is preferred and cn is the fallback; if both are null the result is null.
        return sam != null ? sam : cn;
    }

    @Override
	public final String getFullName() {
        String ret = adid.get_cn();
        if (ret == "Unknown") {
            ret = null;
        }
        return ret;
    }

    @Override
	public final String[] getEmailAddresses() {
        try {
            return adid.get_mail();
        } catch (NullPointerException e) {
            return new String[] {""};
        }
    }

    @Override
	public final String getSecurityId() {
        return adid.get_sid();
    }

    @Override
	public final String getName() {
        // With no ID, the encoding string given to the constructor serves as the name.
        if (adid == null) return encoding;
        String sam = adid.get_sAMAccountName();
        String cn = adid.get_cn();
        // When sam is missing or equals cn, cn alone is returned; otherwise sam "jdoe" with cn
        // "John Doe" gives "John Doe (jdoe)".
        if (sam == null || sam.equals(cn)) {
            return cn;
        }
        if (cn == "Unknown") {
            cn = sam;
        } else {
            cn += " (" + sam + ")";
        }
        return cn;
    }

    @Override
	public final void getMemberOf(Context context,Collection memberOf) {
        super.getMemberOf(context, memberOf);
        // Directory groups are appended after the superclass's memberships, and only when the
        // principal is visible in this context.
        if (isVisible(context)) {
            add(getActiveDirectoryMemberOf(), memberOf);
        }
    }

    protected final void add(Iterable<ActiveDirectoryID> iterator, Collection<Principal> collection) {
        for (ActiveDirectoryID id : iterator) {
            collection.add(id.getPrincipal());
        }
    }

    @Override
	public final void getDetails(Context context, Map<String,String> map) {
        super.getDetails(context, map);
        // The FormUtil calls below put a space after each comma, so "CN=A,DC=x" is shown as "CN=A,
        // DC=x".
        LdapAttributes attrs = adid.findAttributes(new String[] {"distinguishedName", "userPrincipalName"}, 1);
        String dn = SimpleProperties.loadString(attrs, "distinguishedName", "Unknown");
        String up = SimpleProperties.loadString(attrs, "userPrincipalName", "Unknown");
        if (attrs != null) {
            String ln = attrs.getLdapName();
            // Location is added only when the entry's LDAP name differs from its
            // distinguishedName, which avoids showing the same path twice.
            if(ln != null && !ln.equals(dn)) {
                map.put("Location", FormUtil.findReplace(ln, ",", ", "));
            }
        }
        if (dn != null) {
            map.put(i18n.core("acladmin_display_distinguished_name_label"), FormUtil.findReplace(dn, ",", ", "));
        }
        if (up != null) {
            map.put(i18n.core("acladmin_display_user_principal_name_label"), up);
        }
        String sid = getSecurityId();
        if (sid != null) {
            map.put("Security ID", sid);
        }
        // The ID's own details are added last, so its keys replace any earlier entries with the
        // same name.
        adid.addDetails(context, map);
    }

    @Override
	public final void preload(Collection alreadyLoaded) {
        // alreadyLoaded works as a visited set. This principal is added before loading, so a
        // repeat or cyclic preload of it stops here.
        if (!alreadyLoaded.contains(this)) {
            alreadyLoaded.add(this);
            // A setting of 1 selects the direct search; any other value goes to the subclass's
            // indirect search.
            if (atype().getLdapConfig().getGroupMembershipSearch() == 1) {
            	preloadForDirectGroupsSearch();
            }
            else {
            	preloadForIndirectGroupsSearch();
            }

            // A null ID is logged instead of aborting the preload.
            try {
                getADID().preload();
            } catch (NullPointerException e) {
                Debug.logError(e, "Encountered Null ADID.");
            }
        }
    }

    protected void preloadForDirectGroupsSearch() {
    	try {
    		getADID().loadMemberOfGroupsFromLdap();
    	} catch (NullPointerException e) {
    		Debug.logError(e, "Encountered Null ADID.");
    	}
    }

    protected abstract void preloadForIndirectGroupsSearch();

    @Override
	public final LdapAttributes getLdapAttributes(String[] attributes) {
    	return adid.findAttributes(attributes, 0);
    }

    @Override
	public final Iterable<ActiveDirectoryID> getActiveDirectoryMemberOf() {
        try {
        	return getADID().getActiveDirectoryMemberOf();
        }
        catch (NullPointerException e) {
        	// With no ID an empty set is returned, so callers such as add loop zero times.
        	return new HashSet<ActiveDirectoryID>();
        }
    }

    @Override
	public final boolean isActiveDirectoryGroupMember(ActiveDirectoryID group) {
        try {
        	return getADID().isActiveDirectoryGroupMember(group);
        }
        catch (NullPointerException e) {
        	return false;
        }
    }
}
