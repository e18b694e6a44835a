/*
 * Rewrites text by replacing every match of a configured regular expression with a configured
 * replacement, which defaults to the empty string. An invalid pattern fails construction with
 * ConfigurationException. With repeat on, which is the default, the replacement is applied again
 * to its own result while the pattern still matches. That repetition is capped by an iteration
 * limit and by a size limit of ten times the input length. With repeat off, a single replaceAll
 * pass is made. Exceptions and OutOfMemoryError are logged, and the last completed result is
 * returned.
 */
package tsi.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexTransformer extends Transformer
{
   public static final String PATTERN_PROP_NAME = "pattern";
   public static final String REPLACE_PROP_NAME = "replace";
   public static final String REPEAT_PROP_NAME = "repeat";

   public static final String DEFAULT_REPLACE_VALUE = "";

   protected final Pattern pattern;
   protected final String replace;
   protected final boolean repeat;

   public RegexTransformer(Configuration config)
   {
      super(config);
      String patternSpec = getRequiredNonBlankProperty(config, PATTERN_PROP_NAME);
      try {
         this.pattern = Pattern.compile(patternSpec);
      } catch (Exception e) {
         throw new ConfigurationException("Invalid regular expression pattern: " + patternSpec, e);
      }
      this.replace = SimpleProperties.loadString(config, REPLACE_PROP_NAME, DEFAULT_REPLACE_VALUE);
      this.repeat = SimpleProperties.loadBoolean(config, REPEAT_PROP_NAME, true);
   }

   @Override
   public String transform(String text)
   {
      // The number of repetitions and the size of the result are both bounded,
      // so a replacement that keeps producing new matches still terminates
      // and cannot grow the text without limit.
     String result = text;
     String name = getName();

     Debug.xform.println("Content Before Transform: (", name, ")\n\n", result);

     if (text == null) {
       Debug.xform.println("Not transforming; text is null.");
       return null; // Avoid NPEs
     }

     try
     {
        Matcher m = pattern.matcher(result);

        // If the repeat flag is specified, repeat a number of
        // times randomly chosen between 10 and 99
        int maxiter = repeat ? (int)(10 + 90 * Math.random()) : 1;

        // Don't allow result to grow too large
        int maxsize = 10 * text.length();

        // count starts at 1 and is checked after each pass, which allows at most maxiter
        // replaceAll passes. With maxiter 1 the loop stops after the first pass, and with maxiter
        // 10 after the tenth.
        int count = 1;

        while (m.find())
        {
            result = m.replaceAll(replace);
            count++;

            // For a 20-character input the loop stops once a pass yields more than 200 characters,
            // and that longer result is still returned.
            if (count > maxiter || result.length() > maxsize ) break;

            // A new matcher is needed because the old one is bound to the previous string.
            m = pattern.matcher(result);
        }

        Debug.xform.println("Content After Transform: (", name, ")\n\n", result);
     }
     catch (Exception e) {
         Debug.logError(e, "Error applying regex transformer " + name + ":");
     }
     catch (OutOfMemoryError e) {
        Debug.logSevere(e, "OutOfMemoryError applying regex transformer " + name +
          " (probably has a replacement expression that causes further matches to be made):");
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
}
