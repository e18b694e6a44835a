/*
 * Gives the headlines view a fixed, localized HTML title; it reads no request or context state.
 */
package com.bralatix.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;

//------------------------------------------------------------------------------
// HeadlinesTitles
//------------------------------------------------------------------------------
public class HeadlinesTitles 
    extends TitleProvider
{

////////////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////

//------------------------------------------------------------------------------
//
// Creates a new instance of HeadlinesTitles
//
//------------------------------------------------------------------------------
public HeadlinesTitles()
{
}

//------------------------------------------------------------------------------
// Method:      getHtmlTitle
//------------------------------------------------------------------------------
public String getHtmlTitle() throws IOException
{
    // Only the HTML title is overridden here, so the section and page titles come from
    // TitleProvider.
    return i18n.core( "Headlines" );
}

}
