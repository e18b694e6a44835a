package util.journal;

import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.HtmlCleanerAdapter;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.LogWriter;
import com.bralatix.sdk.util.log.OtherLogOptions;
import com.bralatix.sdk.util.log.TeeLogWriter;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.htmlcleaner.BaseToken;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

import tsi.EntryProperties;
import tsi.journal.servio;
import tsi.pagenamehistory;

import util.admin.Util;

/**
 * All run state sits in instance fields: f is the journal reader and outf the current text output,
 * shared by every read and write helper, so the helpers must be called in the order the record's
 * fields appear. The static flags are set once by main before an instance is built.
 */
public class j2aObfuscate {
    /**
     * Token type codes returned by readNextToken; readbody and readbody_names switch on them and
     * treat any code not listed in their cases as a bad tag.
     */
    static final int TextTypeRaw = 0;
    static final int TextTypeNL = 1;
    static final int TextTypeMark = 2;
    static final int TextTypeErr = 3;
    static final int TextTypeTag = 4;
    static final int TextTypeRawW = 5;
    static final int TextTypeItemS = 8;
    static final int TextTypeItemE = 9;
    static final int TextTypeCat = 32;
    static final int TextTypeURL = 33;
    static final int TextTypeURLA = 34;
    static final int TextTypeURLB = 35;
    static final int TextTypeImgRef = 36;
    static final int TextTypeTraction = 37;
    static final int TextTypeTractionV = 38;
    static final int TextTypeURLimp = 39;
    static final int TextTypeCatOn = 40;
    static final int TextTypeCatOff = 41;
    static final int TextTypeRel = 42;
    static final int TextTypeRecat = 43;
    static final int TextTypeSumm = 44;
    static final int TextTypeEffectivity = 46;
    static final int TextTypeAdmin = 50;
    static final int TextTypeEmailHeader = 51;
    static final int TextTypeEmailBody = 52;
    static final int TextTypeInflator = 60;
    static final int TextTypeInternal = 61;
    static final int TextTypeEntryProperties = 62;
    static final int TextTypeConfigureToken = 63;
    static final int TextTypeWikiLink = 64;
    static final int TextTypeWikiLinkOp = 65;
    static final int TextTypeLink = 66;
    static final int TextTypeLinkOptions = 67;
    static final int TextTypeParsedConfig = 69;
    static final int TextTypeOpaqueType = 70;
    static final int TextTypeTractionU = 71;
    /**
     * 254 as a first byte tells readNextToken that the real type follows in the next byte with an
     * int length; 255 ends a body and carries no length or text.
     */
    static final int TextTypeLongStr = 254;
    static final int TextTypeEOF = 255;
    /**
     * Running total of the text lengths of Effectivity, Inflator, Internal and EntryProperties
     * tokens seen by readbody, printed with the final "Done." log line.
     */
    static int sum = 0;
    /**
     * Category switches set by main from the first argument: fixcats and checkcats act on category
     * definitions in admin records, while checkcats and ignorebadcats act on category references
     * in message records and bodies.
     */
    static boolean fixcats = false;
    static boolean checkcats = false;
    static boolean ignorebadcats = false;
    /**
     * createcat is a category id to add right after the definition of id createcat - 1, with
     * createcatname as its name; 0 turns this off.
     */
    static int createcat = 0;
    static String createcatname = "dummy";

    /**
     * Only tags whose text starts with one of these, compared case-insensitively, go through the
     * HTML cleaner in getTag; the trailing space keeps a tag such as "<abbr ...>" from matching
     * "<a ".
     */
    private static final List<String> TAGS_WITH_URL_PREFIXES = Arrays.asList("<a ", "<img ");

    private static final String URL_BASE_HTTP = "http://";
    private static final String URL_BASE_HTTPS = "https://";
    private static final String URL_BASE_PROTOCOL_RELATIVE = "://";
    /**
     * Host put into every rewritten absolute URL and email address.
     */
    private static final String HOST_NAME_DUMMY = "example.com";
    /**
     * Log file name; it goes into the working directory's logs folder when that folder exists.
     */
    private static final String LOG_FILE_NAME = "j2a.log";

    /**
     * Produces the random replacements. One instance lives for the whole run, so the names
     * registered during gather_names are still in its map during the writing pass; the replacement
     * text differs between runs because it comes from SecureRandom.
     */
    private static final class Obfuscator {

        /**
         * Settings shared by the cleaner and the serializer: comments and the XML declaration are
         * dropped, reserved characters become numeric character references, and no element is
         * written in empty-element form.
         */
        private static final CleanerProperties cleanerProps() {
            final CleanerProperties cleanerProps = new CleanerProperties();
            cleanerProps.setOmitXmlDeclaration(true);
            cleanerProps.setTransResCharsToNCR(true);
            cleanerProps.setOmitComments(true);
            cleanerProps.setAdvancedXmlEscape(true);
            cleanerProps.setUseEmptyElementTags(false);
            return cleanerProps;
        }

        /**
         * Serializer through which getTag's cleaner writes a parsed fragment, rewriting the URL
         * and text attributes of a and img tags before they are written.
         */
        private final class LocalHtmlSerializer extends SimpleHtmlSerializer {

            private LocalHtmlSerializer(final CleanerProperties props) {
                super(props);
            }

            @Override
            protected final void serialize(final TagNode tagNode, final Writer writer) throws IOException {

                // For img and a only the opening tag is written (serializeOpenTag with false),
                // matching getTag, which hands over the text of a single tag token; every other
                // element keeps the default serialization.
                if ("IMG".equalsIgnoreCase(tagNode.getName())) {
                    obfuscateImg(tagNode);
                    serializeOpenTag(tagNode, writer, false);
                } else if ("A".equalsIgnoreCase(tagNode.getName())) {
                    obfuscateA(tagNode);
                    serializeOpenTag(tagNode, writer, false);
                } else {
                    super.serialize(tagNode, writer);
                }
            }

            /**
             * src becomes a rewritten URL through getUrl; title and alt text is scrambled letter
             * by letter through getText.
             */
            private final void obfuscateImg(final TagNode imgTagNode) {
                adjustTagUrlAttribute(imgTagNode, "src", null);
                adjustTagTextAttribute(imgTagNode, "title");
                adjustTagTextAttribute(imgTagNode, "alt");
            }

            /**
             * A blank href is replaced by the anchor's text or the dummy URL before getUrl runs,
             * so an a tag with an href attribute always leaves with a non-blank one.
             */
            private final void obfuscateA(final TagNode aTagNode) {
                adjustTagUrlAttribute(aTagNode, "href", href -> preProcessHref(aTagNode, href));
                adjustTagTextAttribute(aTagNode, "title");
            }

            /**
             * Returns at once when the attribute is absent, so no attribute is ever added. The map
             * is copied into a LinkedHashMap unless it already is one, which keeps the attribute
             * order, and is then set back on the tag so the new value takes effect whatever map
             * getAttributes returned.
             */
            private final void adjustTagUrlAttribute(final TagNode tag, final String attrName, UnaryOperator<String> preProcessUrl) {
                Map<String, String> attributes = tag.getAttributes();
                final String attrValue = attributes.get(attrName);
                if (attrValue == null) {
                    return; // tag does not have this attribute
                }
                if (!(attributes instanceof LinkedHashMap)) {
                    attributes = new LinkedHashMap<>(attributes);
                }
                String urlVal = attrValue;
                if (preProcessUrl != null) {
                    urlVal = preProcessUrl.apply(urlVal);
                }
                // The optional preprocessing runs before getUrl, so for a blank href it is the
                // anchor's text or the dummy URL that gets rewritten.
                attributes.replace(attrName, getUrl(urlVal));
                tag.setAttributes(attributes);
            }

            /**
             * Same copy-and-set-back pattern as adjustTagUrlAttribute, with the value scrambled by
             * getText instead.
             */
            private final void adjustTagTextAttribute(final TagNode tag, final String attrName) {
                Map<String, String> attributes = tag.getAttributes();
                final String attrValue = attributes.get(attrName);
                if (attrValue == null) {
                    return; // tag does not have this attribute
                }
                if (!(attributes instanceof LinkedHashMap)) {
                    attributes = new LinkedHashMap<>(attributes);
                }
                attributes.replace(attrName, getText(attrValue));
                tag.setAttributes(attributes);
            }

            /**
             * For a blank href, uses the first text content of the anchor or a dummy URL instead.
             *
             * @param href
             *            may be null
             */
            private final String preProcessHref(TagNode aTagNode, String href) {
                // Any href with a non-whitespace character is kept here and rewritten afterwards
                // by getUrl.
                if (StringUtils.isNotBlank(href)) {
                    return href;
                }
                // Only the first text child is used; an anchor with no text child gets the dummy
                // https URL on example.com.
                for (final BaseToken item : aTagNode.getAllChildren()) {
                    if (item instanceof ContentNode) {
                        return ((ContentNode) item).getContent();
                    }
                }
                return URL_BASE_HTTPS + HOST_NAME_DUMMY + "/";
            }
        }

        /**
         * Key of the name map: a page name within a project, compared without regard to case, so
         * "Home" and "HOME" in project 3 share one replacement while "Home" in project 4 gets its
         * own.
         */
        private static final class Name {

            private final int projId;
            private final String name;

            private Name(final int projId, final String name) {
                super();
                this.projId = projId;
                this.name = name;
            }

