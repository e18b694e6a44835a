package tsi.rs;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.log.Debug;

import java.util.Vector;
import java.util.regex.Pattern;

import tsi.view.URLspec;

public class RsProcessor {

    /**
     * All static entry points share this one RsData instance. The list setters synchronize on the
     * class to guard it.
     */
    private final static RsData data = new RsData();

    public static final int BATCH = 1;
    public static final int NAV = 2;                    // based on url view state (nav sidebar)
    public static final int INTERACTIVE = 3;            // user typing (legacy)
    public static final int NAV_PREFERRED = NAV;        // matches /nav/<label> scheme only from searchResult sidebar
    public static final int NAV_SEARCH = 4;             // sidebar.  defaults to last type search, and reverts to NAV_PREFERRED when only at start of chain.  Same RI as NAV_PREFERRED.
    public static final int NAV_COMMAND = 5;
    public static final int BATCH_EDIT = 6;             // labels rs text is edit version, allows existing imported labels, etc.

    /**
     * Introduces a mode of interpretation, a default main mode: main columns,
     * main search (for currently visible category, if applicable; global);
     * command dispatcher provides modes for the side bar, lists, etc.
     * 
     * We let this be determined from the current activity and option from the 
     * command dispatcher and other interactive (and delayed) processes.  
     */
    public final static int COMMAND = 100;
    public final static int SEARCH = 101;

    public static final char COMMAND_ESCAPE = '/';

    /**
     *  LabelName types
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

    
    public static final boolean isSystemType(final String typeName) {
        if (LabelType.ENTRY.getName().equals(typeName)) {
            return true;
        }  
        return false;
    }
    
    public static final String RECONSTITUTE = "Rec1z1Rec";             // does not get translated, leaves [[/ token
    /*
     * This is the token preceded with [[/ or other, if we need to prevent further
     * Rs interpretation, but permit HTML creation from the Rs expression.  Use sparingly,
     * only to avoid unwanted translation of Rs text.
     */
    public static final String INTERNAL_RS = "It3y3It";                 // does not get translated

    public static final Pattern PATTERN_RECONSTITUTE_RS_EXPRESSION_TEXT = Pattern.compile("^\\s*\\[\\[\\s*/\\s*" + Pattern.quote(RECONSTITUTE));

    public final static String SERIALIZE_HACK = "qqz433hriu";

    /**
     * Label filter prefixes and their internal forms:
     * <ul>
     * <li>star ('*') will do a combo title and name match.
     * <li>pound ('#') will not translate to the alternate names
     * <li>pipe ('|') will only match the main title.
     * </ul>
     * 
     */
    public final static String LABEL_W_TITLE = "*";
    public final static String LABEL_W_TITLE_INTERNAL = "!)*(";
    public final static String LABEL_NO_TRANS = "#";
    public final static String LABEL_NO_TRANS_INTERNAL = "!)#(";
    public final static String LABEL_TITLE_ONLY = "|";
    public final static String LABEL_TITLE_ONLY_INTERNAL = "!)|(";

    /*
     * PARSE CONTROLS
     */
    /*
     * Comments.
     */
    public final static int PARSE_COMMENT = 1;

    /*
     * #@ directives and their content.
     */
    public final static int PARSE_ADMIN = 2;

    /*
     * Inflator syntax.
     */
    public final static int PARSE_INFLATOR = 4;

    /*
     * Serialization syntax.
     */
    public final static int PARSE_SERIALIZE = 8;

    /*
     * Internal RS expressions.
     */
    public final static int PARSE_INTERNAL = 16;

    /*
     * Enumeration of markers 
     */
    public final static int PARSE_MARKER = 32;

    /*
     * Topic slice expansion
     */
    public final static int PARSE_SLICE_EXPAND = 64;

    /*
     * RsVerb and RsVerbArg
     */
    public final static int PARSE_VERB = 128;

    /*
     * RsColon and its variants
     */
    public final static int PARSE_COLON_LABEL = 256;

    /*
     * RsOffset
     */
    public final static int PARSE_OFFSET = 512;

    /*
     * RsDate
     */
    public final static int PARSE_DATE = 1024;

    /*
     * RsDateRange
     */
    public final static int PARSE_DATE_RANGE = 2048;

    /*
     * RsSearch
     */
    public final static int PARSE_SEARCH = 4096;

    /*
     * RsLabelToken
     */
    public final static int PARSE_LABEL = 8192;

    /*
     * RsEntrySpec and Rs* subclasses of id expressions 
     */
    public final static int PARSE_ENTRY_SPEC = 16384;

    /*
     * RsUrlText and its subclasses
     */
    public final static int PARSE_URL = 32768;

    /*
     * RsReclassifies
     */
    public final static int PARSE_RECLASSIFIES = 65536;

    /*
     * RsTopicSummarizes
     */
    public final static int PARSE_SUMMARIZES = 262144;

    /*
     * RsKeywords
     */
    public final static int PARSE_KEYWORD = 524288;

    /*
     * RsImageDimension
     */
    public final static int PARSE_IMAGE_DIMENSION = 0x100000;

    /*
     * RsClump
     */
    public final static int PARSE_CLUMP = 0x200000;

    /*
     * Eval token handler
     */
    public final static int PARSE_EVAL_TOKEN = 0x400000;

    /*
     * Nonbuiltin (configured) token handler
     */
    public final static int PARSE_CONFIGURED_TOKEN = 0x1000000;

    /*
     * Attributes
     */
    public final static int PARSE_ATTRIBUTE = 0x2000000;

