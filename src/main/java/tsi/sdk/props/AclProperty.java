/*
 * Wraps the ACL entries of a project, project defaults or the server, where the Type decides which
 * permission chars the entries are validated against. Loading turns a "data" map into
 * AclEntryProperty entries through ComplexPropertyList and validates each one. Saving validates
 * them again and writes them back as a map under "data". Changes stay in memory until saveInstance
 * or saveAcls is called. updatePrincipals renames or drops principals and merges entries that end
 * up sharing a principal.
 */
package tsi.sdk.props;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.acl.AclEntry_;
import tsi.sdk.admin.acl.Acl_;

/**
 * A wrapper for the ACL data of a project, project defaults or the server.
 *
 * - Use the factory methods to create instances.
 * - Save must be called for persistence.
 */
public final class AclProperty {

    public enum Type {
        PROJECT,
        PROJECT_DEFAULTS,
        SERVER;

        /**
         * Each constant has its own loader. A null raw value gives null; otherwise it builds an
         * AclProperty of this constant's type and fills it from the raw map string.
         */
        private final PropertyLoader<AclProperty> loader = new AbstractPropertyLoader<AclProperty>(AclProperty.class) {

            @Override
            public final AclProperty apply(String name, String rawValue) {
                if (rawValue == null)
                    return null;

                AclProperty acl = Type.this.createAclProperty();
                acl.loadInstance(rawValue);
                return acl;
            }
        };

        public final AclProperty createAclProperty() {
            return new AclProperty(Type.this);
        }

        /**
         * Matching ignores case, and null is treated as an empty name. Any unrecognised name falls
         * through to SERVER, so "Project" gives PROJECT but "proj" gives SERVER.
         */
        public static final Type fromName(String typeName) {
            switch (StringUtils.defaultString(typeName).toLowerCase()) {
                case "project":
                    return PROJECT;
                case "projectdefault":
                case "projectdefaults":
                case "project_defaults":
                    return PROJECT_DEFAULTS;
                default:
                    return SERVER;
            }
        }

        public final PropertyLoader<AclProperty> getPropertyLoader() {
            return loader;
        }
    }

    public static final AclProperty createInstanceForProject() {
        return Type.PROJECT.createAclProperty();
    }

    public static final AclProperty createInstanceForProjectDefaults() {
        return Type.PROJECT_DEFAULTS.createAclProperty();
    }

    public static final AclProperty createInstanceForServer() {
        return Type.SERVER.createAclProperty();
    }

    public static final AclProperty createInstance(String typeName) {
        return Type.fromName(typeName).createAclProperty();
    }

    /**
     * Load the ACL data encoded as a map string, validate it as project ACLs
     * and save it into the "acl" namespace of the given project store.
     * Does nothing when the encoding is blank.
     */
    public static void fixAclsForNewProject(String aclsDataEncodingFromTemplate, GetPutProperty projectStore) {
        if (StringUtils.isBlank(aclsDataEncodingFromTemplate))
            return;

        HashMap<String, String> rawMap = new HashMap<>();
        AclProperty acl = AclProperty.createInstanceForProject();

        // The load validates the entries against the project permissions, and the save into the
        // "acl" namespace validates them a second time.
        NativeTypeConversion.string2map(aclsDataEncodingFromTemplate, rawMap);
        acl.loadInstance(rawMap);
        acl.saveInstance(projectStore.getNamespace("acl"));
    }

    ///////////////////////////////////////////////////////////////

    public static final String PROP_DATA = "data";
    public static final String PROP_PRINCIPALS = "principals";

    /**
     * ComplexPropertyList fills the given acls list from the map. Each entry is then validated,
     * which rewrites its masks and permission strings in place.
     */
    private static final ArrayList<AclEntryProperty> map2acls(Map<String, String> map, String permissions) {
        ArrayList<AclEntryProperty> acls = new ArrayList<>();
        ComplexPropertyList<AclEntryProperty> list = new ComplexPropertyList<>(null, acls, AclEntryProperty.class);

        list.loadInstance(SimpleProperties.asGetProperty(map));

        for (AclEntryProperty prop : acls) {
            prop.validate(permissions);
        }

        return acls;
    }

    /**
     * Validation changes the caller's entry objects, so entries held by an AclProperty are updated
     * too. A null list skips validation but is still handed to ComplexPropertyList.
     */
    private static final HashMap<String, String> acls2map(List<AclEntryProperty> acls, String permissions) {
        if (acls != null) {
            for (AclEntryProperty prop : acls) {
                prop.validate(permissions);
            }
        }

        HashMap<String, String> map = new HashMap<>();
        ComplexPropertyList<AclEntryProperty> list = new ComplexPropertyList<>(null, acls, AclEntryProperty.class);

        list.saveInstance(SimpleProperties.asGetPutProperty(map));
        return map;
    }

    /**
     * Validate the entries with the project permissions and save them into the
     * "data" map of the given store.
     */
    public static final void saveAclsForProject(GetPutProperty store, List<AclEntryProperty> entrylist) {
        // Uses the same permission chars that getPermissions returns for the PROJECT and
        // PROJECT_DEFAULTS types.
        SimpleProperties.saveMap(
            store,
            PROP_DATA,
            acls2map(entrylist, "aorDhFCwedWOcKMRLBbk0XA"));
    }

