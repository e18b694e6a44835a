/*
 * Subclasses Form without adding behavior; its constructor passes the context and layout straight
 * to Form.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;

public class MoveForm extends Form {

    public MoveForm(Context context, FormDefinition layout)
    {
      super(context, layout);
    }
}
