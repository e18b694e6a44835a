/*
 * Loop tag that walks the journals known to ServerAdmin's journal list and exposes each one to the
 * loop body as a scope variable. An optional types attribute narrows the set to the listed type
 * aliases. When the attribute is absent or cannot be parsed, every known journal is listed.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;

import java.util.LinkedHashSet;
import java.util.Set;

import tsi.admin.ServerAdmin;

public final class ServerKnownJournals extends SimpleIteratorLoopTag<JournalInfo<?>> {
    public static final String VAR_NAME_JOURNAL_INFO = "current.JournalInfo"; 
    
    public ServerKnownJournals(Configuration config) {
        super(config);
    }

    @Override
    protected final Iterable<? extends JournalInfo<?>> getValues(Scope scope, Scope localScope) {
        String typesStr = getAttributeValue(ATTR_TYPES, scope);
        if (typesStr != null) {
            Set<String> typeAliases = new LinkedHashSet<String>();
            // The LinkedHashSet keeps the aliases in attribute order and drops repeats; a false
            // return from the conversion falls through to the warning and then to the unfiltered
            // list.
            if (NativeTypeConversion.stringToList(typesStr, typeAliases)) {
                return ServerAdmin.getDbList().getKnownDbs(typeAliases);
            }
            Debug.sdltag.println("Unable to turn '", typesStr, "' into JournalConfig Types. Defaulting to all types.");
        }
        return ServerAdmin.getDbList().getKnownDbs();
    }
    
    @Override
    protected final void modifyScope(Scope scope, Iterable<? extends JournalInfo<?>> values, final JournalInfo<?> value, int loopCounter) {
        scope.setVariable(VAR_NAME_JOURNAL_INFO, value);
    }
    public static final String ATTR_TYPES = "types";
}
