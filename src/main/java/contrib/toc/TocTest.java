/*
 * Runs, outside the platform, the same steps the TOC transformer uses to collect h1 text and fill
 * each toc block, and prints the results to standard output instead of asserting them; test2 only
 * prints whether a greedy toc pattern finds a match.
 */
package contrib.toc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class TocTest {

    @Test
    public void test() {

        String content = "<toc></toc>"+
                "<p>Here is some text at the begining of the article</p>"+
                "<p>The Table of Contents goes here<toc></toc></p>"+
                "<h1 blah>Paragraph 1</h1>"+
                "<h1 blah>Paragraph 2</h1>"+
                "<h1 blah>Paragraph 3</h1>";

        // Collect h1 elements

        Pattern patternH1 = Pattern.compile("(?i)(<h1.*?>)(.+?)(</h1>)");
        Matcher matcherH1  = patternH1.matcher(content);

        Collection<String> hhh = new ArrayList<String>();

        // Each match is a whole heading element. Stripping the opening tag, which may carry
        // attributes as in "<h1 blah>", and the closing tag leaves only the text, so the three
        // headings give Paragraph 1, Paragraph 2 and Paragraph 3.
        while (matcherH1.find()) {
           String s = matcherH1.group();
           String href = s.replaceAll("(?i)(<h1.*?>)","").replaceAll("(?i)(</h1>)","");
           hhh.add(href);
        }

        // Insert table of contents links

        int start = 0;
        int end = 0;

        Pattern patternT = Pattern.compile("(?i)(<toc>)(.*?)(</toc>)");
        Matcher matcherT = patternT.matcher(content);
        String newString = "";

        // Text before each toc block is copied. Anything between <toc> and </toc> is dropped and
        // replaced by one link per heading, so both blocks here get the same three links, the
        // first being [[ /link SandBox128.01 'Paragraph 1' ]].
        while (matcherT.find()) {

            end = matcherT.start();
            newString = newString + content.substring(start, end);
            newString = newString + "<toc>";

            // Insert each item in table of contents
            int i = 1;
            for (String h : hhh) {
                // Need to translate link string from 1 to 01
                String index = String.format("%02d", i++);
                newString = newString + "[[ /link SandBox128." + index + " '" + h + "' ]]";
            }
            newString = newString + "</toc>";
            start = matcherT.end();
        }
        // Copies the text after the last </toc>. When no block matched, start is still 0 and the
        // whole content is copied.
        newString = newString + content.substring(start, content.length());
        System.out.println(newString);    
    }

    @Test
    public void test2() {

        String content = "<p>Here is some text at the begining of the article</p>"+
                "<p>The Table of Contents goes here<toc></toc></p>"+
                "<h1>Paragraph 1</h1>"+
                "<h1>Paragraph 2</h1>"+
                "<h1>Paragraph 3</h1>";

        Pattern patternT = Pattern.compile("(?i)(<toc>)(.*)(</toc>)");
        Matcher matcherT = patternT.matcher(content);

        System.out.println(matcherT.find());        
    }

}
