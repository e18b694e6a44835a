/*
 * Static entry point for RS text handling. It defines processing modes, type and axis names, label
 * markers and parse flag bits, and it forwards list registration, lookups and keyword insertion to
 * one shared RsData. The list setters are synchronized on the class, so they run one at a time,
 * while the lookup methods call RsData without that lock. lookupId wraps a batch lookup and
 * returns just the resolved entry id.
 */
package tsi.rs;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.log.Debug;

import java.util.Vector;
import java.util.regex.Pattern;

import tsi.view.URLspec;

public class RsProcessor {


    /**
     * The single store behind every static method here; all list and lookup state lives in it.
     */
    private static final RsData data = new RsData();




    /**
     * Processing modes passed to lookup. NAV_PREFERRED is an alias for NAV, and COMMAND and SEARCH
     * sit apart at 100 and 101.
     */
    public static final int BATCH = 1;

    public static final int NAV = 2;

    public static final int INTERACTIVE = 3;

    public static final int NAV_PREFERRED = NAV;

    public static final int NAV_SEARCH = 4;

    public static final int NAV_COMMAND = 5;

    public static final int BATCH_EDIT = 6;

    public static final int COMMAND = 100;

    public static final int SEARCH = 101;



    public static final char COMMAND_ESCAPE = '/';

    /**
     * Type names pair with short axis names. The four-argument setters take the first three
     * letters of a type as its axis, which gives que and dis for question and discussion.
     */
    public static final String TYPE_CATEGORY = LabelType.TOPIC.getName();

    public static final String AXIS_CATEGORY = "cat";

    public static final String TYPE_SEMANTIC = LabelType.RESPONSE.getName();

    public static final String AXIS_SEMANTIC = "sem";

    public static final String TYPE_ENTRY = LabelType.ENTRY.getName();

    public static final String AXIS_ENTRY = "-e";

    public static final String TYPE_QUESTION = "question";

    public static final String AXIS_QUESTION = "que";

    public static final String TYPE_DISCUSSION = "discussion";

    public static final String AXIS_DISCUSSION = "dis";

    public static final String RECONSTITUTE = "Rec1z1Rec";

    public static final String INTERNAL_RS = "It3y3It";

    /**
     * True only for the entry type name; null gives false because equals is called on the
     * constant.
     */
    public static final boolean isSystemType(String typeName) {
        if (TYPE_ENTRY.equals(typeName))
            return true;
        return false;
    }

    /**
     * Matches text that opens with optional whitespace, then [[, a slash and the RECONSTITUTE
     * marker, with whitespace allowed around the slash.
     */
    public static final Pattern PATTERN_RECONSTITUTE_RS_EXPRESSION_TEXT = Pattern.compile("^\\s*\\[\\[\\s*/\\s*" + Pattern.quote( RsProcessor.RECONSTITUTE ));

    public static final String SERIALIZE_HACK = "qqz433hriu";

    /**
     * Each label marker is paired with an _INTERNAL string that embeds the same symbol.
     */
    public static final String LABEL_W_TITLE = "*";

    public static final String LABEL_W_TITLE_INTERNAL = "!)*(";

    public static final String LABEL_NO_TRANS = "#";

    public static final String LABEL_NO_TRANS_INTERNAL = "!)#(";

    public static final String LABEL_TITLE_ONLY = "|";

    public static final String LABEL_TITLE_ONLY_INTERNAL = "!)|(";

    /**
     * Single-bit parse flags meant to be ORed together. PARSE_IGNORE_PERMS is bit 31, so its int
     * value is negative.
     */
    public static final int PARSE_COMMENT = 0x00000001;

    public static final int PARSE_ADMIN = 0x00000002;

    public static final int PARSE_INFLATOR = 0x00000004;

    public static final int PARSE_SERIALIZE = 0x00000008;

    public static final int PARSE_INTERNAL = 0x00000010;

    public static final int PARSE_MARKER = 0x00000020;

    public static final int PARSE_SLICE_EXPAND = 0x00000040;

    public static final int PARSE_VERB = 0x00000080;

    public static final int PARSE_COLON_LABEL = 0x00000100;

    public static final int PARSE_OFFSET = 0x00000200;

    public static final int PARSE_DATE = 0x00000400;

    public static final int PARSE_DATE_RANGE = 0x00000800;

    public static final int PARSE_SEARCH = 0x00001000;

    public static final int PARSE_LABEL = 0x00002000;

    public static final int PARSE_ENTRY_SPEC = 0x00004000;

    public static final int PARSE_URL = 0x00008000;

    public static final int PARSE_RECLASSIFIES = 0x00010000;

    public static final int PARSE_SUMMARIZES = 0x00040000;

    public static final int PARSE_KEYWORD = 0x00080000;

