package com.bralatix.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;

//------------------------------------------------------------------------------
// MainEntryTitles
//------------------------------------------------------------------------------
public class MainEntryTitles
    extends TitleProvider
{

////////////////////////////////////////////////////////////////////////////////
// CONSTANTS
////////////////////////////////////////////////////////////////////////////////

/**
 * The configuration parameter name for the string to prepend to the title.
 */

public static final String TITLE_PREFIX = "titleprefix";

/**
 * The configuration parameter name for the string to append to the title.
 */

public static final String TITLE_SUFFIX = "titlesuffix";


////////////////////////////////////////////////////////////////////////////////
// DATA MEMBERS
////////////////////////////////////////////////////////////////////////////////

    /** Prepend this text to the title if non-null. */
    private String titlePrefix = null;

    /** Append this text to the title if non-null. */
    private String titleSuffix = null;

/**
 * Cached after the first non-null lookup. A null result is fetched again on the next call.
 */
private Entry msg_ = null;

private Entry msg()
{
    if( msg_ == null )
    {
        msg_ = getEntry();
    }
    return msg_;
}

    public void init(Context context)
    {
        super.init(context);

        // See if we have a prefix or suffix to add to the generated title.
        titlePrefix = context.getViewAssembly().getConfiguration()
            .getProperty(TITLE_PREFIX);
        // A null property means no prefix or suffix is added.
        titleSuffix = context.getViewAssembly().getConfiguration()
            .getProperty(TITLE_SUFFIX);
    }

public Entry getEntry()
{
    return context.getTractionView().getMainEntry();
}

//------------------------------------------------------------------------------
// Method:      getSectionTitle
//------------------------------------------------------------------------------
public String getSectionTitle() throws IOException
{
    String ret;
    Entry msg = msg();
    if( msg != null )
    {
        if( msg.isPageStyle() )
        {
            ret = msg.getTitleHtmlText();
        }
        else
        {
            // Non-page entries use their numeric entry id as the section title.
            ret = String.valueOf( msg.getTractionId().getEntry() );
        }
    }
    else
    {
        ret = i18n.core( "Error" );
    }

    return ret;
}

//------------------------------------------------------------------------------
// Method:      getHtmlTitle
//------------------------------------------------------------------------------
public String getHtmlTitle() throws IOException
{
    StringBuilder ret = new StringBuilder();
    handlePrefix(ret);
    Entry msg = msg();
    if( msg != null )
    {
        // The HTML title always starts with the id name. The title text is added only for the
        // listed entry types.
        ret.append(msg.getTractionId().getName());
        // Only these entry types get their title text after the id.
        switch(msg.getEntryType())
        {
            case -3 :
            case 0 :
            case 1 :
            case 16 :
            case 17 :
            {
                ret.append(": ");
                ret.append(msg.getTitleText());
                break;
            }

            default :
            {
                break;
            }
        }
    }
    else
    {
        ret.append(i18n.core("Single_Entry"));
    }

    handleSuffix(ret);

    return ret.toString();
}

    /**
     * Prepends the title prefix to the title.
     *
     * @param sb to which to append
     */
    private final void handlePrefix(StringBuilder sb) {
        if (titlePrefix != null) {
            sb.append(titlePrefix);
            sb.append(" ");
        }
    }

    /**
     * Appends the title suffix and the single target section title, if any.
     *
     * @param sb to which to append
     */
    private final void handleSuffix(StringBuilder sb) {
        if (titleSuffix != null) {
            // The suffix is preceded by " > ", while the prefix is followed only by a space.
            sb.append(" > ");
            sb.append(titleSuffix);
        }
        // A single target section is appended after any suffix, so the order is prefix, id,
        // suffix, section.
        String singleSectionTitle = HomeTitles.getSingleTargetSectionTitle( context );
        if( singleSectionTitle != null ) {
            sb.append(" > ");
            sb.append(singleSectionTitle);
        }
    }

    public String getPageTitle() throws IOException {
        StringBuilder ret = new StringBuilder();
        handlePrefix(ret);
        Entry msg = msg();
        if( msg != null )
            ret.append(msg.getTractionId().getName());
        else
            ret.append(i18n.core("Single_Entry"));
        handleSuffix(ret);
        return ret.toString();
    }

    @Override
    public boolean allowsURLParameterOverride() {
        return false;
    }
}