    ///////////////////////////////////////////////////////////////

    private final Type type;

    /**
     * Stays null until a loadInstance call. The getters return empty lists on null, but
     * updatePrincipals and saveInstance use it as it is, so a load must come first.
     */
    private volatile List<AclEntryProperty> entries;

    private AclProperty(Type type) {
        this.type = type;
    }

    public final boolean isForProject() {
        switch (type) {
            case PROJECT:
            case PROJECT_DEFAULTS:
                return true;
            default:
                return false;
        }
    }

    public final boolean isForDefaults() {
        switch (type) {
            case PROJECT_DEFAULTS:
                return true;
            default:
                return false;
        }
    }

    /**
     * These chars are the source permissions passed to AclEntryProperty.validate. The project
     * string contains 'a', so the 'a' rules restrict entries there. The server string has no 'a',
     * so those rules never apply to server entries.
     */
    public String getPermissions() {
        switch (type) {
            case PROJECT:
            case PROJECT_DEFAULTS:
                return "aorDhFCwedWOcKMRLBbk0XA";
            default:
                return "lSUpsuvfEPI";
        }
    }

    public final List<AclEntryProperty> getAclEntryProperties() {
        if (entries == null)
            return new ArrayList<>(0);
        return new ArrayList<>(entries); // a copy, so changes to it don't affect this ACL
    }

    public final List<AclEntry_> getAclEntries() {
        if (entries == null)
            return ImmutableList.of();
        // Each call maps the current entries to new AclEntry_ objects.
        return entries.stream().map(AclEntryProperty::toAclEntry)
            .collect(Collectors.toList());
    }

    /**
     * The entries in sorted order, for editing.
     */
    public final List<AclEntry_> getAclEntriesForEditing() {
        if (entries == null)
            return ImmutableList.of();
        return entries.stream().map(AclEntryProperty::toAclEntry)
            .sorted()
            .collect(Collectors.toList());
    }

    public Acl getPropBasedAcl() {
        return new Acl_(getAclEntries());
    }

    ///////////////////////////////////////////////////////////////
    // WARNING: Implementation Has Merging!
    ///////////////////////////////////////////////////////////////

    public void updatePrincipal(Principal original, Principal updated) {
        HashMap<Principal, Principal> map = new HashMap<>();
        map.put(original, updated);
        updatePrincipals(map);
    }

    public void updatePrincipals(Map<Principal, Principal> original2updated) {
        // The LinkedHashMap keeps each principal at the position of its first entry. For example,
        // with entries A, B, A2 and the map B to A, the result is a single entry for A merging all
        // three.
        Map<Principal, AclEntryProperty> updated = new LinkedHashMap<Principal, AclEntryProperty>();

        for (AclEntryProperty cur : entries) {
            Principal op = cur.getPrincipal();

            if (!original2updated.containsKey(op)) {
                // not in the map: keep it, merging entries of the same principal
                updated.merge(op, cur, AclEntryProperty::mergeEntries);
            } else {
                Principal np = original2updated.get(op);
                if (np == null) {
                    // mapped to null: the entry is dropped
                } else {
                    // several principals may map to the same one; their entries are merged
                    updated.merge(np, cur.withDifferentPrincipal(np), AclEntryProperty::mergeEntries);
                }
            }
        }

        // Only the in-memory list is replaced; saveInstance must still be called to persist the
        // change.
        entries = new ArrayList<>(updated.values());
    }

    ///////////////////////////////////////////////////////////////

    public boolean loadInstance(GetProperty store) {
        HashMap<String, String> map = new HashMap<>();
        SimpleProperties.loadMap(store, PROP_DATA, map);
        return loadInstance(map);
    }

    public boolean loadInstance(String rawDataValue) {
        HashMap<String, String> map = new HashMap<>();
        NativeTypeConversion.string2map(rawDataValue, map);
        return loadInstance(map);
    }

    public boolean loadInstance(Map<String, String> map) {
        // Entries come back already validated against this type's permissions, and the result is
        // true whatever the map holds.
        entries = map2acls(map);
        return true;
    }

    public void saveInstance(GetPutProperty store) {
        // The entries are validated once more with this type's permissions before they are written
        // under "data".
        saveAcls(store, entries);
    }

    /**
     * The editing interface works on this same instance, so its edits change this ACL's entries.
     */
    public AclPropertyInterface getAclEditingInterface() {
        return new AclPropertyInterface(AclProperty.this);
    }

    ///////////////////////////////////////////////////////////////

    public final void saveAcls(GetPutProperty store, List<AclEntryProperty> entrylist) {
        SimpleProperties.saveMap(
            store,
            PROP_DATA,
            acls2map(entrylist, getPermissions()));
    }

    public final ArrayList<AclEntryProperty> map2acls(Map<String, String> map) {
        return map2acls(map, getPermissions());
    }

    public final HashMap<String, String> acls2map(List<AclEntryProperty> acls) {
        return acls2map(acls, getPermissions());
    }
}
