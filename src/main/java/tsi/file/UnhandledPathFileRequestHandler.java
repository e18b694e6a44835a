/*
 * Pairs a request path with a ConfigurationException saying that path reached an unprepared
 * servlet, and describes itself by the same path.
 */
package tsi.file;

import com.bralatix.sdk.ConfigurationException;

public final class UnhandledPathFileRequestHandler
        extends AbstractThrowExceptionFileRequestHandler<ConfigurationException> {

    /**
     * Package-private, so only classes in tsi.file can create one.
     */
    UnhandledPathFileRequestHandler(String path) {
        super(path, new ConfigurationException("The request for the path " + path + " was forwarded to a servlet that was not prepared to handle it."));
    }

    @Override
    protected final String getDescription() {
        return "[UnhandledPathFileRequestHandler for " + path + "]";
    }

}
