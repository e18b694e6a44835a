package contrib.toc;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.Transformer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Text Transformer to automatically insert H1 headline links into a table of contents.
 *
 */
public class TOC extends Transformer {
    public TOC(Configuration config) {
        super(config);
    }



    /**
     * Always reports work to do, so the transform is never skipped.
     */
    public boolean isNoOp() { return false; }

    /**
     * Transform the authored content of an Entry.
     * 
     * @param content - the raw text of the item
     * 
     * @return a String, containing the transformation of content. 
     */
    
    public String transform(String content) {

        // Collect h1 elements

        Pattern patternH1 = Pattern.compile("(?i)(<h1.*?>)(.+?)(</h1>)");
        // Every h1 in the whole content is collected first, so each toc element lists all
        // headings, including ones above it.
        Matcher matcherH1  = patternH1.matcher(content);

        Collection<String> h1s = new ArrayList<String>();
        while (matcherH1.find()) {
            // Only the heading text is kept; an attribute-bearing opening tag such as "<h1 blah>"
            // is stripped too.
            String href = matcherH1.group().replaceAll("(?i)(<h1.*?>)","").replaceAll("(?i)(</h1>)","");
            h1s.add(href);
        }

        // Insert table of contents links

        int start = 0;
        int end = 0;

        Pattern patternT = Pattern.compile("(?i)(<toc>)(.*?)(</toc>)");
        Matcher matcherT = patternT.matcher(content);
        String newString = "";

        // Each toc element is rebuilt with the full link list; any text originally inside it is
        // dropped.
        while (matcherT.find()) {

            end = matcherT.start();
            newString = newString + content.substring(start, end);
            newString = newString + "<toc>";

            // Insert each item in table of contents
            int link=1;
            for (String h1 : h1s) {
                // Need to translate link string from 1 to 01
                String index = String.format("%02d", link++);
                newString = newString + "[[ /link SandBox128."+index+" \'"+h1+"\' ]]";
            }
            newString = newString + "</toc>";
            start = matcherT.end();
        }
        // The text after the last toc match, or the whole content when there is none, is appended
        // unchanged.
        newString = newString + content.substring(start, content.length());
        return newString;
    }

    /**
     * Transform the authored content of an Entry.
     * 
     * @param content - the raw text of the item
     * @param fixup - return string requires further HTML fixup, e.g. for HTML editor.
     * 
     * @return a String, containing the transformation of content. 
     */
    
    public String transform(String content, boolean fixup) {
        // The fixup flag has no effect; both overloads give the same output.
        return transform(content);
    }

    /**
     * Verifies that the configuration values for this transform are correct.
     * 
     * @param config - the configuration bean to validate.
     * @param errs - the stream on which diagnostic messages are written.
     * 
     * @return always false.
     */
    
    public boolean validateConfiguration(Configuration config, PrintWriter errs) {
        return false;
    }

}
