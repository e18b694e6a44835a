package core.traction.server.background;

import core.traction.digest.DigestProcessor;

/**
 * Gives access to the digest processor.
 *
 */
public interface BackgroundTaskManager {

    /**
     * Each call goes to DigestThread for the default processor; nothing is cached here.
     */
    DigestProcessor getDigestProcessor();
}
