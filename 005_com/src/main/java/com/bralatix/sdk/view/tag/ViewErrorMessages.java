/*
 * Loop tag over the current view's error messages, each converted from HTML to plain text unless
 * the text attribute, shared with the single-message tag, is false.
 */
package com.bralatix.sdk.view.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.TractionView;

import java.util.Collection;
import java.util.stream.Collectors;

public final class ViewErrorMessages
  extends SimpleAbstractForeach<String>
{
  @Override
  public final Iterable<String> getSource( final Scope s )
  {
    final TractionView view = s.getContext().getTractionView();
    if ( view == null )
    {
      // Without a view it logs a configuration warning and yields null rather than an empty list.
      logWarning( s, new ConfigurationException( "Not a view?" ), "This tag requires a TractionView" );
      return null;
    }

    if ( !view.hasErrors() )
      return ImmutableList.of();

    Collection<String> errors = view.getErrorMessages();
    if ( NativeTypeConversion.stringToBoolean( getAttributeValue( ViewErrorMessage.ATTR_TEXT, s ), true ) )
      errors = errors.stream().map( StringUtil.HTML2PLAINTEXT ).collect( Collectors.toList() );

    return errors;
  }
}