            @Override
            public final boolean equals(final Object other) {
                if (other instanceof Name) {
                    final Name otherName = (Name) other;
                    if (projId != otherName.projId || !name.equalsIgnoreCase(otherName.name)) {
                        return false;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public final int hashCode() {
                // Hashes the lower-cased name so that names equal under equalsIgnoreCase land in
                // the same bucket.
                return Objects.hash(projId, name.toLowerCase());
            }
        }

        /**
         * Source of all random letters and digits used by getText.
         */
        private final SecureRandom random = new SecureRandom();
        /**
         * Page name to replacement; filled by registerName and getName, read by getTitleText.
         */
        private final Map<Name, String> name2newName = new HashMap<>();

        private final HtmlCleanerAdapter cleaner;

        public Obfuscator() {
            final CleanerProperties properties = cleanerProps();
            // Cleaner and serializer are built from the same properties, and the serializer is the
            // inner LocalHtmlSerializer that rewrites a and img attributes.
            this.cleaner = HtmlCleanerAdapter.createInstance(new HtmlCleaner(properties), new LocalHtmlSerializer(properties), HtmlCleanerAdapter.CleanMode.Fragment);
        }

        /**
         * Registers a new obfuscated replacement for the name, replacing any previous one.
         *
         * @param projId
         *            project of the name
         * @param s
         *            the name, must not be null
         */
        public final void registerName(final int projId, final CharSequence s) {
            // Called for each name met in gather_names; a name met twice gets a fresh random
            // replacement each time and the last one stays, which is still before any output is
            // written.
            name2newName.put(new Name(projId, s.toString()), getText(s));
        }

        /**
         * Looks the name up case-insensitively within the project; on a miss it makes and stores a
         * replacement, so every later link to the same page gets the same text.
         */
        public final String getName(final int projId, final CharSequence s) {
            final Name name = new Name(projId, s.toString());
            String obfuscatedName = name2newName.get(name);
            if (obfuscatedName == null) { // register so that later uses get the same replacement
                obfuscatedName = getText(s);
                name2newName.put(name, obfuscatedName);
            }
            return obfuscatedName;
        }

        /**
         * Returns the registered replacement if the text is a known name, otherwise newly obfuscated text.
         *
         * @param projId
         *            project of the name
         * @param s
         *            the title text
         */
        public final String getTitleText(final int projId, final CharSequence s) {
            // Used for entry titles: a title equal to a registered page name in the same project
            // gets that name's replacement, so a page's title and the links to it match; any other
            // title is scrambled anew on each call.
            final Name name = new Name(projId, s.toString());
            final String obfuscatedName = name2newName.get(name);
            if (obfuscatedName == null) {
                return getText(s); // unlike getName, do not register
            }
            return obfuscatedName;
        }

        /**
         * Keeps whitespace and punctuation and swaps each letter or digit for a random one of the
         * same kind. Example: "Ab 12!" becomes an upper-case letter, a lower-case letter, the
         * space, two random digits and "!". Non-ASCII letters such as 'ö' become ASCII letters,
         * and a surrogate pair becomes a single letter, so the result can be shorter than the
         * input.
         */
        public final String getText(final CharSequence s) {
            if (s == null) {
                return null;
            }
            if (StringUtils.isBlank(s)) {
                return s.toString(); // also handle zero length strings here
            }
            final int len = s.length();
            final StringBuilder ret = new StringBuilder(s.length());
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    ret.append(c);
                } else if (Character.isHighSurrogate(c)) { // characters >= 0x10000 are encoded in UTF-16 as a high surrogate followed by a low surrogate
                    // replace the whole pair by a single random lower case letter
                    ret.append(randomLower());
                    // if the low surrogate actually follows now...
                    final int nextIndex = i + 1;
                    // A high surrogate at the very end, or one not followed by a low surrogate,
                    // still yields one letter and nothing extra is skipped.
                    if (nextIndex < len) {
                        final char cNext = s.charAt(nextIndex);
                        if (Character.isLowSurrogate(cNext)) {
                            // ...skip it
                            i++;
                        }
                    }
                } else if (Character.isDigit(c)) {
                    ret.append(randomDigit());
                } else if (!Character.isLetter(c)) {
                    // Punctuation, symbols and other non-letters pass through unchanged, which
                    // keeps separators such as '/', '=', '.' and '@' in paths, queries and
                    // addresses.
                    ret.append(c);
                } else if (Character.isUpperCase(c)) {
                    ret.append(randomUpper());
                } else {
                    ret.append(randomLower());
                }
            }
            return ret.toString();
        }

        /**
         * Turns a URL into one on example.com, keeping the scheme and scrambling path, query and
         * fragment with getText. Example: a URL with path "/Docs/a1", query "x=Y" and fragment
         * "top" comes out with a path of the form "/Xxxx/x9", a query of the form "q=R" and a
         * three-letter fragment. Null and empty input are returned as they are.
         */
        public final String getUrl(final CharSequence urlSpec) {
            if (urlSpec == null) {
                return null;
            }
            if (urlSpec.isEmpty()) {
                return urlSpec.toString();
            }
            if (urlSpec.charAt(0) == '/') {
                return urlSpec.toString(); // relative path, keep as is
            }
            CharSequence urlSpec2;
            if (Strings.CS.startsWith(urlSpec, "://")) {
                urlSpec2 = "https" + urlSpec;
            } else {
                urlSpec2 = urlSpec;
            }
            // add missing slashes after "http:" and "https:"
            if (Strings.CI.startsWith(urlSpec2, "http:")) {
                if (!Strings.CI.startsWith(urlSpec2, URL_BASE_HTTP)) {
                    urlSpec2 = URL_BASE_HTTP + urlSpec2.subSequence(5, urlSpec2.length());
                }
            } else if (Strings.CI.startsWith(urlSpec2, "https:")) {
                if (!Strings.CI.startsWith(urlSpec2, URL_BASE_HTTPS)) {
                    urlSpec2 = URL_BASE_HTTPS + urlSpec2.subSequence(6, urlSpec2.length());
                }
            }
            final String urlSpecStr = urlSpec2.toString();
            // The mailto check is case-sensitive, so "MAILTO:" goes through the URI parsing below
            // instead.
            if (urlSpecStr.startsWith("mailto:")) {
                return getMailtoUrl(urlSpecStr);
            }

            // createURI returns null when even the re-encoded text cannot be parsed; then the
            // dummy https URL is returned.
            final URI uri = createURI(urlSpecStr);
            if (uri != null) {
                // Opaque URIs keep their scheme and their scheme-specific part, which is only
                // URL-encoded by UrlUtil and not scrambled.
                if (uri.isOpaque()) {
                    return uri.getScheme() + ":" + UrlUtil.getUrlEncoding(uri.getSchemeSpecificPart());
                }
                try {
                    // replace the host, obfuscate path, query and fragment
                    final String scheme = uri.getScheme();
                    // Rebuilding the URI from parts drops any user info and port, and the host is
                    // always example.com.
                    final URI uri2 = new URI(scheme, null, HOST_NAME_DUMMY, -1, getText(uri.getPath()), getText(uri.getQuery()), getText(uri.getFragment()));
                    return uri2.toString();
                } catch (final URISyntaxException e1) {
                    return URL_BASE_HTTPS + HOST_NAME_DUMMY + "/";
                }
            } else {
                return URL_BASE_HTTPS + HOST_NAME_DUMMY + "/";
            }
        }

        private final URI createURI(String urlSpec) {
            urlSpec = urlSpec.trim();
            try {
                return new URI(urlSpec);
            } catch (final URISyntaxException e) {
                // retry with the unparsable part URL-encoded
                final int baseIndex = urlSpec.indexOf("://");
                if (baseIndex == -1) {
                    // no authority: keep the scheme, encode the rest
                    final int schemeMarkerIndex = urlSpec.indexOf(':');
                    if (schemeMarkerIndex == -1) {
                        return null;
                    }
                    try {
                        return new URI(urlSpec.substring(0, schemeMarkerIndex + 1) + UrlUtil.getUrlEncoding(urlSpec.substring(schemeMarkerIndex + 1)));
                    } catch (final URISyntaxException e1) {
                        return null;
                    }
                }
                final int nextSlashIndex = urlSpec.indexOf('/', baseIndex + 3);
                if (nextSlashIndex == -1) {
                    return null;
                }
                // keep the scheme, replace the host, encode the rest
                try {
                    // The host is already replaced here, so getUrl sees example.com whichever
                    // parse succeeded.
                    return new URI(urlSpec.substring(0, baseIndex + 3) + HOST_NAME_DUMMY + "/" + UrlUtil.getUrlEncoding(urlSpec.substring(nextSlashIndex + 1)));
                } catch (final URISyntaxException e1) {
                    return null;
                }
            }
        }

        public final String getEmailAddress(final CharSequence emailAddress) {
            if (emailAddress == null) {
                return null;
            }
            final String emailAddressStr = emailAddress.toString();
            if (StringUtils.isBlank(emailAddress)) {
                return emailAddressStr;
            }
            int pos = emailAddressStr.indexOf('@');
            // For text of the form "@user@domain" the search restarts after the leading '@', so
            // "@user" is the part that gets scrambled; "@user" alone has no second '@' and is
            // scrambled whole, its '@' kept by getText.
            if (pos == 0) {
                // ignore a leading '@'
                pos = emailAddressStr.indexOf('@', pos + 1);
            }
            if (pos == -1) {
                return getText(emailAddressStr);
            } else {
                return getText(emailAddressStr.substring(0, pos)) + "@" + HOST_NAME_DUMMY;
            }
        }

