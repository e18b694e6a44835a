/*
 * Holds one process-wide parser setup read from parser.properties in the misc directory of a
 * config directory. The setup consists of an ODT file path, defaulting to lib/html4_loose.odt, and
 * a set of block element names; both go into a JaxoParserAdapter. The element names also become a
 * case-insensitive regex that matches an opening tag of any of those elements. init builds a new
 * instance and publishes it under a lock, and getInstance returns null until init has run once.
 * shouldEncloseInParagraphTags uses the regex to tell whether item text already opens with one of
 * those tags.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.content.token.JaxoParserAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParserConfiguration {

   private static final String PARSER_CONFIGURATION_NAME = "parser";

   private static final String PROP_ODT = "odt";

   private static final String PROP_ITEMIZE = "itemize";

   private static final String DEFAULT_ODT = "lib/html4_loose.odt";

   private static ParserConfiguration instance;

   private static final List<String> DEFAULT_ITEMIZE_ELEMENT_NAMES = ImmutableList.of("P", "PRE", "OL", "UL", "SL", "DL", "LI", "TABLE",
         "ADDRESS", "BLOCKQUOTE", "CENTER", "FORM", "DIR", "MENU", "H1", "H2", "H3", "H4", "H5", "H6", "DIV");

   private static final Object configLock = new Object();

   /**
    * Construction, which reads the properties file, happens outside the lock; only the reference
    * swap is guarded, so readers never wait on file loading.
    */
   public static final void init(final String configDir) {
      final ParserConfiguration candidate = new ParserConfiguration(configDir);
      synchronized (configLock) {
         instance = candidate;
      }

   }

   public static final ParserConfiguration getInstance() {
      synchronized (configLock) {
         return instance;
      }
   }

   private static final File getParserConfigurationFile(final String configDirectoryPath) {
      return new File(ConfigurationManager.getMiscDirectory(configDirectoryPath), PARSER_CONFIGURATION_NAME + ".properties");
   }

   private static final String loadOdtFilePath(final GetProperty config) {
      return SimpleProperties.loadFilePath(config, PROP_ODT, DEFAULT_ODT);
   }

   /**
    * Listed names are upper-cased into a LinkedHashSet, which keeps first-seen order and drops
    * duplicates: "p,P,div" gives [P, DIV]. An empty list falls back to the 21 default names, so
    * the returned set is never empty.
    */
   private static final Set<String> loadItemizeElements(final GetProperty config) {
      Set<String> itemizeElements = new LinkedHashSet<>();
      ArrayList<String> elements = new ArrayList<>();
      SimpleProperties.loadList(config, PROP_ITEMIZE, elements, 1);
      if (elements.isEmpty()) {
         itemizeElements.addAll(DEFAULT_ITEMIZE_ELEMENT_NAMES);
      } else {
         for (String cur : elements) {
            itemizeElements.add(cur.toUpperCase());
         }
      }
      return itemizeElements;
   }

   private final JaxoParserAdapter adapter;

   private final Pattern itemTagPattern;

   private ParserConfiguration(final String configDirectoryPath) {
      super();
      final ConfigFile parserConfig = AbstractConfiguredElementFactory.defaultLoader()
            .createSingleGenericConfiguredElement(getParserConfigurationFile(configDirectoryPath));
      Set<String> itemizeElements = loadItemizeElements(parserConfig.getConfiguration());
      adapter = JaxoParserAdapter.createInstance(loadOdtFilePath(parserConfig.getConfiguration()), itemizeElements);

      // Joins the names with '|' into a regex alternation, e.g. {P, DIV} gives the pattern
      // "(?i)<(\s+)?(P|DIV)(\s+[^>]*)?>". That pattern matches "<p>" and "< div class='x'>", but
      // not "<PRE>" unless PRE is itself in the set.
      StringBuilder elementsPatternOrString = new StringBuilder();
      Iterator<String> iter = itemizeElements.iterator();
      if (iter.hasNext()) {
         elementsPatternOrString.append(iter.next());
         while (iter.hasNext()) {
            elementsPatternOrString.append("|");
            elementsPatternOrString.append(iter.next());
         }
      }
      itemTagPattern = Pattern.compile("(?i)<(\\s+)?(" + elementsPatternOrString + ")(\\s+[^>]*)?>");
   }

   /**
    * Returns the parser defined in the parser config file.
    *
    * @return Returns the parser.
    */
   public final JaxoParserAdapter getParser() {
      return adapter;
   }

   /**
    * Only the first tag is examined, cut at the first '>'. "<p>hi</p>" yields "<p>", which
    * matches, so the result is false. "<b><p>x" checks only "<b>" and returns true. Empty text,
    * text not starting with '<', or a '<' with no later '>' all return true. The method does not
    * trim, so "  <p>" returns true, and null input throws.
    */
   public final boolean shouldEncloseInParagraphTags(final String trimmedItemText) {
      final int textLen = trimmedItemText.length();
      if (textLen > 0 && trimmedItemText.charAt(0) == '<') {
         final int tagEndIndex = trimmedItemText.indexOf(">", 1);
         if (tagEndIndex != -1) {
            final String initTag = trimmedItemText.substring(0, tagEndIndex + 1);
            final Matcher tagMatcher = itemTagPattern.matcher(initTag);
            if (tagMatcher.find()) {
               /* yes it has an initial tag in it that uses any of the itemize tags */
               return false;
            }
         }
      }
      return true;
   }

}
