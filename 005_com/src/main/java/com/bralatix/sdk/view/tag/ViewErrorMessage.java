/*
 * Prints the current view's combined error message, or nothing when there is no view or it has no
 * errors.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

public final class ViewErrorMessage
  extends Tag
{
  public static final String ATTR_TEXT = "text";

  @Override
  public final void eval( final Scope s, final PrintWriter w )
    throws IOException
  {
    final TractionView view = s.getContext().getTractionView();
    if ( view == null || !view.hasErrors() )
      return;

    String message = view.getErrorMessage();
    // The text attribute defaults to true when absent, so the message is converted from HTML to
    // plain text unless text is set to false.
    if ( NativeTypeConversion.stringToBoolean( getAttributeValue( ATTR_TEXT, s ), true ) )
      message = StringUtil.HTML2PLAINTEXT.apply( message );

    w.print( message );
  }
}
