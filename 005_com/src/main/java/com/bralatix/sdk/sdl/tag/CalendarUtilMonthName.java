package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Prints the name of the requested month
 */
public class CalendarUtilMonthName extends Tag
    {
    public CalendarUtilMonthName(Configuration config)
    {
        super(config);
    }

    /** number attribute: number of month 1 for January, 12 for December */
    public static final String ATTR_MONTH_NUMBER = "number";

    /** size attribute: number signifying max size of month string */
    public static final String ATTR_MONTH_SIZE = "size";
    
        /**
         * rs attribute: returns the month name in US English, regardless
         * of the default locale. Useful where the value is compared
         * to English month names such as "September".
         */
    public static final String ATTR_RS = "rs";
    
    /**
     * These are filled once when the class loads and are shared by every thread and every tag
     * instance.
     */
    private static DateFormatSymbols dfsLocal = null;
    private static DateFormatSymbols dfsEng   = null;
    
    private static String[] monthNamesLocal = null;
    private static String[] monthNamesEng   = null;

    /**
     * Remember starting settings for the date format and the month names.
     */
    static
        {
        // A failure is reported and then rethrown, so the class fails to load rather than keeping
        // null arrays.
        try
            {
            dfsLocal = new DateFormatSymbols();
            monthNamesLocal = dfsLocal.getMonths();
            
            dfsEng = new DateFormatSymbols(Locale.US);
            monthNamesEng   = dfsEng.getMonths();
            }
        catch (RuntimeException e)  { Debug.reportStaticInitializerError(e);  throw e; }
        }
        
    /**
     * monthIndex is 0-based (0 is January). DateFormatSymbols.getMonths returns 13 entries, so
     * index 12 gives the empty 13th name, and anything outside 0..12 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getMonthName(int monthIndex, Locale locale)
        {
        String name = null;
        
        // A null locale selects the names cached for the default locale at class load.
        if ( null == locale )
            {
                name = monthNamesLocal[monthIndex];
            }
        else
            {
                // This is an identity test, so only the Locale.US constant reuses the cached
                // English names. An equal Locale built elsewhere falls through and builds new
                // symbols.
                if ( (Locale.US) == locale )
                    name = monthNamesEng[monthIndex];
                else
                    {
                    // Any other locale builds new symbols on every call; nothing is cached.
                    DateFormatSymbols dfs = new DateFormatSymbols(locale);
    
                    String[] monthNames = dfs.getMonths();
    
                        name = monthNames[monthIndex];
                    }
            }
            
        return name;
        }
    
    /**
     * Get the name of the month for number 0-11.
     * 
     * @param monthIndex 0 for January -> 11 for December
     * @return localized string name of month
     */
    public static String getMonthName(int monthIndex)
        {
        return getMonthName(monthIndex,null);
        }
    
    
    @Override
    public void eval(Scope scope,PrintWriter out) throws IOException
        {
        // The number attribute is 1-based and defaults to 1, January. The size attribute defaults
        // to 0, meaning no truncation.
        int  monthnum  = NativeTypeConversion.string2int(getAttributeValue(ATTR_MONTH_NUMBER, scope), 1);
        int  size      = NativeTypeConversion.string2int(getAttributeValue(ATTR_MONTH_SIZE, scope), 0);
        boolean rs     = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_RS, scope), false);
        
        //take care of bugs like 13
        //so user doesn't crash the server
        monthnum--;
        // After the 1-based to 0-based shift, 0 or less becomes January. Above 11 the value is
        // taken mod 12, so 13 gives 12 % 12 = 0, January.
        if ( monthnum < 0 )
            monthnum = 0;
        if ( monthnum > 11 )
            monthnum %= 12;

        // When rs is true, US English is used. Otherwise the names cached for the default locale
        // are used.
        String month = getMonthName(monthnum,(rs)?Locale.US:null);
        
        if (size > 0)
            {
            try
                {
                // If size is longer than the name, substring throws, and the full name is kept.
                month = month.substring(0,size);
                }
            catch (StringIndexOutOfBoundsException ex)
                { /*keep full string*/ }
            }
            
        out.print(month);
        }
    }
