/*
 * Rewrites text with one regular expression and replacement read from the transformer's
 * configuration. setConfiguration compiles the pattern and stores it with the replacement and
 * repeat flag in volatile fields. transform reapplies replaceAll while the pattern still finds a
 * match, bounded by an iteration cap and a growth cap.
 */
package tsi.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RegexTransformer extends Transformer {
    public static final String PATTERN_PROP_NAME = "pattern";
    public static final String REPLACE_PROP_NAME = "replace";
    public static final String REPEAT_PROP_NAME = "repeat";
    public static final String DEFAULT_REPLACE_VALUE = "";

    protected volatile Pattern pattern;
    protected volatile String replace;
    protected volatile boolean repeat;

    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // A missing pattern property compiles the empty pattern; a missing replace gives the empty
        // string and a missing repeat gives true.
        pattern = Pattern.compile(SimpleProperties.loadString(config, PATTERN_PROP_NAME, ""));
        replace = SimpleProperties.loadString(config, REPLACE_PROP_NAME, DEFAULT_REPLACE_VALUE);
        repeat = SimpleProperties.loadBoolean(config, REPEAT_PROP_NAME, true);
    }

    @Override
    public String transform(String text) {
        String result = text;
        Matcher m;
        int count, maxiter, maxsize;
        String name = getName();
        Debug.xform.println("Content Before Transform: (", name, ")\n\n", result);
        if (text == null) {
            Debug.xform.println("Not transforming; text is null.");
            return null;
        }
        try {
            m = pattern.matcher(result);
            // With repeat on, the cap is a whole number from 10 to 99, since 90 times a value in
            // [0,1) truncates to 0 through 89; with repeat off it is 1.
            maxiter = repeat ? (int) (90. * Math.random()) + 10 : 1;
            maxsize = 10 * text.length();
            // count starts at 1 and rises after every pass, so the loop ends after maxiter passes,
            // for example one pass when maxiter is 1. It ends sooner once nothing matches or the
            // result passes ten times the input length.
            for (count = 1; m.find(); m = pattern.matcher(result)) {
                result = m.replaceAll(replace);
                if (++count > maxiter)
                    break;                  // loop exceeded maximum- stop now
                if (result.length() > maxsize)
                    break;                  // need limit in case replace string causes expansion
            }
            Debug.xform.println("Content After Transform: (", name, ")\n\n", result);
        } catch (Exception e) {
            Debug.logError(e, "Error applying regex transformer " + name + ":");
        } catch (OutOfMemoryError e) {
            Debug.logSevere(e,
                            "OutOfMemoryError applying regex transformer " + name
                                    + " (probably has a replacement expression that causes further matches to be made):");
        }
        if (Debug.xfdelta.enabled() && !text.equals(result)) {
            Debug.xfdelta.println("Transformer ", name, " resulted in changed output.");
            Debug.xfdelta.println("Before ", name, ":");
            Debug.xfdelta.println(text);
            Debug.xfdelta.println("After ", name, ":");
            Debug.xfdelta.println(result);
        }
        return result;
    }

    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        String patternSpec = config.getProperty(PATTERN_PROP_NAME);
        if (StringUtils.isEmpty(patternSpec)) {
            return true;
        }

        try {
            Pattern.compile(patternSpec);
            return false;
        } catch (Exception e) {
            errorStream.println("There was an error compiling the regular expression transformer " + config.getName() + ":");
            errorStream.println(e);
            return true;
        }
    }
}
