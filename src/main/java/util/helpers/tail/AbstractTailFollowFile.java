/*
 * Runs one tailing session per call to run. Subclasses supply the file and may change the charset,
 * and the two hooks let them print notices through the launcher before tailing starts and after it
 * stops.
 */
package util.helpers.tail;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class AbstractTailFollowFile implements Runnable
{
    @Override
    public final void run()
    {
        TailerLauncher tail = TailerLauncher.createInstance(getFile(), getCharset());
        onBeforeRun(tail);
        tail.run();
        onAfterRun(tail);
    }

    protected Charset getCharset()
    {
        return StandardCharsets.UTF_8;
    }

    protected abstract File getFile();

    protected void onBeforeRun(TailerLauncher tail)
    {}

    protected void onAfterRun(TailerLauncher tail)
    {}
}