    public static final int PARSE_IMAGE_DIMENSION = 0x00100000;

    public static final int PARSE_CLUMP = 0x00200000;

    public static final int PARSE_EVAL_TOKEN = 0x00400000;

    public static final int PARSE_CONFIGURED_TOKEN = 0x01000000;

    public static final int PARSE_ATTRIBUTE = 0x02000000;

    public static final int PARSE_SECTION_SPEC = 0x04000000;

    public static final int PARSE_ID = 0x08000000;

    public static final int PARSE_SET = 0x10000000;

    public static final int PARSE_WIKI_SYNTAX = 0x20000000;

    public static final int PARSE_IGNORE_PERMS = 0x80000000;

    /**
     * Preset flag masks; parseflags2string gives names to two of them.
     */
    public static final int PARSE_ALL = 0x5FFFFFFF;

    public static final int PARSE_NAV = 0x06687F60;

    public static final int PARSE_BATCH_EDIT = 0x2200E135;

    public static final int PARSE_SEARCH_MODE = 0x06406360;
    /**
     * Names a flags value only when it equals PARSE_SEARCH_MODE or PARSE_NAV exactly. Any other
     * value, including PARSE_ALL or either preset with an added bit, gives CUSTOM PARSE FLAGS.
     */
    static protected final String parseflags2string( int flags ) {
        switch(flags) {
            case  PARSE_SEARCH_MODE: return "PARSE_SEARCH_MODE";
            case   PARSE_NAV:        return "PARSE_NAV";
            default: return "CUSTOM PARSE FLAGS";
        }
    }





    public static synchronized void setListSafe(String project,
                                                String type,
                                                String typeAxis,
                                                Vector<RsListEntry> list,
                                                boolean projActive) {
        data.setListSafe(project, type, typeAxis, list, projActive);
    }


    /**
     * Takes at most the first three characters of type as the axis: question gives que, and a type
     * of three or fewer characters is used whole. Calling the synchronized overload reuses the
     * lock this method already holds.
     */
    @Deprecated
    public static synchronized void setListSafe(String project,
                                                String type,
                                                Vector<RsListEntry> list,
                                                boolean projActive) {
        String axisType = (type.length() > 3) ? type.substring(0, 3) : type;
        setListSafe(project, type, axisType, list, projActive);
    }



    /**
     * Passes the caller's axis through unchanged.
     */
    public static synchronized void setListInit(String project,
                                                String type,
                                                String typeAxis,
                                                Vector<RsListEntry> list,
                                                boolean projActive) {
        data.setListInit(project, type, typeAxis, list, projActive);
    }


    /**
     * Derives the axis the same way as the four-argument setListSafe.
     */
    public static synchronized void setListInit(String project,
                                                String type,
                                                Vector<RsListEntry> list,
                                                boolean projActive) {
        String axisType = (type.length() > 3) ? type.substring(0, 3) : type;
        setListInit(project, type, axisType, list, projActive);
    }


    public static RsResponse lookup(String rsvalue, URLspec url, int mode) {
        return data.lookup(rsvalue, url, mode);
    }

    public static RsResponse lookup(String rsvalue,
                                    URLspec url,
                                    int initialParseMode,
                                    int parseFlags) {
        return data.lookup(rsvalue, url, initialParseMode, parseFlags);
    }

    public static RsResponse lookup(String rsvalue, RsContext rsctx, int mode) {
        return data.lookup(rsvalue, rsctx, mode);
    }

    public static RsResponse lookup(String rsvalue,
                                    RsContext rsctx,
                                    int initialParseMode,
                                    int parseFlags) {
        return data.lookup(rsvalue, rsctx, initialParseMode, parseFlags);
    }

    public static RsProjectEntryID lookupId(final String rsvalue, final URLspec url) {
        return lookupId(rsvalue, url, 0);
    }

    /**
     * Forces BATCH mode and adds PARSE_ENTRY_SPEC to the caller's flags, so passing 0 gives
     * entry-spec parsing alone. A missing result or any exception (which is logged) returns null.
     */
    public static RsProjectEntryID lookupId(final String rsvalue, final URLspec url, int parseFlags) {
        try {
            final RsResponseEntry t
                = lookup(rsvalue, url, RsProcessor.BATCH, parseFlags | PARSE_ENTRY_SPEC).getResult();
            if (t == null) {
                return null;
            }
            return t.object;
        } catch (Exception e) {
            Debug.logInfo(Debug.rs,e,"Failed to parse ID spec '" + rsvalue + "'");
            return null;
        }
    }

    /**
     * Adds to RsData's keyword table without taking the class lock.
     */
    public static void insertSimpleKeyword(String[] spec, String viewAsText, String reverseText) {
        data.keywords.insertSimpleKeyword(spec, viewAsText, reverseText);
    }


}
