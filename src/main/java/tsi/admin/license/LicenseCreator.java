package tsi.admin.license;

import java.io.File;
import java.io.IOException;

import tsi.admin.CLicenseInfo;

/**
 * Stands where licence files would be written. Licences are issued by the licence server only,
 * so this server writes none: every request is refused with an exception, and the caller's
 * error handling goes on as it does for any failed write.
 */
public final class LicenseCreator {

    private LicenseCreator() {
    }

    /**
     * Refuses to write the licence.
     *
     * @throws IOException always; no licence file is created
     */
    public static final void write(final CLicenseInfo license, final File licenseFile) throws IOException {
        throw new IOException("Licences are issued by the licence server; " + licenseFile + " was not written.");
    }
}
