/*
 * Reads the server properties file from the mapped system directory and wraps it as an
 * AtomPropertiesFile. createInstance is the only way to build one, since the constructor is
 * private. Through its hooks, the subclass supplies the read meter, a write timer, the file
 * comment and the text used in log messages.
 */
package tsi.admin;

import com.bralatix.sdk.util.ConcurrentPropertiesFile;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;

import java.io.IOException;

import tsi.atom.data.AtomPropertiesFile;

public final class ServerPropertiesFile extends AtomPropertiesFile
{
    public static final String SERVER_PROPFILE    = "Traction.properties";

    private static final String PROPS_COMMENT   = "Server Properties";

    public static final ServerPropertiesFile createInstance(boolean useCache)
        throws IOException
    {
        // Loads with the multiline-aware encoding and the caller's cache choice, timing the read
        // with the server properties read meter, and wraps the loaded properties in a new
        // instance.
        return new ServerPropertiesFile(
            loadProperties(
                Engine.config.getMappedSystemFile(SERVER_PROPFILE),
                ConcurrentPropertiesFile.EncodingStyle.DEFAULT_WITH_TRACTION_MULTILINE,
                useCache,
                null,
                Meter.atomDataServerPropsRead.getTimer()
                )
            );
    }

    private ServerPropertiesFile(ConcurrentPropertiesFile props) {
        super(props);
    }

    public final String toString() {
        return "Server properties file "+targetToString();
    }

    /**
     * The read meter here matches the one whose timer createInstance uses to time the initial
     * load.
     */
    protected final Meter getMeterForLoad() {
        return Meter.atomDataServerPropsRead;
    }

    protected final Timer getTimerForSaveChanges() {
        return Meter.atomDataServerPropsWrite.getTimer();
    }

    protected final String getPropertiesFileComment() {
        return PROPS_COMMENT;
    }

    protected final String getLogDescription() {
        return "the server properties file";
    }
}
