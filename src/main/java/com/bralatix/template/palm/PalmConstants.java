/*
 * Holds shared string constants for the Palm and wap templates: request attribute keys, a
 * processor trigger name, view names for search, page printing and particular pages, sub-page
 * names, and single-letter slice codes.
 */
package com.bralatix.template.palm;

/**
   Constants used by the Palm and wap templates.
*/
@Deprecated
public class PalmConstants 
{
    // - attribute names -
    public static final String PBRIEF_KEY = "pbf";
    public static final String PSLICE_KEY = "pslice";
    public static final String PTYPE_KEY = "ptype";
    public static final String PDAY_KEY = "pday";
    public static final String PMONTH_KEY = "pmon";
    public static final String PYEAR_KEY = "pyr";
    /**
     * Unlike most keys here, the values "proj", "disambig" and "xrec" have no leading p, so code
     * that matches keys should use these constants rather than assume a prefix.
     */
    public static final String PPROJ_KEY = "proj";
    public static final String PSEARCH_KEY = "psearch";
    public static final String PDISAMBIG_KEY = "disambig";
    public static final String PXREC_KEY = "xrec";


    // - processor names -

    public static final String PXVIEWALL_TRIGGER = "xrefviewall";
    
    // - base & advanced search result processors -
    public static final String PVIEW_ADVSEARCH = "padvsearch"; 
    
    // - view to print the page -
    public static final String PVIEW_BRIEF = "brief";   
    /**
     * The brief and full views differ only in these string values, and each value must stay
     * distinct from the other view names for the two to be told apart.
     */
    public static final String PVIEW_FULL = "full";   
    
    // - particular pages -
    public static final String PVIEW_NEWSPAGE = "newspage";
    public static final String PVIEW_CONTENTS = "contents";
    public static final String PVIEW_RCHRON = "chronology";
    public static final String PVIEW_PROJDIR = "projdir";
    public static final String PVIEW_SEARCH = "search";
    public static final String PVIEW_HOME = "home";
    public static final String PVIEW_LOGOUT = "logout";
    public static final String PVIEW_SINGLE = "single";
    
    // - sub pages, for xref viewing
    public static final String PVIEW_XREFS = "references"; 
    public static final String PVIEW_MULTI = "multiple"; 
    public static final String PVIEW_TOPIC = "topic"; 
    public static final String PVIEW_UPDATES = "updates"; 

    // - slices -
    public static final String PSLICE_D = "d";
    /**
     * Each slice value is the lowercase letter that ends its constant's name; for example,
     * PSLICE_W is "w".
     */
    public static final String PSLICE_W = "w";
    public static final String PSLICE_M = "m";
    public static final String PSLICE_Q = "q";
    public static final String PSLICE_Y = "y";
    public static final String PSLICE_A = "a";
}
