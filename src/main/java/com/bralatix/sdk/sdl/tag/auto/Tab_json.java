package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Tab;

import java.io.IOException;
import java.io.PrintWriter;

public final class Tab_json extends Tag
{
    public Tab_json(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter)throws IOException {
		// Makes this tag's attributes visible as variables for the JSON step, and
		// try-with-resources restores the previous scope even when that step throws.
		final Scope attributeScope = createScopeWithAttributesAsVariables(scope);
		try (Resource resource = changeCurrentScope(attributeScope)) {
			// The Tab comes from the outer scope, evalJSONData gets the scope holding the
			// attribute variables, and IO failures go to default handling.
			runIOOperationWithDefaultErrorHandling(scope, () -> scope.getCurrent(Tab.class).evalJSONData(attributeScope, pWriter));
		}
	}
}
