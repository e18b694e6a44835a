/*
 * Supplies tags with the configuration of the view assembly found in the scope's context; the tag
 * argument is not consulted.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class ViewConfigProvider
  implements ConfigProvider
{
  @Override
  public final GetProperty getConfig( final Tag tag, final Scope scope )
  {
    return scope.getContext().getViewAssembly().getConfiguration();
  }
}