        /**
         * Builds the wiki link text from the obfuscated name, the label property and the project part of the original text.
         *
         * @param properties
         *            Do not modify!
         */
        public final CharSequence getWikiLinkRsText(final String obfuscatedName, final String originalRsText, final Map<String, String> properties) {
            // Output has the form 'NAME' style=wikilink, followed by label="..." when the link
            // properties hold a label, followed by everything from the last "::" of
            // originalRsText, which is taken unchanged.
            final StringBuilder ret = new StringBuilder(obfuscatedName.length() + 50);
            ret.append('\'');
            TokenRenderer.printTokenAttributeValue(ret, obfuscatedName);
            ret.append('\'');
            ret.append(" style=wikilink");

            final String label = properties.get("label");
            if (label != null) {
                ret.append(" label=\"");
                ret.append(StringEscapeUtil.escapeChars(StringEscapeUtil.escapeChars(label, '\\'), '"'));
                ret.append('\"');
            }

            // Example: originalRsText "Page::abc" contributes "::abc"; text without "::"
            // contributes nothing.
            final int projSpecIndex = originalRsText.lastIndexOf("::");
            if (projSpecIndex != -1) {
                ret.append(originalRsText.substring(projSpecIndex));
            }
            return ret;
        }

        /**
         * Tags other than those starting with "<a " or "<img " are returned unchanged; matching
         * ones are parsed and written back through LocalHtmlSerializer with their URL and text
         * attributes rewritten.
         */
        public final CharSequence getTag(final CharSequence tagStr) {

            for (final String prefix : TAGS_WITH_URL_PREFIXES) {
                if (!Strings.CI.startsWith(tagStr, prefix)) {
                    continue;
                }
                final StringWriter out = new StringWriter();
                try {
                    // An IOException from the cleaner leaves the tag text as it was.
                    cleaner.clean(new StringReader(tagStr.toString()), out);
                    return out.toString();
                } catch (final IOException e) {
                    // just use tagStr as is
                    return tagStr;
                }
            }
            return tagStr;
        }

        /**
         * Percent escapes are decoded first, so an encoded address is scrambled as plain text and
         * encoded again afterwards. Example: for a mailto URL with "?subject=Hi" after the
         * address, the output is "mailto:", the URL-encoded result of getEmailAddress, and
         * "?subject=Hi" unchanged.
         */
        private final String getMailtoUrl(String urlSpec) {
            urlSpec = UrlUtil.getUrlDecoded(urlSpec.trim());

            final StringBuilder ret = new StringBuilder("mailto:");
            // the address is obfuscated, a query part after '?' is kept as is
            int pos = urlSpec.indexOf('?');

            String opt;
            if (pos == -1) {
                // substring(7) skips the seven characters of "mailto:", which getUrl has already
                // matched.
                opt = urlSpec.substring(7);
                urlSpec = null;
            } else {
                opt = urlSpec.substring(7, pos);
                urlSpec = urlSpec.substring(pos + 1);
            }

            UrlUtil.printUrlEncoding(ret, getEmailAddress(opt));

            if (urlSpec != null) {
                ret.append('?');
                ret.append(urlSpec);
            }
            return ret.toString();
        }

        private final char randomUpper() {
            return (char) (random.nextInt(25) + 'A');
        }

        private final char randomLower() {
            return (char) (random.nextInt(25) + 'a');
        }

        private final char randomDigit() {
            return (char) (random.nextInt(9) + '0');
        }
    }

    /**
     * Places j2a.log in <working dir>/logs when that directory exists, else directly in the
     * working directory; the log is opened by getLogWriter through these options.
     */
    private static final LogOptions getLogOptions() {
        final File workingDir = Engine.env.getWorkingDirectory();
        final File logsDir = new File(workingDir, "logs");
        if (logsDir.exists()) {
            return OtherLogOptions.createInstanceForCustomLogFile("j2a", new File(logsDir, LOG_FILE_NAME), true);
        } else {
            return OtherLogOptions.createInstanceForCustomLogFile("j2a", new File(workingDir, LOG_FILE_NAME), true);
        }
    }

    private static final LogWriter getLogWriter() {
        return new LogWriter(getLogOptions());
    }

    /**
     * Reads the four-hex-digit property count of a link token; any text starting with 'F' gives
     * -1, which makes the property loops run zero times. Example: "0003" gives 3 and "FFFF" gives
     * -1.
     */
    private final static int getPropCount(final String str) {
        if (str.charAt(0) == 'F') {
            return -1;
        } else {
            return Short.parseShort(str, 16);
        }
    }

    /**
     * Reads num single bytes as characters without decoding. At the end of the file read() returns
     * -1, which as a char is 0xFFFF and so triggers the EOFException; that exception is what ends
     * gather_names and do_main_impl.
     */
    private String dcreadbytes(final int num) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < num; i++) {
            char c = (char) f.read();
            if (c > 255) {
                throw new EOFException();
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Parses num hexadecimal characters. Sixteen F's would overflow Long.parseLong, so that value
     * is mapped to -1; four and eight F's give 65535 and 4294967295, the values that mark field
     * list ends and admin records.
     */
    private long dchexbytes(final int num) throws IOException {
        String str = dcreadbytes(num);
        if (num == 16 && str.equals("FFFFFFFFFFFFFFFF")) {
            return -1;
        }
        return Long.parseLong(str, 16);
    }

    /**
     * Reads one token as a type byte, a length and the text. A first byte below 128 is the type
     * with a one-byte length; 255 returns at once with no length or text; 254 is followed by the
     * real type byte and an int length; any other byte from 128 up gives type byte - 128 with a
     * short length, so 0x84 means a Tag token (4).
     */
    private int readNextToken(StringBuilder sb) throws IOException {
        int len;
        int cmd = servio.readunsignedbyte(f);
        if (cmd >= 128) {
            if (cmd == 255) {
                return cmd;
            } else if (cmd == 254) {
                cmd = servio.readunsignedbyte(f);
                len = servio.readint(f);
            } else {
                len = servio.readshort(f);
                cmd -= 128;
            }
        } else {
            len = servio.readunsignedbyte(f);
        }
        String str;
        // Type 1 (TextTypeNL) text is decoded as CP1252 bytes; every other type is read through
        // servio.readstringUTF8.
        if (cmd == 1) {
            byte[] b = new byte[len];
            f.read(b);
            str = new String(b, "CP1252");
        } else {
            str = servio.readstringUTF8(f, len);
        }
        // Passing null reads and discards the token, which keeps the reader in step when the value
        // is not needed.
        if (sb != null) {
            sb.append(str);
        }
        return cmd;
    }

    /**
     * For tokens whose type is ignored and whose text alone is used.
     */
    private String getNextTokenText() throws IOException {
        StringBuilder sb = new StringBuilder();
        readNextToken(sb);
        return sb.toString();
    }

    /**
     * Copies the next token unchanged as one output line.
     */
    void writeTokenLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        final int cmd = readNextToken(sb);
        writeTokenLine(cmd, sb);
    }

    void writeTokenLine(final UnaryOperator<CharSequence> xf) throws IOException {
        StringBuilder sb = new StringBuilder();
        final int cmd = readNextToken(sb);
        writeTokenLine(cmd, xf.apply(sb));
    }

    /**
     * Writes the "    TOK<type> " prefix and text without a line end, so more values can be
     * appended to the same line.
     */
    void writeTokenStart(final int cmd, final CharSequence sb) throws IOException {
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + sb);
    }

    void writeTokenLine(final int cmd) throws IOException {
        servio.writestringUTF8(outf, "    TOK" + cmd + "\n");
    }

