/*
 * Base for servable content. Equality and hashing are built from five values supplied by subclass
 * accessors: identity, file name, size, last-modified time and cacheability. startTimer falls back
 * to a no-op timer when none was given. getInputStream opens each stream through the subclass's
 * createInputStream and registers it with a tracker that is created lazily. close releases that
 * tracker and clears it, so a later getInputStream starts a new one. The content type is looked up
 * from the file name.
 */
package tsi.http;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.InputStreamTracker;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.StreamTracker;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.function.Function;

import tsi.config.MimeTypeManager;

public abstract class AbstractServable implements Servable
{

    /**
     * The %s is replaced with the file name by the message provider.
     */
    private static final String DEFAULT_TIMER_LOG_FORMAT = "       * file %s served in ";

    public static final Timer getTimer(String fileName)
    {
        return getTimer(fileName,DEFAULT_TIMER_LOG_FORMAT);
    }

    public static final Timer getTimer(String fileName, String timerLogFormat)
    {
        return Debug.fileservlet.getTimer(timerMessageProvider(fileName, timerLogFormat));
    }

    /**
     * For the starting call the provider returns null; otherwise it formats the file name in, e.g.
     * "index.html" gives "       * file index.html served in ".
     */
    private static final Function<Boolean,String> timerMessageProvider(String fileName, String timerLogFormat)
    {
        return new Function<Boolean,String>()
        {
            @Override
            public final String apply(Boolean starting)
            {
                if (starting)
                {
                    return null;
                }
                return String.format(timerLogFormat,fileName);
            }
        };
    }

    /**
     * May be null; startTimer handles that case.
     */
    private final Timer timer;
    /**
     * Created on first getInputStream and reset to null by close.
     */
    private JavaUtil.CleanupTargetWrapper<StreamTracker<InputStream>> currentInput = null;

    protected AbstractServable(Timer timer)
    {
        this.timer = timer;
    }

    @Override
    public String toString()
    {
        // Example: tsi.http.WebContentFile:website/public/pub/about/features/index.html [212901B] (client-cacheable)
        final StringBuilder ret = new StringBuilder();
        ret.append(getClass().getName()).append(":").append(getFileName()).append(" [").append(getByteSize()).append("B]");
        if (isCacheableByClient())
        {
            ret.append(" (client-cacheable)");
        }
        return ret.toString();
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof AbstractServable)
        {
            final AbstractServable otherServable = (AbstractServable) other;
            // All five values must match, so the same file with a different last-modified time or
            // size compares unequal.
            if (Objects.equals(getIdentity(), otherServable.getIdentity())
             && Objects.equals(getFileName(), otherServable.getFileName())
             && getByteSize() == otherServable.getByteSize()
             && getLastModified() == otherServable.getLastModified()
             && isCacheableByClient() == otherServable.isCacheableByClient())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        // Hashes the same five values that equals compares, keeping equal objects' hashes equal.
        return Objects.hash(getIdentity(),getFileName(),getByteSize(),getLastModified(),isCacheableByClient());
    }

    @Override
    public final Resource startTimer()
    {
        // A null timer falls back to the no-op timer so callers always get a Resource to close.
        if (timer == null)
        {
            return Timer.NO_OP.start();
        }
        else
        {
            return timer.start();
        }
    }

    @Override
    public final void close()
    {
        // A second close sees null and does nothing.
        if (currentInput != null)
        {
            currentInput.close();
            currentInput = null;
        }
    }

    @Override
    public final InputStream getInputStream() throws IOException
    {
        // createInputStream is passed as the factory, so each call opens a new stream registered
        // with the current tracker.
        return currentInput().createTrackedStream(this::createInputStream);
    }

    @Override
    public String getContentType()
    {
        final String fileName = getFileName();
        // The binary type is passed as the fallback value for the lookup.
        final String contentType = MimeTypeManager.getMimeType(fileName, MimeTypeManager.DEFAULT_BINARY_MIME_TYPE);
        Debug.fileservlet.println("Determined ","Content-Type",": ",contentType," for file ",fileName);
        return contentType;
    }

    protected abstract Object getIdentity();

    protected abstract String getFileName();

    protected abstract InputStream createInputStream() throws IOException;

    /**
     * The tracker is labelled with toString() and wrapped with this servable as its cleanup
     * target.
     */
    private final StreamTracker<InputStream> currentInput()
    {
        if (currentInput == null)
        {
            this.currentInput = JavaUtil.CleanupTargetWrapper.create(this,new InputStreamTracker(toString()));
        }
        return currentInput.get();
    }

}