    /*
     * Support for 'N.k$sectionid'.
     */
    public final static int PARSE_SECTION_SPEC = 0x04000000;

	/*
	 * Ids
	 */
    public final static int PARSE_ID = 0x08000000;

    /*
     * Sets
     */
    public final static int PARSE_SET = 0x10000000;

    /*
     * Wiki Syntax 
     */
    public final static int PARSE_WIKI_SYNTAX = 0x20000000;

    /*
     * Ignoring perms when looking up the lists.
     */
    public final static int PARSE_IGNORE_PERMS = 0x80000000;

	// every named flag except PARSE_WIKI_SYNTAX and PARSE_IGNORE_PERMS
	public static final int PARSE_ALL = 0x5FFFFFFF;

	/**
	 * Navigation parsing excludes comments, admin directives, inflator, serialization, internal,
	 * verb, URL, reclassify, summarize, image dimension, configured token, set and wiki parsing.
	 */
	public final static int PARSE_NAV = 
			PARSE_MARKER |
			PARSE_SLICE_EXPAND |
			PARSE_COLON_LABEL |
			PARSE_OFFSET |
			PARSE_DATE |
			PARSE_DATE_RANGE |
			PARSE_SEARCH |
			PARSE_LABEL |
			PARSE_ENTRY_SPEC |
			PARSE_KEYWORD |
			PARSE_CLUMP |
			PARSE_EVAL_TOKEN |
			PARSE_ATTRIBUTE |
			PARSE_SECTION_SPEC;

    public final static int PARSE_BATCH_EDIT =
    		PARSE_COMMENT |
    		PARSE_INFLATOR |
    		PARSE_INTERNAL |
    		PARSE_MARKER |
    		PARSE_COLON_LABEL |
    		PARSE_LABEL |
    		PARSE_ENTRY_SPEC |
    		PARSE_URL |
    		PARSE_ATTRIBUTE |
    		PARSE_WIKI_SYNTAX;

    public final static int PARSE_SEARCH_MODE = 
    		PARSE_MARKER |
    		PARSE_SLICE_EXPAND |
    		PARSE_COLON_LABEL |
    		PARSE_OFFSET |
    		PARSE_LABEL |
    		PARSE_ENTRY_SPEC |
    		PARSE_EVAL_TOKEN |
    		PARSE_ATTRIBUTE |
    		PARSE_SECTION_SPEC;

    protected final static String parseflags2string(int flags) {

    	String s;

    	// This matches exact values only. Any flag set that differs from a named mask, even by one
    	// bit, reports CUSTOM PARSE FLAGS.
    	switch (flags) {

		case PARSE_SEARCH_MODE:
			s = "PARSE_SEARCH_MODE";
			break;

		case PARSE_NAV:
			s = "PARSE_NAV";
			break;

		default:
			s = "CUSTOM PARSE FLAGS";
			break;
		}

    	return s;
    }

    public static synchronized void setListSafe(String project, String type, String typeAxis, Vector<RsListEntry> list, boolean projActive) {
        data.setListSafe(project, type, typeAxis, list, projActive);
    }

    @Deprecated
    public static synchronized void setListSafe(String project, String type, Vector<RsListEntry> list, boolean projActive) {
        // The axis defaults to the first three characters of the type, for example "question"
        // gives "que". Types of three characters or fewer are used whole.
        final String typePrefix = (type.length() > 3) ? type.substring(0, 3) : type;
        setListSafe(project, type, typePrefix, list, projActive);
    }

    public static synchronized void setListInit(String project, String type, String typeAxis, Vector<RsListEntry> list, boolean projActive) {
        data.setListInit(project, type, typeAxis, list, projActive);
    }

    public static synchronized void setListInit(String project, String type, Vector<RsListEntry> list, boolean projActive) {
        final String typePrefix = (type.length() > 3) ? type.substring(0, 3) : type;
        setListInit(project, type, typePrefix, list, projActive);
    }

    public static RsResponse lookup(String rsvalue, URLspec url, int mode) {
        return data.lookup(rsvalue, url, mode);
    }

    public static RsResponse lookup(String rsvalue, URLspec url, int mode, int parseFlags) {
        return data.lookup(rsvalue, url, mode, parseFlags);
    }

    public static RsResponse lookup(String rsvalue, RsContext rsctx, int mode) {
        return data.lookup(rsvalue, rsctx, mode);
    }

    public static RsResponse lookup(String rsvalue, RsContext rsctx, int mode, int parseFlags) {
        return data.lookup(rsvalue, rsctx, mode, parseFlags);
    }

    /*
     * Simplifies the big call to lookup for a single id spec; parse errors
     * are logged and give null.
     */

    public static RsProjectEntryID lookupId(String idSpec, URLspec url) {
        return lookupId(idSpec, url, 0);
    }

    public static RsProjectEntryID lookupId(String idSpec, URLspec url, int otherParseFlags) {

        try {

            // This forces PARSE_ENTRY_SPEC on, whatever the caller passes. Any exception is logged
            // and returns null rather than propagating.
            RsResponseEntry r = lookup(idSpec, url, RsProcessor.BATCH, RsProcessor.PARSE_ENTRY_SPEC | otherParseFlags).getResult();

            if (r == null) {
                return null;
            }

            return r.object;

        } catch (Exception e) {
            Debug.logInfo(Debug.rs, e, "Failed to parse ID spec '" + idSpec + "'");
            return null;
        }
    }
    
    public static void insertSimpleKeyword(String []keywords, String param, String value) {
        data.keywords.insertSimpleKeyword(keywords, param, value);
    }
}
