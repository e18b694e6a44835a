/*
 * Form whose reclassification target id comes from the "fqid" and "itemid" form properties.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;

public class SingleReclassifyForm extends Form {

	public SingleReclassifyForm(Context context, FormDefinition definition) {
		super(context, definition);
	}

	@Override
	public final TractionId getSingleReclassificationTargetId() {
		// An AuthenticationException yields null; MessageException and TractionRuntimeException
		// from getTarget propagate.
		try {
			SingleReclassifySource.ReclassificationTarget target = SingleReclassifySource.getTarget(context, definition, "fqid", "itemid");
			return target.getId();
		} catch (AuthenticationException e) {
			return null;
		}
	}
}
