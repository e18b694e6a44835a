/*
 * Standard skin with no changes of its own; it inherits every stylesheet choice from SkinStandard
 * and only forwards its constructor arguments.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

public class SkinBasic extends SkinStandard {

   public SkinBasic(Configuration skinConfiguration, Context context, Options options, GetProperty requestOverrides) {
      super(skinConfiguration, context, options, requestOverrides);
   }

}
