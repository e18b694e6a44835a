/*
 * Base for server-admin buttons tied to a search engine operation. Its final modifyScope runs the
 * parent button setup, resolves an Operation from the engine in scope and the button's name, then
 * calls the subclass hooks in a fixed order: base description, extra description HTML, then the
 * operation-specific modifyScope. Operation is an immutable pairing of the engine and operation
 * type handed to each hook.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.settings.Button;

/**
 * <p>Search engine admin button.  Base for buttons that allow the
 * global search engine admin operations.</p>
 */
public class SearchAdminButton
		extends Button
{
	protected static final class Operation
	{
		private final SearchEngine engine;
		private final SearchEngine.OperationType opType;

		public Operation(SearchEngine engine, SearchEngine.OperationType opType)
		{
			this.engine = engine;
			this.opType = opType;
		}

		public final SearchEngine getSearchEngine()
		{
			return engine;
		}

		public final SearchEngine.OperationType getOperationType()
		{
			return opType;
		}
	}

	//****************
	//*  CONSTRUCTOR
	//****************

	public SearchAdminButton(Configuration config)
	{
		super(config);
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	@Override
	public final boolean modifyScope(Scope scope)
	{
		// If the parent button setup fails, nothing here runs and the button reports false.
		if (!super.modifyScope(scope))
		{
			return false;
		}

		Operation op = getOperation(scope);
		if (op == null)
		{
			// Without a resolvable operation no hook runs and false is returned.
			return false;
		}
		String desc = getBaseDescription(scope, op);
		if (desc != null)
		{
			//  Multi-line descriptions are rendered with HTML line breaks.
			if (desc.indexOf('\n') != -1)
			{
				scope.setVariable("admin.control.description", HtmlUtil.getLiteralTextWithLineBreaks(desc));
			}
		}
		// Set even when the hook returns null, which is the default here.
		scope.setVariable("extraDescriptionHtml", getExtraDescriptionHtml(scope, op));
		modifyScope(scope, op);
		return true;
	}

	//****************
	//*  IMPLEMENTATION
	//****************

	protected Operation getOperation(Scope scope)
	{
		//  Only server admins get the admin buttons.
		if (!scope.getContext().getSecurityManager().checkServerAdminQ())
		{
			return null;
		}

		SearchEngine engine = scope.getCurrent(SearchEngine.class);
		if (engine == null)
		{
			return null;
		}

		// The button's own configured name is the key used to pick the engine operation; a name
		// the engine doesn't map gives null here and false from modifyScope.
		SearchEngine.OperationType opType = engine.getOperationType(this.getName());
		if (opType == null)
		{
			return null;
		}

		return new Operation(engine, opType);
	}

	protected String getBaseDescription(Scope scope, Operation op)
	{
		// The default reads the description already placed in scope, so a multi-line one is
		// rewritten in place by modifyScope.
		return scope.getVariable("admin.control.description", String.class);
	}

	protected String getExtraDescriptionHtml(Scope scope, Operation op)
	{
		return null;
	}

	protected void modifyScope(Scope scope, Operation op)
	{
	}
}
