package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <faq-answer>Returns a link to the containing project</faq-answer>
 *
 *<pre>
 * URL of containing project:
 * <p><tag>traction.principal.containingproject.url</tag>
 *
 * URL string of containing project:
 * <p><tag>traction.principal.containingproject.url string</tag>
 *
 * @url-type
 */
final public class Principal_ContainingProject_Url extends Tag {
	
	public Principal_ContainingProject_Url(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// The optional "type" attribute is read with a null default and passed with the current
		// URL generator to getUrl, so omitting it leaves the choice of URL form to getUrl.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getContainingProject()
		        		.getUrl( scope.getCurrentUrlGenerator(), getAttributeValue( /*@attribute-name*/ "type", scope, null)));
	}
}
