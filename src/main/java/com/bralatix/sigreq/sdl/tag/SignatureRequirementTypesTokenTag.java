package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sigreq.SignatureRequirementType;
import com.bralatix.sigreq.SignatureRequirementUtil;

import java.util.Set;

/**
 * SignatureRequirementTypesTokenTag
 * Note that this and variable are both iterating the same objects; they differ only in
 * how they get those objects
 */
public final class SignatureRequirementTypesTokenTag extends SignatureRequirementTypes
{

	public SignatureRequirementTypesTokenTag(final Configuration conf)
	{
		super(conf);
	}

	@Override
	public final Iterable<SignatureRequirementType> getSource(final Scope scope)
	{
		// Without a current token there are no type names to read; returning null yields nothing
		// to iterate.
		final Token token = SDLTokenRenderer.getCurrentToken(scope);
		if (token == null)
		{
			logMissingObjectWarning(scope, Token.class);
			return null;
		}
		// Type names come from the token's sigreq_types property, so the order and membership
		// follow what is stored there.
		final Set<String> typeNames = SimpleProperties.loadSet(token, "sigreq_types");
		return SignatureRequirementUtil.getTypes(typeNames);
	}

}
