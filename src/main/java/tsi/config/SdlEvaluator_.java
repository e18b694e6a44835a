/*
 * Evaluates one tag against a scope that it creates lazily and caches. Callers check isValid, set
 * variables into the scope, then evaluate the tag to a string, writer or stream. The scope comes
 * from the context's current scope on first use, unless newScope or setScope has replaced it
 * first. Variables set before a replacement stay in the old scope and are not seen by later
 * evaluations.
 */
package tsi.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlUtil;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import tsi.sdk.sdl.GlobalScope_;

public final class SdlEvaluator_ implements SdlEvaluator 
{

	private final Context context;
	private final Tag tag;
	private Scope scope;

	////////////////////////////////
	//
	// Boilerplate
	//
	////////////////////////////////
	public SdlEvaluator_(Context context, Tag tag) {
		this.context = context;
		this.tag = tag;
	}
	
	public final String toString() {
		return "SdlEvaluator_ for "+tag;
	}
	
	
	
	////////////////////////////////
	//
	// API
	//
	////////////////////////////////
	
	/**
	 * Returns false when there is no tag or the tag only holds a compile failure text.
	 * Check this before setting variables or evaluating.
	 */
	public final boolean isValid() {
		if (this.tag == null) return false;
		if (SdlUtil.hasErrorTextDescendant(this.tag)) return false;
		return true;
	}
	

	public final Scope getScope() {
		if (this.scope == null) {
			// The scope is created once and cached, so every later setVariable and eval call
			// shares the same variables.
			this.scope = this.context.getCurrentScope().create(this.tag);
		}
		return this.scope;
	}
	
	public Scope newScope() {
		// This replaces the cached scope, so any variables set earlier are dropped from later
		// evaluations.
		Scope ret = new GlobalScope_(null, this.context, this.tag);		
		setScope(ret);		
		return ret;
	}
	
	public final void setScope(Scope scope) {
		this.scope = scope;
	}
	
	public final void setVariable(String name, Object value) {
		getScope().setVariable(name, value);
	}
	
	public final void setVariables(GetProperty props) {
		Scope scope = getScope();
		for (String name : props.getPropertyNames()) {
			scope.setVariable(name, props.getProperty(name));
		}		
	}
	
	public final void setVariables(Map<String, ?> variables) {
		Scope scope = getScope();
		for(Map.Entry<String,?> entry : variables.entrySet()) {
			scope.setVariable(entry.getKey(), entry.getValue());
		}		
	}
	
	public final void setVariables(String[] names, Object[] values) {
		Scope scope = getScope();
		// The values array must be at least as long as names, or an ArrayIndexOutOfBoundsException
		// is thrown; extra values are ignored.
		for (int i = 0; i < names.length; i++) {
			scope.setVariable(names[i], values[i]);
		}		
	}
	
	public final String eval() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			eval(pw);
			pw.flush();
		} catch (IOException e) {
			// A write failure is logged rather than rethrown, and whatever text reached the
			// StringWriter is still returned.
			Debug.logWarning(Debug.sdl, e, this+"eval failed");
			
		}
	   return sw.toString();
	}
	
	public final void eval(PrintWriter pw) throws IOException {
		// This uses getScope, so evaluating without setting any variables still creates the
		// default scope.
		this.tag.eval(getScope(), pw);
	}
	
	public final void eval(TractionWriter out) throws IOException {
		this.tag.eval(getScope(), out);
	}
	
	public final void eval(TractionOutputStream out) throws IOException {
		this.tag.eval(getScope(), out);
	}
	
}
