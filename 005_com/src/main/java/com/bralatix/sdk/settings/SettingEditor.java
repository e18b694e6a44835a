/*
 * Contract for a setting's editor: it is initialised with its setting, then processes submitted
 * properties into a configuration and can adjust a scope.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;

public interface SettingEditor
{
  public void init( Setting setting );

  public boolean process( GetProperty properties, GetPutProperty configuration );

  public boolean modifyScope( Scope scope, GetProperty config );
}
