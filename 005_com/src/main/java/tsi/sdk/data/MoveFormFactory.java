/*
 * A form factory that builds a MoveForm for each requested context and layout, adding nothing else
 * to the base factory.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public class MoveFormFactory extends FormFactory {

  public MoveFormFactory()
  {
    super();
  }

  @Override
  public Form createForm(Context context, FormDefinition layout)
  {
    return new MoveForm(context, layout);
  }

}
