package tsi.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.TransformationException;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;

import java.io.File;
import java.util.Date;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XMLTransformer extends Transformer
{
    public static final String XF_FILE_PROP_NAME = "xffile";
    public static final String XF_SCRIPT_DIRECTORY = "lib";

    /**
     * The pattern matches a '<', optional spaces, a '?', then a tag whose last character before
     * '>' is not '?', so "<?foo>" matches but "<?foo?>" does not.
     */
    private static final Pattern INCOMPLETE_PRAGMA_TAG = Pattern.compile("<\\s*\\?([^>]+)?[^?>]>");
    private static final String XF_FILE_NAME_PLAINTEXT = "plaintext.xf";
    private static final String XF_FILE_NAME_MAIL = "mail.xf";

    private final File xfFile;
    private final XFormerAdapterSupplier xformer;
    private final Supplier<Timer> timerProvider;

    /**
     * Only the plaintext and mail transformer files get metered timers; any other file name gets a
     * timer that records nothing.
     */
    private static final Supplier<Timer> getTimerProvider(File xfFile) {
        return switch (xfFile.getName()) {
            case XF_FILE_NAME_PLAINTEXT -> () -> MultiTimer.forMeterAndStatsCounter(Meter.xfPlainText, Stats.xfPlainText);
            case XF_FILE_NAME_MAIL -> () -> MultiTimer.forMeterAndStatsCounter(Meter.xfMail, Stats.xfMail);
            default -> () -> Timer.NO_OP;
        };
    }

    public static final synchronized void init()
    {
        XFormerAdapter.init();
    }

    private static final File getXFFile(String filePath)
    {
        return Engine.config.findFile(JavaFileUtil.platformSpecificPath(XF_SCRIPT_DIRECTORY + "/" + filePath));
    }

    private static final String getTextForTransformerInput(String text, boolean forhtmledit) {
        text = completePragmaTags(text);
        if (forhtmledit) {
            text = packInBodyTag(text, true, true);
        }
        else {
            text = packInBodyTag(text, false, false);
        }
        return text;
    }

    /**
     * Completes incomplete pragma tags by inserting the missing '?' before the
     * closing bracket of each partial tag.
     *
     * @param s the text to complete
     * @return the text with all pragma tags completed
     */
    public static final String completePragmaTags(String s)
    {
        String ret = s;
        Matcher m = INCOMPLETE_PRAGMA_TAG.matcher(ret);
        // Each pass inserts one '?' and restarts matching on the new string, so every incomplete
        // tag is fixed even though earlier inserts shift later offsets; a completed tag no longer
        // matches, which ends the loop.
        for (boolean was_xml = m.find(); was_xml; was_xml = m.find())
        {
            int end = m.end();
            // The '?' goes just before the closing '>' at end - 1; for "<?x>" the result is
            // "<?x?>".
            ret = ret.substring(0, end - 1) + "?" + ret.substring(end - 1);
            m = INCOMPLETE_PRAGMA_TAG.matcher(ret);
        }
        return ret;
    }

    /**
     * Holds the loaded transformer and swaps in a reloaded one when the file's modification date
     * moves past the last load time.
     */
    private final class XFormerAdapterSupplier extends ReloadingSupplier<XFormerAdapter> {

        private XFormerAdapterSupplier(XFormerAdapter xformer, Date loadTime) {
            super(xformer, loadTime);
        }

        @Override
        public final String toDebugString() {
            return XMLTransformer.this.toDebugString();
        }

        /* Only monitor the file. We always load the same file that existed at initialization,
         * but the file may have been changed and we need to reload it.
         */

        @Override
        protected final Date getResourceLastModifiedDate() {
            // A missing file makes lastModified return 0, which gives a date at the epoch.
            return new Date(xfFile.lastModified());
        }

        @Override
        protected final XFormerAdapter reload() {
            // Reload works from the current transformer, so it always reloads the same file chosen
            // in the constructor.
            return getCurrent().reload();
        }
    }

    public XMLTransformer(Configuration config)
    {
        super(config);
        // The property is required and must be non-blank; the path is resolved under the lib
        // script directory.
        xfFile = getXFFile(getRequiredNonBlankProperty(config, XF_FILE_PROP_NAME));
        // The load time is taken before the transformer is loaded, so a file edited during loading
        // still counts as newer.
        Date loadTime = new Date();
        xformer = new XFormerAdapterSupplier(XFormerAdapter.getInstance(xfFile), loadTime);
        timerProvider = getTimerProvider(xfFile);
    }

    public final String toDebugString()
    {
        return this + ":" + getXFFileName();
    }

    public final String getXFFileName()
    {
        return xfFile.getName();
    }


    /**
     * Transforms the given text using the transformer specified by xffile in the
     * configuration of this XMLTransformer.
     *
     * @param text The string data that is to be sent through the transformation.
     * @return the string that has results of the transformation.
     */
    @Override
    public final String transform(String text)
    {
        return transform(text, false);
    }

    /**
     * Null text writes nothing to out. On a failure the untransformed input is appended instead,
     * but output already written before the failure stays in out.
     */
    @Override
    public final void transform(CharSequence text, Appendable out) {
        if (text == null) {
            Debug.xform.println("Not transforming; text is null.");
            return;
        }
        String textStr = text.toString();
        try (Resource runningTimer = timerProvider.get().start()) {
            textStr = getTextForTransformerInput(textStr, false);
            xformer.get().transform(textStr, out);
        }
        catch (Exception ex) {
            Debug.logError(ex, "Failed to apply transformer " + this);
            StringWriteUtil.safeAppend(out, text); // fall back to text given to method
        }
        catch (StackOverflowError ex) {
            throw new TransformationException(
                    "Content is too deeply nested to be transformed using " + getName() + " (" + xformer + ").", ex);
        }
    }

    /**
     * Transforms the given text using the transformer specified by xffile in the
     * configuration of this XMLTransformer.
     *
     * @param text The string data that is to be sent through the transformation.
     * @param forHtmlEdit Whether the text is being prepared for editing in html mode.
     * @return the string that has results of the transformation, or null if text is null.
     */
    @Override
    public final String transform(String text, boolean forHtmlEdit)
    {
        if (text == null)
        {
            Debug.xform.println("Not transforming; text is null.");
            return null;
        }
        // Null text was handled above, so printXfDelta can call equals on prevText without a null
        // check.
        String transformedMsgText = getTransformedText(text, forHtmlEdit);
        printXfDelta(text, transformedMsgText);
        return transformedMsgText;
    }

    private final String getTransformedText(String text, boolean forHtmlEdit) {
        String originalText = text;
        try {
            try (Resource runningTimer = timerProvider.get().start()) {
                text = getTextForTransformerInput(text, forHtmlEdit);
                return xformer.get().transform(text);
            }
        }
        catch (Exception ex) {
            Debug.logError(ex, "Failed to apply transformer " + this);
            return originalText; // fall back to text given to method
        }
        catch (StackOverflowError ex) {
            throw new TransformationException(
                    "Content is too deeply nested to be transformed using " + getName() + " (" + xformer + ").", ex);
        }
    }

    private final void printXfDelta(String prevText, String curText)
    {
        if (!Debug.xfdelta.enabled())
        {
            return;
        }
        // Unchanged output is not logged, so the delta log lists only transforms that changed the
        // text.
        if (prevText.equals(curText))
        {
            return;
        }
        String debugName = toDebugString();
        Debug.xfdelta.println("Transformer ", debugName, " resulted in changed output.");
        Debug.xfdelta.println("Before ", debugName, ":");
        Debug.xfdelta.println(prevText);
        Debug.xfdelta.println("After ", debugName, ":");
        Debug.xfdelta.println(curText);
    }
}
