/*
 * Creates a new MoveForm for each request, handing it the context and form layout unchanged.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public class MoveFormFactory extends FormFactory {

   public MoveFormFactory(Configuration config) {
      super(config);
   }

   @Override
   public MoveForm createForm(Context context, FormDefinition layout) {
      return new MoveForm(context, layout);
   }
}
