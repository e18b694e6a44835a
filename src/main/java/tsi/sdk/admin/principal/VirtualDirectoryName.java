/*
 * Represents a directory principal identified by its LDAP distinguished name, so its id, equality
 * and hash all follow getCurrentLdapName. Instances come from fetched directory attributes, from a
 * name marked invalid, or from stored metadata, and attribute lookups go back to the type's LDAP
 * connector with that same name.
 */
package tsi.sdk.admin.principal;

import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConnector;
import com.bralatix.admin.ldap.LdapQueryOption;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An {@link ActiveDirectoryID} that uses the distinguishedName as the id.
 */
public class VirtualDirectoryName extends ActiveDirectoryID {

	/**
	 * Metadata key under which the distinguished name is stored; load reads the id from it.
	 */
	private final static String PROP_NAME_ID = "dn";

    public final static VirtualDirectoryName createInstance(final ActiveDirectoryType type, final LdapAttributes attrs) {
        // The id is the name reported by the attributes, which are then attached only if none are
        // set yet.
        final VirtualDirectoryName ret = new VirtualDirectoryName(type,attrs.getLdapName());
        ret.setLdapAttributesIfUnset(attrs);
        return ret;
    }

    public static final VirtualDirectoryName createInvalidInstance(ActiveDirectoryType adType, String ldapName) {
        final VirtualDirectoryName ret = new VirtualDirectoryName(adType,ldapName);
        // Attaches LDAP data created as invalid for the same name.
        ret.setLdapDataIfUnset(LdapData.createInvalidInstanceWithLdapName(ldapName));
        return ret;
    }

    public static final VirtualDirectoryName load(final ActiveDirectoryType adType, final String ldapName, final PrincipalMetadataCollection adidData) {
        // The id comes from the stored "dn" property, not from a directory query.
        final VirtualDirectoryName ret = new VirtualDirectoryName(adType,adidData.asGetProperty().getProperty(PROP_NAME_ID));
        return ret;
    }

    public VirtualDirectoryName(final ActiveDirectoryType type, final String ldapName) {
        super(type,ldapName);
    }

    @Override
    public LdapAttributes findAttributes(final String[] attributes, final Set<LdapQueryOption> options) {
        final LdapConnector ldap = this.adType.getLdapConnector();
        // Queries by the current distinguished name, the same value equals and hashCode use.
        return ldap.getAttributesOf(getCurrentLdapName(), attributes, options);
    }

    @Override public final boolean equals(final Object other) {
        if(other instanceof VirtualDirectoryName) {
            return Objects.equals(this.getCurrentLdapName(),((VirtualDirectoryName)other).getCurrentLdapName());
        }
        return false;
    }
    @Override public final int hashCode() {
        return Objects.hash(getCurrentLdapName());
    }
    @Override public final String getId() {
        return this.getCurrentLdapName();
    }

    @Override public void addDetails(final Context context, final Map<String,String> details) {
    }

    @Override
    protected final boolean saveImpl(final GetPutProperty properties) {
        return false;
    }
}
