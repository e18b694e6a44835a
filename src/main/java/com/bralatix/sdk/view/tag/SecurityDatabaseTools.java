package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.SecurityTag;

/**
 * Security test for the database tool operations view.
 */
public final class SecurityDatabaseTools extends SecurityTag
{
	public SecurityDatabaseTools(Configuration config)
	{
		super(config);
	}

	@Override
	protected final void doSecurityTest(Scope scope) throws AuthenticationException
	{
		Context context = scope.getContext();
		
		// every operation type requires server admin
		
		context.getSecurityManager().checkServerAdminX();
		
		// "view" operations only require administrator privilege; but
		// "dev" and "maintenance" operations require a matching browser-id
		
		switch (getOperationMode(context))
		{
			case "dev":
			case "maintenance":
			{
				context.checkBrowserIdX();
				break;
			}
		}
	}

	
	private final String getOperationMode(Context context)
	{
		// With no operation parameter, "menu" is used and is treated as whatever the configured
		// sets say of it, usually view.
		String operation = SimpleProperties.loadString(context.getOriginalUrl(), "operation", "menu");
		Configuration viewOperationsConfig = context.getViewAssembly().getConfiguration().getNamespace("operations");
		// Maintenance is checked first, so an operation listed under both sets is treated as
		// maintenance.
		if (SimpleProperties.loadSet(viewOperationsConfig, "maintenance").contains(operation))
		{
			return "maintenance";
		}
		if (SimpleProperties.loadSet(viewOperationsConfig, "dev").contains(operation))
		{
			return "dev";
		}
		return "view";
	}
}
