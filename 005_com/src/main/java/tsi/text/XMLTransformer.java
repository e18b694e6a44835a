/*
 * Runs text through an XF script named by the xffile configuration property and resolved under lib
 * through Engine.config. setConfiguration builds an XFormerAdapter and a timer supplier for that
 * file. Each transform then completes processing-instruction tags, wraps the text with
 * packInBodyTag and passes it to the adapter while the timer runs. Exceptions are logged and yield
 * the original text, while a StackOverflowError becomes a TransformationException. When the xform
 * debug channel is on, every transform reloads the adapter from disk and keeps the fresh one.
 */
package tsi.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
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
import java.io.PrintWriter;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XMLTransformer extends Transformer {
    public static final String XF_FILE_PROP_NAME = "xffile";

    public static final String XF_SCRIPT_DIRECTORY = "lib";

    /**
     * Matches '<', optional whitespace and '?', then characters up to a last one that is neither
     * '?' nor '>', then '>'; a tag already ending in "?>" cannot match.
     */
    private static final Pattern INCOMPLETE_PRAGMA_TAG = Pattern.compile("<\\s*\\?([^>]+)?[^?>]>");

    private static final String XF_FILE_NAME_PLAINTEXT = "plaintext.xf";
    private static final String XF_FILE_NAME_MAIL = "mail.xf";

    private volatile XFormerAdapter xformer;

    private volatile Supplier<Timer> timerProvider;

    /**
     * Only plaintext.xf and mail.xf get a timer feeding a meter and a stats counter, and any other
     * name gets Timer.NO_OP; the factory runs again on each get call.
     */
    private static final Supplier<Timer> getTimerProvider(File xfFile) {
        Supplier timerProvider;
        switch(xfFile.getName()) {
            case XF_FILE_NAME_PLAINTEXT:
                timerProvider = () -> MultiTimer.forMeterAndStatsCounter(Meter.xfPlainText, Stats.xfPlainText);
                break;
            case XF_FILE_NAME_MAIL:
                timerProvider = () -> MultiTimer.forMeterAndStatsCounter(Meter.xfMail, Stats.xfMail);
                break;
            default:
                timerProvider = () -> Timer.NO_OP;
                break;
        }
        return timerProvider;
    }

    /**
     * Because this method is static synchronized, overlapping calls through it run
     * XFormerAdapter.init's check-then-set one at a time.
     */
    public static final synchronized void init() {
        XFormerAdapter.init();
    }

    private static final File getXFFile(Configuration config) {
        return getXFFile(getXFFileName(config));
    }

    private static final String getXFFileName(Configuration config) {
        return SimpleProperties.loadString(config, XF_FILE_PROP_NAME, null);
    }

    private static final File getXFFile(String filePath) {
        return Engine.config.findFile(JavaFileUtil.platformSpecificPath(XF_SCRIPT_DIRECTORY + '/' + filePath));
    }

    private static final String getTextForTransformerInput(String text, boolean forhtmledit) {
        text = completePragmaTags(text);
        if (forhtmledit) {
            text = Transformer.packInBodyTag(text, true, true);
        } else {
            text = Transformer.packInBodyTag(text, false, false);
        }
        return text;
    }

    // Inserts the missing '?' before the closing '>' of processing instruction tags
    public static final String completePragmaTags(String text) {
        // Each pass inserts one '?' and restarts matching from the start of the new string. For
        // "<?xml version=\"1.0\">" the last character before '>' is a quote, so one '?' goes in to
        // give "<?xml version=\"1.0\"?>", which no longer matches and ends the loop.
        String ret = text;
        Matcher m = INCOMPLETE_PRAGMA_TAG.matcher(ret);
        for (boolean matches = m.find(); matches; matches = m.find()) {
            int end = m.end();
            ret = ret.substring(0, end - 1) + "?" + ret.substring(end - 1);
            m = INCOMPLETE_PRAGMA_TAG.matcher(ret);
        }
        return ret;
    }

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        String fpath = SimpleProperties.loadString(config, XF_FILE_PROP_NAME, null);
        if (fpath == null) {
            errorStream.println(config.getName() + " is not a valid XML transformer configuration because it is missing the " +
                                XF_FILE_PROP_NAME +
                                " property, which should refer to the path of the XF script file.");
            return true;
        } else {
            File f = getXFFile(config);
            if (!f.exists()) {
                errorStream.println(config.getName() + " is not a valid XML transformer configuration because its " + XF_FILE_PROP_NAME +
                                    " property refers to the non-existent file '" + fpath + "'.");
                return true;
            }
            try {
                XFormerAdapter.test(f);
                return false;

            } catch (Exception e) {
                e.printStackTrace(Debug.log);
                errorStream.println(config.getName() + " is not a valid XML transformer configuration because the " + XF_FILE_PROP_NAME +
                                    " property refers to the file '" + fpath +
                                    "' which does not seem to be a valid XF script file.");
                return true;
            }
        }
    }

    @Override
    public final void setConfiguration(Configuration config) {
        // An exception here is logged as a warning, and any field not yet assigned keeps its
        // earlier value. A script that fails to load raises nothing, since getInstance logs and
        // returns null, and that null is stored in xformer.
        super.setConfiguration(config);
        final String xfFileName = getXFFileName(config);
        try {
            File xfFile = getXFFile(xfFileName);
            xformer = XFormerAdapter.getInstance(xfFile);
            timerProvider = getTimerProvider(xfFile);
        } catch (Exception e) {
            Debug.logWarning(Debug.config, e, "Could not use the XML transformer configuration " + config.getName());
        }
    }

    public final String getXFFileName() {
        return getXFFileName(getConfiguration());
    }

    @Override
    public final String transform(String text) {
        return transform(text, false);
    }

    @Override
    public final void transform(CharSequence text, Appendable out) {
        if (text == null) {
            Debug.xform.println("Not transforming; text is null.");
            return;
        }
        String textStr = text.toString();
        // The timer is obtained in the resource clause, so it is closed when the block ends, and
        // an exception from the supplier is also caught below.
        try(Resource runningTimer = timerProvider.get().start()) {
            textStr = getTextForTransformerInput(textStr, false);
            getXformerToUse().transform(textStr, out);
        } catch (Exception e) {
            Debug.logError(e, "Failed to apply transformer " + getDebugName());
            StringWriteUtil.safeAppend(out, text);
        } catch (StackOverflowError e) {
            throw new TransformationException("Content is too deeply nested to be transformed using " + getName() + " (" + xformer + ").", e);
        }
    }

    @Override
    public final String transform(String text, boolean forHtmlEdit) {
        if (text == null) {
            Debug.xform.println("Not transforming; text is null.");
            return null;
        }

        String transformedMsgText = getTransformedText(text, forHtmlEdit);
        printXfDelta(text, transformedMsgText);
        return transformedMsgText;
    }

    private final String getTransformedText(String text, boolean forHtmlEdit) {
        String originalText = text;
        try(Resource runningTimer = timerProvider.get().start()) {
            text = getTextForTransformerInput(text, forHtmlEdit);
            return getXformerToUse().transform(text);
        } catch (Exception e) {
            Debug.logError(e, "Failed to apply transformer " + getDebugName());
            return originalText;
        } catch (StackOverflowError e) {
            throw new TransformationException("Content is too deeply nested to be transformed using " + getName() + " (" + xformer + ").", e);
        }
    }

    private final void printXfDelta(String text, String transformedMsgText) {
        if (!Debug.xfdelta.enabled()) {
            return;
        }
        if (text.equals(transformedMsgText)) {
            return;
        }
        String debugName = getDebugName();
        Debug.xfdelta.println("Transformer ", debugName, " resulted in changed output.");
        Debug.xfdelta.println("Before ", debugName, ":");
        Debug.xfdelta.println(text);
        Debug.xfdelta.println("After ", debugName, ":");
        Debug.xfdelta.println(transformedMsgText);
    }

    private final String getDebugName() {
        String debugName = getName();
        if (debugName == null) {
            return xformer.toString();
        } else {
            return debugName + " (" + xformer + ")";
        }
    }

    /**
     * Outside debugging the configured adapter is used as is. With xform debugging on, the script
     * is recompiled on every call and the new adapter replaces the field, so edits to the .xf file
     * take effect without reconfiguring; a failed reload returns null and stores it.
     */
    private final XFormerAdapter getXformerToUse() {
        if (!Debug.xform.enabled()) {
            return xformer;
        }

        // just for debugging purposes- reload the xformer object
        Debug.xform.println("Trying to use a freshly loaded XFormer object for the XF transformer ", getDebugName(), ".");
        XFormerAdapter useXformer = xformer.reload();
        xformer = useXformer;
        return useXformer;
    }
}
