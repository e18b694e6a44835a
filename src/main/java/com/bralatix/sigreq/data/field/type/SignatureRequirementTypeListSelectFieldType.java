/*
 * Supplies the options for a select field from the list returned by
 * SignatureRequirementUtil.getAllTypes, converted to an array on each call to getElements.
 */
package com.bralatix.sigreq.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sigreq.SignatureRequirementType;
import com.bralatix.sigreq.SignatureRequirementUtil;

import java.util.List;

import tsi.sdk.data.field.type.ConfiguredElementListSelectFieldType;

/**
 * SignatureRequirementTypeListSelectFieldType 
 * A list of options for selecting a single signature requirement type
 */
public final class SignatureRequirementTypeListSelectFieldType extends ConfiguredElementListSelectFieldType<SignatureRequirementType>
{
	public SignatureRequirementTypeListSelectFieldType(final Configuration config)
	{
		super(config);
	}

	@Override
	protected final SignatureRequirementType[] getElements(final Context scope, final FormDefinition form, final Field field)
	{
		final List<SignatureRequirementType> tmp = SignatureRequirementUtil.getAllTypes();
		// Sizing the array to the list makes toArray fill it in place; an empty list gives a
		// zero-length array.
		final SignatureRequirementType[] ret = new SignatureRequirementType[tmp.size()];
		tmp.toArray(ret);
		return ret;
	}


}
