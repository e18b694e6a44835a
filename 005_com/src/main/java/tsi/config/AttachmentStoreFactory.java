/*
 * Keeps a registry of attachment stores keyed by name, filled by init from the "attachments"
 * subdirectory of a configuration directory. Named lookups read that map; a null name falls back
 * to the store named by the journal defaults' "attachmentstore" property.
 */
package tsi.config;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.file.AttachmentStore;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tsi.sdk.props.MasterPropStore;

public final class AttachmentStoreFactory
{
    private static final String STORE_DIR = "attachments";


    /**
     * ConcurrentHashMap rejects null keys, so getStore routes null away before calling get.
     */
    private final Map<String, AttachmentStore> name2store = new ConcurrentHashMap<>();


    public final void init(final String configdir)
    {
        final String dirpath = configdir + File.separator + STORE_DIR;
        ConfigurationUtils.createConfiguredElements(dirpath, name2store, AttachmentStore.class);
    }

    public final AttachmentStore[] getSelectableStores()
    {
        final List<AttachmentStore> ret = ConfigurationUtils.getSelectable(name2store.values());
        Collections.sort(ret);
        return ret.toArray(new AttachmentStore[ret.size()]);
    }

    /**
     * An unknown name yields null rather than an error.
     */
    public final AttachmentStore getStore(final String store)
    {
        if (store == null)
        {
            return getDefault();
        }
        else
        {
            return name2store.get(store);
        }
    }

    public final AttachmentStore getDefault()
    {
        final String defaultStoreName = SimpleProperties.loadString(MasterPropStore.getJournalDefaultsReadOnly(),
                                                                    "attachmentstore",
                                                                    null);
        // Without this check, getStore(null) would come back here and recurse without end.
        if (defaultStoreName == null)
        {
            throw new ConfigurationException("The default AttachmentStore was requested, but no default AttachmentStore has been designated in the default journal configuration properties.");
        }
        // The name is non-null here, so getStore reads the map and the recursion ends after one
        // step.
        return getStore(defaultStoreName);
    }
}
