package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
   Output the decorated content of the current entry, with the tag's
   attributes set as variables in a child scope.
 */
public class EntryContent extends Tag
{
	public EntryContent(Configuration config)
	{
		super(config);
	}
	
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		Entry e = scope.getCurrentEntry();
		if ( e == null )			return;
		
		Scope s = scope.create(this);
		
		Attribute[] attrs = getAttributes().toArray(new Attribute[0]);		
		for (int i = 0; i < attrs.length; i++) 
		{
			Attribute a = attrs[i];
			// Attributes are evaluated against the outer scope, not against the new child scope.
			s.setVariable(a.getName(), a.eval(scope));
		}

		// set current for any links / fields in the content
		Context context = scope.getContext();
		// Content decoration reads the context's current scope, so it is swapped in here and
		// restored in the finally block even if decoration throws.
		Scope oldscope = setCurrentScope(context, s);
		try {
			e.decorate(out);
		} finally {
			setCurrentScope(context, oldscope);
		}
	}
}