    /**
     * Every body token line has the form "    TOK<type> <text>" plus a newline;
     * writeTokenLine(int) writes the same line without text.
     */
    void writeTokenLine(final int cmd, final CharSequence sb) throws IOException {
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + sb + "\n");
    }

    /**
     * Reads and discards one token and returns its type.
     */
    int rstring() throws IOException {
        return readNextToken(null);
    }

    /**
     * Reads body tokens from f up to the 255 end marker and writes one or more lines per token.
     * Each case must read exactly the tokens and hex fields its type carries, since the next read
     * starts where it stops. Returns 0 at the end marker and -1 after a bad tag, when resync has
     * moved the output to new files and left the reader at the next record.
     */
    int readbody(long pid, long mid) throws IOException {
        // titleItem makes the first raw text the entry title; it is cleared by that text or by an
        // item end token that comes before it.
        boolean titleItem = true;
        int itemCount = 0;
        boolean loop = true;
        l1: while (loop) {
            StringBuilder nsb = new StringBuilder();
            // Position of the token's first byte, used in the bad-tag message and as the point
            // from which resync copies raw bytes.
            long fpos = f.getFilePointer();
            int cmd = readNextToken(nsb);
            switch (cmd) {
                case /* 1 */TextTypeNL:
                case /* 2 */TextTypeMark:
                case /* 3 */TextTypeErr:
                // Line, mark, error and raw-W tokens are copied as read.
                case /* 5 */TextTypeRawW: {
                    writeTokenLine(cmd, nsb);
                    break;
                }
                case /* 0 */TextTypeRaw: {
                    if (itemCount == 0) {
                        itemCount++;
                    }
                    // the first raw text of the body is taken as the entry title
                    String text;
                    if (titleItem) {
                        text = obfuscator.getTitleText((int) pid, nsb);
                        titleItem = false;
                    } else {
                        text = obfuscator.getText(nsb);
                    }
                    // Raw text is written between "~ " and " ~", so leading or trailing spaces in
                    // the text stay visible in the output.
                    writeTokenLine(cmd, "~ " + text + " ~");
                    break;
                }
                case /* 50 */TextTypeAdmin: {
                    writeTokenLine(cmd, nsb);
                    break;
                }
                case /* 8 */TextTypeItemS: {
                    if (itemCount > 0) {
                        itemCount++;
                    }
                    writeTokenLine(cmd, nsb);
                    break;
                }
                case /* 9 */TextTypeItemE: {
                    if (titleItem) {
                        // text after an item is no longer taken as the title
                        titleItem = false;
                    }
                    if (itemCount == 0) {
                        itemCount++;
                    }
                    writeTokenLine(cmd, nsb);
                    break;
                }
                case /* 4 */TextTypeTag: {
                    // Only <a ...> and <img ...> tags are changed by getTag; all other tag text is
                    // copied as read.
                    writeTokenLine(cmd, obfuscator.getTag(nsb));
                    break;
                }
                case /* 32 */TextTypeCat:
                case /* 40 */TextTypeCatOn:
                case /* 41 */TextTypeCatOff: {
                    boolean writeout = true;
                    // The category text is a hex id: "00030005" means project 3, category 5 (upper
                    // and lower 16 bits). It is checked against cats, which holds only the
                    // categories defined in admin records already written in this pass. With
                    // ignorebadcats an unknown id drops the token; with checkcats alone it is
                    // written after a warning.
                    if (checkcats || ignorebadcats) {
                        int catid = Integer.parseInt(nsb.toString(), 16);
                        if (cats.get(catid) == null) {
                            int projid = (catid >> 16) & 0xffff;
                            int catoff = catid & 0xffff;
                            if (ignorebadcats) {
                                writeout = false;
                            } else {
                                System.err.println("Warning - Bad category reference.  Project#" + projid + " Category#" + catoff
                                        + "(" + catid + ") in " + pid + "-" + mid);
                            }
                        }
                    }
                    if (writeout) {
                        writeTokenLine(cmd, nsb);
                    }
                    break;
                }
                case /* 33 */TextTypeURL: {
                    writeTokenLine(TextTypeURL, obfuscator.getUrl(nsb));
                    break;
                }
                case /* 34 */TextTypeURLA: {
                    // A URLA token is followed by one more token, its text, which is scrambled by
                    // getText.
                    writeTokenLine(TextTypeURLA, obfuscator.getUrl(nsb));
                    writeTokenLine(obfuscator::getText);
                    break;
                }
                case /* 35 */TextTypeURLB: {
                    // URLB is followed by four more tokens: two texts, one URL and a last one
                    // copied as is; readbody_names skips the same four.
                    writeTokenLine(TextTypeURLB, obfuscator.getUrl(nsb));
                    writeTokenLine(obfuscator::getText);
                    writeTokenLine(obfuscator::getText);
                    writeTokenLine(obfuscator::getUrl);
                    writeTokenLine();
                    break;
                }
                case /* 36: ImgRef */TextTypeImgRef: {
                    // ImgRef carries the image text itself, then a URL token, then a parameter
                    // token.
                    writeTokenLine(TextTypeImgRef, obfuscator.getText(nsb));
                    writeTokenLine(obfuscator::getUrl);
                    StringBuilder otherParam = new StringBuilder();
                    int otherParamCmd = readNextToken(otherParam);
                    writeTokenLine(otherParamCmd, otherParam);
                    // When the parameter token has '+' at index 12, the four hex digits after it
                    // give the number of name/value token pairs that follow, copied as is, plus
                    // one closing token. Example: "+0002" there means five more tokens.
                    if (otherParam.length() > 14) {
                        if (otherParam.charAt(12) == '+') {
                            // a property count follows, then name/value token pairs and a closing token
                            int propCount = Integer.parseInt(otherParam.substring(13, 17), 16);
                            for (int i = 0; i < propCount; i++) {
                                writeTokenLine();
                                writeTokenLine();
                            }
                            writeTokenLine();
                        }
                    }
                    break;
                }
                case /* 44: Summary */TextTypeSumm: {
                    // The summary count and each entry's type are four hex digits; type 1 carries
                    // one token, type 2 two tokens, types 3 and 4 two sixteen-digit numbers, and
                    // any other type nothing more.
                    int num = (int) dchexbytes(4);
                    writeTokenLine(cmd, Integer.toString(num));
                    while (num-- > 0) {
                        int type = (int) dchexbytes(4);
                        switch (type) {
                            case 1: {
                                StringBuilder sb = new StringBuilder();
                                readNextToken(sb);
                                writeTokenLine(cmd, type + " " + sb);
                            }
                                break;
                            case 2: {
                                StringBuilder sb = new StringBuilder();
                                readNextToken(sb);
                                writeTokenLine(cmd, type + " " + sb);
                                sb = new StringBuilder();
                                readNextToken(sb);
                                writeTokenLine(cmd, type + " " + sb);
                            }
                                break;
                            case 3:
                            case 4: {
                                long s1 = dchexbytes(16);
                                long s2 = dchexbytes(16);
                                writeTokenLine(cmd, type + " " + s1 + " " + s2);
                            }
                                break;
                        }
                    }
                    break;
                }
                case /* 37: Traction */TextTypeTraction: {
                    writeTokenLine(cmd, nsb);
                    break;
                }
                case /* 38: TractionV */TextTypeTractionV: {
                    // TractionV is written in the same form as writeTokenLine(cmd, nsb) and
                    // followed by two tokens copied unchanged.
                    servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb + "\n");
                    writeTokenLine();
                    writeTokenLine();
                    break;
                }
                case /* 39: URLImplied */TextTypeURLimp: {
                    writeTokenLine(TextTypeURLimp, Strings.CS.removeStart(obfuscator.getUrl(URL_BASE_HTTP + nsb), URL_BASE_HTTP));
                    break;
                }
                case /* 42: Rel */TextTypeRel: {
                    writeTokenLine(cmd, nsb);
                    break;
                }
                case /* 43: Recat */TextTypeRecat: {
                    // Recat carries a sixteen-digit subject and a four-digit id, then two lists,
                    // each a four-digit count followed by eight-digit category ids; the "remove"
                    // list comes first and then the "add" list, each written after its label and
                    // followed by servio.writepad.
                    long subj = dchexbytes(16);
                    short sid = (short) dchexbytes(4);
                    writeTokenLine(cmd, Long.toHexString(subj) + " " + sid);
                    writeTokenStart(cmd, "remove"); // won't add a newline
                    int n1 = (int) dchexbytes(4);
                    while (n1-- > 0) {
                        int catid = (int) dchexbytes(8);
                        servio.writestringUTF8(outf, " " + catid);
                    }
                    servio.writepad(outf);
                    writeTokenStart(cmd, "add"); // won't add a newline
                    n1 = (int) dchexbytes(4);
                    while (n1-- > 0) {
                        int catid = (int) dchexbytes(8);
                        servio.writestringUTF8(outf, " " + catid);
                    }
                    servio.writepad(outf);
                    break;
                }
                case /* 46 */TextTypeEffectivity: {
                    writeTokenLine(cmd, nsb);
                    sum += nsb.length();
                    writeTokenLine(cmd, getNextTokenText());
                    // Two sixteen-digit values follow the two text tokens and are written as dates
                    // with df.
                    long es = dchexbytes(16);
                    writeTokenLine(cmd, df.format(new Date(es)));
                    long ed = dchexbytes(16);
                    writeTokenLine(cmd, df.format(new Date(ed)));
                    break;
                }
                case /* 51 */TextTypeEmailHeader: {
                    // The header count is four hex digits; a header with entries gets a closing
                    // TOK255 line, while one with zero entries writes nothing at all.
                    int num = (int) dchexbytes(4);
                    if (num > 0) {
                        while (num-- > 0) {
                            writeTokenLine(cmd, getNextTokenText());
                        }
                        writeTokenLine(TextTypeEOF);
                    }
                    break;
                }
                case /* 52: EmailBody */TextTypeEmailBody: {
                    writeTokenLine(cmd, nsb);
                    break;
                }
                case /* 60: Inflator */TextTypeInflator: {
                    writeTokenLine(cmd, nsb);
                    sum += nsb.length();
                    break;
                }
                case /* 61 */TextTypeInternal: {
                    writeTokenLine(cmd, nsb);
                    sum += nsb.length();
                    break;
                }
                case /* 70: OpaqueType */TextTypeOpaqueType: {
                    writeTokenLine(cmd, nsb);
                    break;
                }
                case /* 62: EntryProperties */TextTypeEntryProperties: {
                    // The properties are parsed, rewritten per name by RewriteEntryPropertyMode
                    // and saved back as one token line.
                    writeEntryProperties(nsb);
                    sum += nsb.length();
                    break;
                }
                case /* 63 */TextTypeConfigureToken: {
                    // ConfigureToken is followed by a second token, then a four-digit argument
                    // count; each argument is a name/value token pair copied unchanged.
                    StringBuilder nsb1 = new StringBuilder();
                    readNextToken(nsb1);
                    int num = (int) dchexbytes(4);
                    writeTokenLine(cmd, "[" + num + " ARG] " + nsb);
                    writeTokenLine(cmd, nsb1);
                    while (num > 0) {
                        num--;
                        writeTokenLine();
                        writeTokenLine();
                    }
                    break;
                }
                case /* 65 */TextTypeWikiLinkOp: {
                    // The token text holds a four-digit op at 0-3, a sixteen-digit page name id at
                    // 4-19 and the name from index 20 on; the name's project comes from that id.
                    // The first 20 characters are written unchanged and only the name is replaced.
                    final int nameProjId = pagenamehistory.projidFromPageNameId(servio.dehexify(nsb.substring(4, 20)));
                    writeTokenLine(cmd, nsb.substring(0, 20) + obfuscator.getName(nameProjId, nsb.substring(20)));
                    // Either of the op bits 0x04 and 0x10 makes the reader take one more token,
                    // whose name is replaced within the same project.
                    short op = Short.parseShort(nsb.substring(0, 4), 16);
                    if ((op & 0x14) != 0) {
                        // a second name follows
                        writeTokenLine(cmd, obfuscator.getName(nameProjId, getNextTokenText()));
                    }
                    break;
                }
                case /* 66 */TextTypeLink: {
                    final String linkTokenStr = nsb.toString();
                    // Link token text: two hex digits of link type, four of property count ('F...'
                    // meaning none), and the rest as a parameter. Example: "400002" followed by
                    // "0003" is type 64 (wiki link) with two properties and parameter "0003".
                    final int linkType = Integer.parseInt(linkTokenStr.substring(0, 2), 16);
                    final int propCount = getPropCount(nsb.substring(2, 6));
                    final String otherParam = linkTokenStr.substring(6);
                    writeTokenLine(cmd, linkType + " " + propCount + " " + otherParam);
                    final Map<String, String> properties = new LinkedHashMap<>();
                    // The properties are copied unchanged and also kept in a map, so a wiki link
                    // can take its label from them.
                    for (int i = 0; i < propCount; i++) {
                        final String name = getNextTokenText();
                        final String value = getNextTokenText();
                        properties.put(name, value);
                        writeTokenLine(TextTypeLinkOptions, name);
                        writeTokenLine(TextTypeLinkOptions, value);
                    }

                    // link args
                    final String linkStr = getNextTokenText();

                    // After the link string each link type has its own number of extra tokens,
                    // matching the counts readbody_names skips; a type not listed has none.
                    switch (linkType) {
                        case /* 33 */TextTypeURL:
                            writeTokenLine(TextTypeLinkOptions, obfuscator.getUrl(linkStr));
                            break;
                        case /* 34 */TextTypeURLA:
                            writeTokenLine(TextTypeLinkOptions, obfuscator.getUrl(linkStr));
                            writeTokenLine(TextTypeLinkOptions, obfuscator.getText(getNextTokenText()));
                            break;
                        case /* 35 */TextTypeURLB:
                            writeTokenLine(TextTypeLinkOptions, obfuscator.getUrl(linkStr));
                            writeTokenLine(obfuscator::getText);
                            writeTokenLine(obfuscator::getText);
                            writeTokenLine(obfuscator::getUrl);
                            break;
                        case /* 36 */TextTypeImgRef:
                            // For an image link the link string is copied unchanged, then two
                            // texts and a URL follow.
                            writeTokenLine(TextTypeLinkOptions, linkStr);
                            writeTokenLine(obfuscator::getText);
                            writeTokenLine(obfuscator::getText);
                            writeTokenLine(obfuscator::getUrl);
                            break;
                        case /* 38 */TextTypeTractionV:
                        case /* 71 */TextTypeTractionU:
                            writeTokenLine(TextTypeLinkOptions, obfuscator.getText(linkStr));
                            writeTokenLine();
                            break;
                        case /* 37 */TextTypeTraction:
                            writeTokenLine(TextTypeLinkOptions, obfuscator.getText(linkStr));
                            break;
                        case /* 39 */TextTypeURLimp:
                            writeTokenLine(TextTypeLinkOptions, Strings.CS.removeStart(obfuscator.getUrl(URL_BASE_HTTP + linkStr), URL_BASE_HTTP));
                            break;
                        case /* 64 */TextTypeWikiLink: {
                            // otherParam holds the target page's project id in hex.
                            short nameProjectId = (short) servio.dehexify(otherParam);
                            if (nameProjectId == -2) {
                                // -2 stands for the entry's own project
                                nameProjectId = (short) pid;
                            }
                            // getName keeps wiki link names consistent with each other and with
                            // the titles checked against names from gather_names.
                            final String obfuscatedName = obfuscator.getName(nameProjectId, linkStr);
                            writeTokenLine(TextTypeLinkOptions, obfuscatedName);
                            final String originalRsText = getNextTokenText();
                            // The next token's text contributes only its part from the last "::"
                            // on; the rest of the line is rebuilt by getWikiLinkRsText.
                            writeTokenLine(TextTypeLinkOptions, obfuscator.getWikiLinkRsText(obfuscatedName, originalRsText, properties));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case /* 69 */TextTypeParsedConfig: {
                    writeTokenLine(cmd, nsb);
                    // ParsedConfig items: an item type byte, with 255 ending the list, then a
                    // second byte and a value, which is sixteen hex digits for type 0, a token for
                    // type 1 and nothing for any other type after a warning. Each item goes on its
                    // own output line.
                    while (true) {
                        int itype = servio.readunsignedbyte(f);
                        servio.writestringUTF8(outf, "    " + itype);
                        if (itype == 255) {
                            servio.writestringUTF8(outf, "\n");
                            break;
                        }
                        servio.writestringUTF8(outf, " " + servio.readunsignedbyte(f));
                        switch (itype) {
                            case 0:
                                servio.writestringUTF8(outf, " " + dchexbytes(16));
                                break;
                            case 1: {
                                StringBuilder strv = new StringBuilder();
                                readNextToken(strv);
                                servio.writestringUTF8(outf, " " + strv);
                            }
                                break;
                            default:
                                System.err.println("Unknown ParsedConfig Type");
                                break;
                        }
                        servio.writestringUTF8(outf, "\n");
                    }
                    break;
                }
                case /* 255 */TextTypeEOF: {
                    writeTokenLine(cmd);
                    loop = false;
                    // Skips servio.szpad() bytes after the end marker, as is done after every end
                    // marker in this class.
                    f.skipBytes(servio.szpad());
                    break;
                }
                default: {
                    // For a type with no case here, the output file is closed, resync copies the
                    // raw bytes from fpos up to the next record start into a "-raw" file and opens
                    // a new "-txt" file, and the rest of the record is left out of the text.
                    System.err.println("\n\nBad tag " + cmd + " " + fpos);
                    outf.close();
                    outf = resync(fpos);
                    System.err.println("Resyncing to " + f.getFilePointer());
                    cur_index += 2;
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Like readbody, but only registers the page names found in the tokens.
     */
    int readbody_names(long pid, long mid) throws IOException {
        // Reads the same tokens and fields as readbody, case by case, so the reader stays aligned;
        // only WikiLinkOp tokens do anything beyond reading.
        boolean loop = true;
        l1: while (loop) {
            StringBuilder nsb = new StringBuilder();
            long fpos = f.getFilePointer();
            final int cmd = readNextToken(nsb);
            switch (cmd) {
                case /* 0 */TextTypeRaw:
                case /* 1 */TextTypeNL:
                case /* 2 */TextTypeMark:
                case /* 3 */TextTypeErr:
                case /* 4 */TextTypeTag:
                case /* 5 */TextTypeRawW:
                case /* 8 */TextTypeItemS:
                case /* 9 */TextTypeItemE:
                case /* 32 */TextTypeCat:
                case /* 33 */TextTypeURL:
                case /* 36 */TextTypeImgRef:
                case /* 37 */TextTypeTraction:
                case /* 39 */TextTypeURLimp:
                case /* 40 */TextTypeCatOn:
                case /* 41 */TextTypeCatOff:
                case /* 42 */TextTypeRel:
                case /* 50 */TextTypeAdmin:
                case /* 52 */TextTypeEmailBody:
                case /* 60 */TextTypeInflator:
                case /* 61 */TextTypeInternal:
                case /* 70 */TextTypeOpaqueType:
                // These types carry nothing after the token already read.
                case /* 62 */TextTypeEntryProperties: {
                    break;
                }
                // Each skip count here matches the extra tokens readbody reads for the same type.
                case /* 34 */TextTypeURLA: {
                    rstring();
                    break;
                }
                case /* 35 */TextTypeURLB: {
                    rstring();
                    rstring();
                    rstring();
                    rstring();
                    break;
                }
                case /* 38 */TextTypeTractionV: {
                    rstring();
                    rstring();
                    break;
                }
                case /* 43 */TextTypeRecat: { // no names
                    dchexbytes(16);
                    @SuppressWarnings("unused")
                    short sid = (short) dchexbytes(4);
                    int n1 = (int) dchexbytes(4);
                    while (n1-- > 0) {
                        dchexbytes(8);
                    }
                    n1 = (int) dchexbytes(4);
                    while (n1-- > 0) {
                        dchexbytes(8);
                    }
                    break;
                }
                case /* 44: Summary */TextTypeSumm: {
                    int num = (int) dchexbytes(4);
                    while (num-- > 0) {
                        int type = (int) dchexbytes(4);
                        switch (type) {
                            case 1: {
                                readNextToken(null);
                            } break;
                            case 2: {
                                readNextToken(null);
                                readNextToken(null);
                            } break;
                            case 3:
                            case 4: {
                                dchexbytes(16);
                                dchexbytes(16);
                            } break;
                        }
                    }
                    break;
                }
                case /* 46 */TextTypeEffectivity: {
                    readNextToken(null);
                    dchexbytes(16);
                    dchexbytes(16);
                    break;
                }
                case /* 51 */TextTypeEmailHeader: {
                    int num = (int) dchexbytes(4);
                    if (num > 0) {
                        while (num-- > 0) {
                            readNextToken(null);
                        }
                    }
                    break;
                }
                case /* 63 */TextTypeConfigureToken: {
                    readNextToken(null);
                    int num = (int) dchexbytes(4);
                    while (num > 0) {
                        num--;
                        rstring();
                        rstring();
                    }
                    break;
                }
                case /* 65 */TextTypeWikiLinkOp: {
                    int nameProjId = pagenamehistory.projidFromPageNameId(servio.dehexify(nsb.substring(4, 20)));
                    // Registration happens before any output is written, so a title met in
                    // readbody matches links to its page even when a link comes later in the
                    // journal.
                    obfuscator.registerName(nameProjId, nsb.substring(20));
                    short op = Short.parseShort(nsb.substring(0, 4), 16);
                    if ((op & 0x14) != 0) {
                        // a second name follows
                        StringBuilder nsb1 = new StringBuilder();
                        readNextToken(nsb1);
                        obfuscator.registerName(nameProjId, nsb1);
                    }
                    break;
                }
                case /* 66 */TextTypeLink: {
                    final String linkStr = nsb.toString();
                    // Same layout as in readbody: type, property count and parameter; here only
                    // the number of following tokens matters.
                    short linkType = Short.parseShort(linkStr.substring(0, 2), 16);
                    int propCount = getPropCount(nsb.substring(2, 6));
                    if (propCount > 0) {
                        while (propCount-- > 0) {
                            rstring();
                            rstring();
                        }
                    }
                    rstring();
                    switch (linkType) {
                        case /* 34 */TextTypeURLA: {
                            rstring();
                            break;
                        }
                        case /* 35 */TextTypeURLB:
                        case /* 36 */TextTypeImgRef:
                            rstring();
                            rstring();
                            rstring();
                            break;
                        case /* 38 */TextTypeTractionV:
                        case /* 64 */TextTypeWikiLink:
                        case /* 71 */TextTypeTractionU:
                            rstring();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case /* 69 */TextTypeParsedConfig: {
                    while (true) {
                        int itype = servio.readunsignedbyte(f);
                        if (itype == 255) {
                            break;
                        }
                        servio.readunsignedbyte(f);
                        switch (itype) {
                            case 0: {
                                dchexbytes(16);
                            } break;
                            case 1: {
                                readNextToken(null);
                            } break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case /* 255 */TextTypeEOF: {
                    loop = false;
                    f.skipBytes(servio.szpad());
                    break;
                }
                default: {
                    System.err.println("\n\nBad tag " + cmd + " " + fpos);
                    // Name gathering writes no files: it only moves on to the next record. The
                    // writing pass saves the raw bytes when it meets the same tag.
                    lookeom();
                    System.err.println("Resyncing to " + f.getFilePointer());
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Parses "[flag] journalfile outputfile [offset [endoffset]]" and runs do_main. Only argv[0]
     * is checked for a flag, so at most one flag takes effect. Example: "-skipeom 2 in out 100"
     * leaves argc at 3, so seekpos is 100, the input is argv[2] and the output argv[3].
     */
    public static void main(String[] argv) {
        ThreadsUtil.tryToSetCurrentThreadName("j2a");
        Util.basicInitForOtherProcess(argv);

        int argc = argv.length;
        boolean noerror = false;
        String journalfile = null;
        String outputfile = null;
        long seekpos = 0;
        long endpos = -1;

        int skipeom = 0;

        int firstparam = 0;
        // Each recognized flag lowers argc by the number of arguments it uses and moves firstparam
        // past them.
        if (argc >= 2) {
            if (argv[0].equals("-fixcats")) {
                argc--;
                fixcats = true;
                firstparam = 1;
            }
            if (argv[0].equals("-checkcats")) {
                argc--;
                checkcats = true;
                firstparam = 1;
            }
            if (argv[0].equals("-ignorebadcats")) {
                argc--;
                ignorebadcats = true;
                firstparam = 1;
            }
            if (argv[0].equals("-createcat")) {
                // -createcat uses two more arguments: a decimal category id and a name.
                argc -= 3;
                if (argc >= 0) {
                    createcat = Integer.parseInt(argv[1]);
                    createcatname = argv[2];
                }
                firstparam = 3;
            }
            if (argv[0].equals("-skipeom")) {
                argc -= 2;
                skipeom = Integer.parseInt(argv[1]);
                firstparam = 2;
            }

            // Two to four arguments must remain after the flag; otherwise noerror stays false and
            // usage is printed with exit status 1.
            if (argc >= 2 && !(argc >= 5)) {
                switch (argc) {
                    // Four remaining arguments set endpos and then fall through to set seekpos.
                    case 4:
                        endpos = Long.parseLong(argv[firstparam + 3]);
                        // fall through
                    case 3:
                        seekpos = Long.parseLong(argv[firstparam + 2]);
                        break;
                    default:
                        break;
                }
                outputfile = argv[firstparam + 1];
                journalfile = argv[firstparam];
                noerror = true;
            }
        }

        if (!noerror) {
            System.err.println(
                    "Syntax j2a [-fixcats|-checkcats|-skipeom #|-ignorebadcats|-createcat catid catname] journalfile outputfile [offset [endoffset]]");
            System.exit(1);
        }

        j2aObfuscate pj = new j2aObfuscate(journalfile, outputfile);

        try {
            pj.do_main(seekpos, endpos, skipeom);
        } catch (IOException e) {
            // An IOException from either pass ends up as a stack trace in pj.log, which also
            // reaches standard error.
            e.printStackTrace(pj.log);
        }
    }
    /**
     * Paths of the journal to read and of the text output; ofile is also the base name of the
     * files resync creates.
     */
    final String jfile;
    final String ofile;
    /**
     * Current text output; resync replaces it after a bad tag, so code must use this field rather
     * than a saved copy.
     */
    BufferedRandomAccessFile outf;
    private final DebugWriter log;
    /**
     * Formats the record and effectivity timestamps in the output lines.
     */
    DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:S Z");
    /**
     * The journal reader, opened read-only in do_main and moved by seeks in do_main, lookeom and
     * resync.
     */
    BufferedRandomAccessFile f;
    /**
     * Counter used in the names of the side files created by resync.
     */
    int cur_index = 0;

    /**
     * Category id to name, filled from admin records as do_main_impl writes them and read by the
     * category checks.
     */
    Hashtable<Integer, String> cats = new Hashtable<>();
    private final Obfuscator obfuscator = new Obfuscator();

    /**
     * Log output goes both to the j2a log file and to standard error through the tee writer.
     */
    public j2aObfuscate(final String jfile, final String ofile) {
        this.jfile = jfile;
        this.ofile = ofile;
        final TeeLogWriter teeWriter = new TeeLogWriter("log");
        teeWriter.add(getLogWriter());
        final OutputStreamWriter err = new OutputStreamWriter(System.err);
        teeWriter.add(err);
        this.log = new DebugWriter(teeWriter, "log", "j2a logging");
        this.log.setEnabled(true);
    }

    /**
     * Reads a four-hex-digit property count and that many name/value line pairs, writing each pair
     * as PROP and PVAL lines unless the name is one of the listed internal ones, such as "anonid"
     * or "init_proj_entry_prop2". With a count of 0 one line is still read and dropped, as rprops
     * does too.
     */
    private void rwprops() throws IOException {
        int propCount = (int) dchexbytes(4);
        if (propCount != 0) {
            while (propCount-- > 0) {
                final String name = f.readLineUTF8();
                final String value = f.readLineUTF8();

                if (Strings.CS.equalsAny(name, "mesadsid", "init_proj_entry", "anonid") ||
                        Strings.CS.startsWith(name, "init_proj_entry_prop")) {
                    // skip
                } else {
                    servio.writestringUTF8(outf, "    PROP " + name + "\n");
                    servio.writestringUTF8(outf, "    PVAL " + value + "\n");
                }
            }
        } else {
            f.readLineUTF8();
        }
    }

    /**
     * Reads the same fields as rwprops without writing anything, for gather_names.
     */
    private void rprops() throws IOException {
        int propCount = (int) dchexbytes(4);
        if (propCount != 0) {
            for (int i = 0; i < propCount; i++) {
                f.readLineUTF8();
                f.readLineUTF8();
            }
        } else {
            f.readLineUTF8();
        }
    }

    /**
     * How one entry property value is rewritten; get chooses the mode from the property name and,
     * for some names, from the value.
     */
    private enum RewriteEntryPropertyMode {
        /**
         * keep given property value
         */
        LEAVE,
        /**
         * rewrite as text
         */
        OBFUSCATE_TEXT,
        /**
         * rewrite as URL
         */
        OBFUSCATE_URL,
        /**
         * rewrite as email address
         */
        OBFUSCATE_EMAIL_ADDRESS;

        /**
         * The value supplier is called only for edit_desc and for names not listed, so other
         * values are never fetched. edit_desc values starting with one of the listed prefixes stay
         * readable; names starting with "proxy_" are always kept; any other unlisted property is
         * rewritten as a URL only when its value looks like one.
         */
        public static final RewriteEntryPropertyMode get(final String propertyName, final Supplier<String> getPropertyValue) {
            switch (propertyName) {
                case "edit_desc":
                    if (Strings.CS.startsWithAny(getPropertyValue.get(), "Modified Kanban", "Modified Normal Kanban", "Revert to ")) {
                        return LEAVE;
                    }
                    return OBFUSCATE_TEXT;
                case "author_name":
                case "bio":
                case "department":
                case "education":
                case "skills":
                case "mobile":
                case "feed_et":
                case "feed_ft":
                    return OBFUSCATE_TEXT;
                case "author_email":
                case "aim":
                case "twitter":
                case "googleid":
                case "jabber":
                    return OBFUSCATE_EMAIL_ADDRESS;
                case "url":
                case "feed_el":
                case "feed_fl":
                    return OBFUSCATE_URL;
                default: // everything else: obfuscate only values that look like URLs
                    if (Strings.CS.startsWith(propertyName, "proxy_")) {
                        return LEAVE;
                    }
                    if (Strings.CS.startsWithAny(StringUtils.lowerCase(StringUtils.truncate(getPropertyValue.get(), 7)),
                            "http:", "https:", "mailto:", URL_BASE_PROTOCOL_RELATIVE)) {
                        return OBFUSCATE_URL;
                    }
                    return LEAVE;
            }
        }

        /**
         * Rewrites all entry properties.
         *
         * @param props
         *            the properties to rewrite in place
         * @param obfuscator
         *            the obfuscator to use
         */
        public static void rewrite(final EntryProperties props, final Obfuscator obfuscator) {
            // Each property name is handed to the single-name rewrite.
            for (final String name : props.getPropertyNames()) {
                rewrite(props, obfuscator, name);
            }
        }

        /**
         * Rewrites one entry property in the respectively necessary way
         *
         * @param props
         *            the properties to rewrite in place
         * @param obfuscator
         *            the obfuscator to use
         * @param name
         *            the property name
         */
        public static final void rewrite(final EntryProperties props, final Obfuscator obfuscator, final String name) {
            // Blank names are left alone.
            if (StringUtils.isBlank(name)) {
                return;
            }
            // getText, getUrl and getEmailAddress return null for a null value, and that null is
            // then passed to putProperty.
            switch (get(name, () -> props.getProperty(name))) {
                case OBFUSCATE_TEXT:
                    props.putProperty(name, obfuscator.getText(props.getProperty(name)));
                    break;
                case OBFUSCATE_URL:
                    props.putProperty(name, obfuscator.getUrl(props.getProperty(name)));
                    break;
                case OBFUSCATE_EMAIL_ADDRESS:
                    props.putProperty(name, obfuscator.getEmailAddress(props.getProperty(name)));
                    break;
                default: // LEAVE
                    break;
            }
        }
    }

    /**
     * Blank property text writes no line at all, so an empty EntryProperties token does not appear
     * in the output.
     */
    private void writeEntryProperties(final CharSequence str) throws IOException {
        if (str == null || StringUtils.isBlank(str)) {
            return;
        }
        final EntryProperties props = EntryProperties.loadEntryProperties(str.toString());
        props.getPropertyNames();
        RewriteEntryPropertyMode.rewrite(props, obfuscator);
        writeTokenLine(TextTypeEntryProperties, EntryProperties.saveEntryProperties(props));
    }

    /**
     * Scans forward byte by byte for a newline right after four or more 'F' characters (65535 as
     * four hex digits) that is followed by a hex digit, and leaves the reader on that digit, where
     * the next record's pid field starts. Example: "...FFFF\n0012" stops at '0'. Running past the
     * end of the file throws EOFException.
     */
    long lookeom() throws IOException {
        int fcnt = 0;
        char c;
        while (true) {
            c = (char) f.read();
            // read() gives -1 at the end of the file, which as a char is 0xFFFF and so raises
            // EOFException.
            if (c > 255) {
                throw new EOFException();
            }
            if (c == 'F') {
                fcnt++;
            } else if (c == '\n') {
                if (fcnt >= 4) {
                    long p = f.getFilePointer();
                    c = (char) f.read();
                    if (c > 255) {
                        throw new EOFException();
                    }
                    // Only 0-9 and upper-case A-F count; any other character after the newline is
                    // consumed, the count resets and the scan goes on.
                    if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                        f.seek(p);
                        return p;
                    }
                }
                fcnt = 0;
            } else {
                fcnt = 0;
            }
        }
    }

    /**
     * Names are gathered from the start of the journal before seeking, so entries before seekpos
     * still contribute names. Then the reader moves to seekpos and skips skipeom record ends, and
     * only after that is the output file deleted and recreated; outf is closed in the finally
     * block whatever happens in do_main_impl.
     */
    private void do_main(long seekpos, long endpos, int skipeom) throws IOException {
        log.println("Input from journal file:  " + jfile);
        log.println("Output to text file:      " + ofile);

        try {
            f = new BufferedRandomAccessFile(jfile, "r");
        } catch (FileNotFoundException e) {
            log.println("Cannot open journal \"" + jfile + "\".");
            e.printStackTrace(log);
            System.exit(1);
        }

        log.println("Collecting names...");
        gather_names();
        log.println("Name collection finished");

        try {
            f.seek(seekpos);
            long lpos = 0;
            boolean skipped = (skipeom > 0);
            // Each lookeom call moves past one record end; lpos ends up at the start of the last
            // record reached, which is logged as the entry position.
            while (skipeom > 0) {
                lpos = lookeom();
                skipeom--;
            }
            if (skipped) {
                log.println("\nEntry apparently at " + lpos);
            }
        } catch (IOException e) {
            log.println("Cannot seek in journal \"" + jfile + "\".");
            e.printStackTrace(log);
            System.exit(1);
        }

        try {
            new File(ofile).delete();
            outf = new BufferedRandomAccessFile(ofile, "rw");
        } catch (IOException e) {
            log.println("Cannot open output \"" + ofile + "\".");
            System.exit(1);
        }

        try {
            do_main_impl(seekpos, endpos, skipeom);
        } finally {
            IOUtil.close(outf);
        }
    }

    /**
     * First pass: walks every record from the start of the journal, reading the same fields as
     * do_main_impl but writing nothing, so that readbody_names can register wiki link names. It
     * ends when a read runs past the end of the file.
     */
    private final void gather_names() throws IOException {
        try {
            l1: while (true) {
                long pid = dchexbytes(4);
                long mid = dchexbytes(8);
                dchexbytes(16);
                int userid = (int) dchexbytes(8);

                // pid 65535 with mid 4294967295 (all F's in four and eight hex digits) marks an
                // admin record, which holds typed sub-records instead of message fields.
                if (pid == 65535 && mid == 4294967295L) {
                    f.skipBytes(servio.szpad());
                    boolean lp = true;
                    while (lp) {
                        // Sub-types 0, 1, 2 and 16 to 19 consume the same fields as in
                        // do_main_impl; 65535 ends the admin record.
                        int type = (int) dchexbytes(4);
                        switch (type) {
                            case 0:
                                dcreadbytes((int) dchexbytes(4));
                                break;
                            case 1:
                                dchexbytes(4);
                                dchexbytes(8);
                                f.readLineUTF8();
                                rprops();
                                break;
                            case 2:
                                dchexbytes(8);
                                dchexbytes(8);
                                f.readLineUTF8();
                                rprops();
                                break;
                            case 16:
                                f.readLineUTF8();
                                rprops();
                                break;
                            case 17:
                                f.readLineUTF8();
                                break;
                            case 18:
                                f.readLineUTF8();
                                break;
                            case 19:
                                dchexbytes(4);
                                f.skipBytes(servio.szpad());
                                rprops();
                                break;
                            case 65535:
                                f.skipBytes(servio.szpad());
                                lp = false;
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                } else {
                    while (true) {
                        int type = (int) dchexbytes(4);
                        if (type == 65535) {
                            f.skipBytes(servio.szpad());
                            break;
                        }
                        // Each message field starts with a four-digit type, an eight-digit index
                        // and a sixteen-digit offset. Type 1 then reads index - 2 further
                        // eight-digit ids and type 6 reads index - 4 further four-digit ids,
                        // because their first ids sit in the offset.
                        long index = (int) dchexbytes(8);
                        dchexbytes(16);
                        switch (type) {
                            case 1:
                                for (int i = 0; i < index; i++) {
                                    if (i >= 2) {
                                        dchexbytes(8);
                                    }
                                }
                                break;
                            case 4:
                                break;
                            // Type 5 has a sixteen-digit and a four-digit value, plus an
                            // eight-digit value when index is 5, 6, 10 or 14.
                            case 5:
                                dchexbytes(16); // date
                                dchexbytes(4); // owner
                                if (index == 6 || index == 5 || index == 10 || index == 14) {
                                    dchexbytes(8);
                                }
                                break;
                            case 6:
                                for (int i = 0; i < index; i++) {
                                    if (i >= 4) {
                                        dchexbytes(4);
                                    }
                                }
                                break;
                            case 16:
                                // A bad tag inside a body has already moved the reader to the next
                                // record, so the outer loop restarts there.
                                if (readbody_names(pid, mid) < 0) {
                                    continue l1;
                                }
                                break;
                            default:
                                log.println("\nUnknown token " + type + " @" + f.getFilePointer());
                                // No output is open yet: move on to the next record only. The
                                // writing pass saves the raw bytes when it meets the same token.
                                lookeom();
                                continue l1;
                        }
                    }
                }
            }
        } catch (EOFException e) {
            // Reaching the end of the journal is the normal end of this pass.
            return;
        }
    }

    /**
     * Second pass, from the current position of f: writes an "ADM userid date" block for each
     * admin record and a "MSG pid mid userid date" block for each message record. It stops at
     * endpos when that is given (-1 means none) or at the end of the file.
     */
    private final void do_main_impl(long seekpos, long endpos, int skipeom) throws IOException {
        try {
            l1: while (true) {
                // endpos is checked only between records, so a record that starts before it is
                // written whole.
                if (endpos != -1) {
                    long fpos = f.getFilePointer();
                    if (fpos >= endpos) {
                        return;
                    }
                }
                long pid = dchexbytes(4);
                long mid = dchexbytes(8);
                long mdt = dchexbytes(16);
                int userid = (int) dchexbytes(8);

                if (pid == 65535 && mid == 4294967295L) {
                    servio.writestringUTF8(outf, "ADM " + userid + " " + df.format(new Date(mdt)) + "\n");

                    f.skipBytes(servio.szpad());
                    boolean lp = true;
                    while (lp) {
                        int type = (int) dchexbytes(4);
                        switch (type) {
                            // JINFO text is a four-hex-digit length followed by that many raw
                            // characters.
                            case 0: {
                                int len = (int) dchexbytes(4);
                                servio.writestringUTF8(outf, "  JINFO " + dcreadbytes(len) + "\n");
                            }
                                break;
                            case 1: {
                                int pjid = (int) dchexbytes(4);
                                long flags = dchexbytes(8);
                                String str = f.readLineUTF8();
                                servio.writestringUTF8(outf, "  PROJ " + pjid + " " + flags + " " + str + "\n");
                            }
                                rwprops();
                                servio.writestringUTF8(outf, "  EPROJ\n");
                                break;
                            case 2: {
                                int catid = (int) dchexbytes(8);
                                int flags = (int) dchexbytes(8);
                                String str = f.readLineUTF8();
                                // With checkcats or fixcats each definition is checked for the
                                // lower offsets in its project. Example: catid 0x00030005 while
                                // 0x00030004 is unknown starts a walk over offsets 0 to 4 with a
                                // warning for each unknown one; under fixcats each of those is
                                // written as a placeholder definition named "Missing" plus its id
                                // and added to cats.
                                if (checkcats || fixcats) {
                                    int projid = (catid >> 16) & 0xffff;
                                    int catoff = catid & 0xffff;
                                    if (catoff > 0) {
                                        int checkid = (projid << 16) | (catoff - 1);
                                        if (cats.get(checkid) == null) {
                                            for (int i = 0; i < catoff; i++) {
                                                checkid = (projid << 16) | i;
                                                if (cats.get(checkid) == null) {
                                                    log.println("Warning - Missing category .  Project#" + projid
                                                            + " Category#" + i);
                                                    if (fixcats) {
                                                        String newcatname = "Missing" + checkid;
                                                        cats.put(checkid, newcatname);
                                                        servio.writestringUTF8(outf,
                                                                "  CAT " + checkid + " 0 " + newcatname + "\n");
                                                        servio.writestringUTF8(outf, "  ECAT\n");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Recorded before the properties are read, so later references in
                                // this pass find this category.
                                cats.put(catid, str);
                                servio.writestringUTF8(outf, "  CAT " + catid + " " + flags + " " + str + "\n");
                                rwprops();
                                servio.writestringUTF8(outf, "  ECAT\n");
                                // The extra category is written right after the definition whose
                                // id is one below it: createcat 0x00030006 follows category
                                // 0x00030005; if that id never appears, nothing is created.
                                if (createcat != 0 && catid == (createcat - 1)) {
                                    log.println("Creating category .  Project#" + ((createcat >> 16) & 0xffff)
                                            + " Category#" + (createcat & 0xffff));
                                    servio.writestringUTF8(outf,
                                            "  CAT " + createcat + " 0 " + createcatname + "\n");
                                    servio.writestringUTF8(outf, "  ECAT\n");
                                }
                            }
                                break;
                            case 16:
                                servio.writestringUTF8(outf, "  USER " + f.readLineUTF8() + "\n");
                                rwprops();
                                servio.writestringUTF8(outf, "  EUSER\n");
                                break;
                            case 17:
                                servio.writestringUTF8(outf, "  FLUSH " + f.readLineUTF8() + "\n");
                                break;
                            case 18:
                                servio.writestringUTF8(outf, "  MID " + f.readLineUTF8() + "\n");
                                break;
                            case 19: {
                                int sval = (int) dchexbytes(4);
                                servio.writestringUTF8(outf, "  GPROP " + sval + "\n");
                                f.skipBytes(servio.szpad());
                            }
                                rwprops();
                                servio.writestringUTF8(outf, "  EGPROP\n");
                                break;
                            case 65535:
                                f.skipBytes(servio.szpad());
                                lp = false;
                                servio.writestringUTF8(outf, "EADM\n");
                                break;
                            // An unknown admin sub-type closes the output and ends the program
                            // with exit status 1; nothing after it is written.
                            default:
                                log.println("\nUnknown token in non-entry type " + type + "@" + f.getFilePointer());
                                outf.close();
                                System.exit(1);
                                break;
                        }
                    }
                    continue;
                } else {
                    servio.writestringUTF8(outf,
                            "MSG " + pid + " " + mid + " " + userid + " " + df.format(new Date(mdt)) + "\n");
                    while (true) {
                        int type = (int) dchexbytes(4);
                        if (type == 65535) {
                            f.skipBytes(servio.szpad());
                            servio.writestringUTF8(outf, "EMSG\n");
                            break;
                        }
                        // index is the count of values for types 1 and 6; offset also carries
                        // packed values for those types.
                        long index = (int) dchexbytes(8);
                        long offset = dchexbytes(16);
                        switch (type) {
                            // Category id list with index ids, the first two taken from the offset
                            // field. The CATID line is started only when the first id passes the
                            // checks, and is closed only if one was written.
                            case 1: {
                                boolean havewrittentok = false;
                                for (int i = 0; i < index; i++) {
                                    int catid;
                                    if (i < 2) {
                                        // the first two ids are packed into the offset field
                                        if (i == 0) {
                                            // The high 32 bits give the first id and the low 32
                                            // bits the second. Example: offset 0x0003000500030007
                                            // gives ids 0x00030005 and 0x00030007.
                                            catid = (int) (offset >> 32);
                                        } else {
                                            catid = (int) (offset & 0xffffffff);
                                        }
                                    } else {
                                        catid = (int) dchexbytes(8);
                                    }
                                    boolean writeout = true;
                                    if (checkcats || ignorebadcats) {
                                        if (cats.get(catid) == null) {
                                            int projid = (catid >> 16) & 0xffff;
                                            int catoff = catid & 0xffff;
                                            if (ignorebadcats) {
                                                writeout = false;
                                            } else {
                                                log.println("Warning - Bad category reference.  Project#" + projid
                                                        + " Category#" + catoff + "(" + catid + ") in " + pid + "-" + mid);
                                            }
                                        }
                                    }
                                    if (writeout) {
                                        if (!havewrittentok) {
                                            havewrittentok = true;
                                            servio.writestringUTF8(outf, "  CATID");
                                        }
                                        servio.writestringUTF8(outf, " " + catid);
                                    }
                                }
                                if (havewrittentok) {
                                    servio.writepad(outf);
                                }
                            }
                            break;
                            case 4:
                                servio.writestringUTF8(outf, "  TYPEMSG " + index + " " + offset + "\n");
                                break;
                            case 5: {
                                // TYPEMETA holds a sixteen-digit value and a four-digit id, plus
                                // an eight-digit value when index is 5, 6, 10 or 14; do1 stays 0
                                // otherwise. offset and the first value are written in hex.
                                long do0 = dchexbytes(16);
                                int do1 = 0;
                                short iid = (short) dchexbytes(4);
                                if (index == 6 || index == 5 || index == 10 || index == 14) {
                                    do1 = (int) dchexbytes(8);
                                }
                                servio.writestringUTF8(outf,
                                        "  TYPEMETA " + index + " " + Long.toHexString(offset) + " "
                                        + Long.toHexString(do0) + " " + iid + " " + do1 + "\n");
                            }
                                break;
                            case 6:
                                servio.writestringUTF8(outf, "  ITEMID");
                                // The first four item ids come from the offset's 16-bit groups,
                                // highest first, so offset 0x0001000200030004 gives 1, 2, 3, 4;
                                // the rest are four hex digits each. Ids are written as signed
                                // shorts, so 0xFFFF appears as -1.
                                for (int i = 0; i < index; i++) {
                                    short iid;
                                    if (i < 4) {
                                        // the first four ids are packed into the offset field
                                        iid = (short) ((offset >> ((3 - i) * 16)) & 0xffff);
                                    } else {
                                        iid = (short) dchexbytes(4);
                                    }
                                    servio.writestringUTF8(outf, " " + iid);
                                }
                                servio.writepad(outf);
                                break;
                            case 16: {
                                servio.writestringUTF8(outf, "  TYPEBODY " + index + " " + offset + "\n");

                                // A body with a bad tag has been handed to resync's files and the
                                // reader sits at the next record, so that record starts a new
                                // block.
                                if (readbody(pid, mid) < 0) {
                                    continue l1;
                                }
                                break;
                            }
                            default:
                                log.println("\nUnknown token " + type + " @" + f.getFilePointer());
                                outf.close();
                                // Stepping back 28 characters (4 + 8 + 16 hex digits of type,
                                // index and offset) makes the raw copy start at the unknown field
                                // itself.
                                outf = resync(f.getFilePointer() - 28);
                                continue l1;
                        }
                    }
                }
            }
        } catch (EOFException e) {
            // End of file is the normal finish: the output is closed and the sum logged.
            outf.close();
            log.println("\n\nDone." + sum);
        }

    }

    /**
     * Copies the bytes from pos up to the next record start into "<ofile>-<n>-raw", then opens
     * "<ofile>-<n+1>-txt" for the rest of the output and returns it; cur_index is raised once per
     * file. The reader is left at the next record start. When no record start follows, everything
     * to the end of the file is copied and EOFException is thrown after the raw file is closed.
     */
    BufferedRandomAccessFile resync(long pos) throws IOException {
        BufferedRandomAccessFile newout = new BufferedRandomAccessFile(ofile + "-" + cur_index + "-raw", "rw");
        cur_index++;

        long lpos;
        boolean atEnd = false;
        try {
            lpos = lookeom();
        } catch (EOFException e) {
            lpos = f.getFilePointer();
            atEnd = true;
        }
        // lookeom has already moved the reader forward; seeking back to pos lets the loop copy the
        // skipped span, after which the reader is at lpos again.
        f.seek(pos);
        for (long i = pos; i < lpos; i++) {
            newout.write(f.read());
        }
        newout.close();
        if (atEnd) {
            throw new EOFException();
        }
        newout = new BufferedRandomAccessFile(ofile + "-" + cur_index + "-txt", "rw");
        cur_index++;

        return newout;
    }
}
