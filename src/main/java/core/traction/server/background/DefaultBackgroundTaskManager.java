/*
 * Singleton manager whose digest processor is fetched from DigestThread's default on each call;
 * the protected constructor leaves room for subclasses.
 */
package core.traction.server.background;

import core.traction.digest.DigestProcessor;

public class DefaultBackgroundTaskManager implements BackgroundTaskManager {

    private static final DefaultBackgroundTaskManager instance = new DefaultBackgroundTaskManager();

    public static final DefaultBackgroundTaskManager getInstance() {
        return instance;
    }

    protected DefaultBackgroundTaskManager() {
    }

    @Override
    public DigestProcessor getDigestProcessor() {
        return DigestThread.getDefaultDigestProcessor();
    }
}
