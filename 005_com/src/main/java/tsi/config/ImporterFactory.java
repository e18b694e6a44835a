package tsi.config;

import com.google.common.util.concurrent.Striped;

import core.traction.sdk.util.Importer;
import core.traction.sdk.util.SdlImporter;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;

/**
 * Config factory for {@link Importer}s
 */
public final class ImporterFactory extends AbstractConfiguredElementFactory {

    private static final String DIRECTORY_NAME_IMPORTERS = "importers";

    /**
     * Only two stripes are used, so different importer names may share one lock; lazyWeakLock
     * creates the locks on demand.
     */
    private static final Striped<Lock> name2setupLock = Striped.lazyWeakLock(2);

    /**
     * Returns a {@link Lock} suitable for use with {@link Importer} setup.
     *
     * @param importerName the name of the importer identifying the {@link Lock}
     * @return a {@link Lock} suitable for use with {@link Importer} setup
     */
    public static final Lock getSetupLock(String importerName) {
        // Equal names always map to the same lock, which serializes setup for each importer.
        return ImporterFactory.name2setupLock.get(importerName);
    }

    private final ConcurrentMap<String, Importer> name2importer = new ConcurrentHashMap<String, Importer>();

    public final void init(String configDir) {
        String importersDirectoryPath = configDir + File.separator + ImporterFactory.DIRECTORY_NAME_IMPORTERS;
        loader().createConfiguredElements(SimplestConfigurationSearchParameters.withDefaultOptions(importersDirectoryPath),
                NormalConfigurationCreator.withNoDefaults(),
                SimplestInstanceParameters.withDefaultOptions(Importer.class, SdlImporter.class),
                name2importer);
    }

    public final Importer getImporter(String name) {
        // ConcurrentHashMap throws on a null key, so a null name is answered with null here
        // instead.
        if (name == null) {
            return null;
        }
        return this.name2importer.get(name);
    }
}
