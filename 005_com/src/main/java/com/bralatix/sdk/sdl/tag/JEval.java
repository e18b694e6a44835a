/*
 * Evaluates an arithmetic expression with the JEval library and prints the numeric result. The
 * expression comes from the expression attribute or, if that is absent, from the rendered
 * children. ArithmeticTag.double2string then formats the result using the rounding, zero-trimming
 * and NaN-default attributes.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.ArithmeticTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

public class JEval extends Tag {
	public JEval(Configuration config) {
		super(config);
	}

	public static final String	ATTR_EXPR				= "expression";
	public static final String	ATTR_ROUND				= "roundingfactor";
	public static final String	ATTR_TRIM_ZEROS			= "trimzeroes";
	public static final String	ATTR_NAN_DEFAULT		= "nandefault";

	@Override
	public void eval(Scope parentScope, PrintWriter out) throws IOException {
		// A child scope is created so that children rendered as expression text are evaluated
		// inside this tag's scope.
		Scope scope = parentScope.create(this);
		
		String exprAttr = null;
		String roundFactorAttr = null;
		String trimZerosAttr = null;
		String nanDefaultAttr = null;
		String expr = null;
		
		exprAttr = getAttributeValue(ATTR_EXPR, scope);
		roundFactorAttr = getAttributeValue(ATTR_ROUND, scope);
		trimZerosAttr = getAttributeValue(ATTR_TRIM_ZEROS, scope);
		nanDefaultAttr = getAttributeValue(ATTR_NAN_DEFAULT, scope);
		
		if (exprAttr == null) {
			// Children write into a buffer rather than out, so their text becomes the expression.
			// For example, children rendering "2 + 3" yield 5, which is then formatted.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			this.evalChildren(scope, pw);
			pw.flush();
			expr = sw.toString();
		} else {
			expr = exprAttr;
		}

		Evaluator eval = new Evaluator();
		// If evaluation throws, the assignment never happens and 0 stays, so a bad expression logs
		// a warning and prints the formatting of 0.
		Double result = 0d;

		try {
			result = eval.getNumberResult(expr);
		} catch (EvaluationException e) {
			Debug.logWarning(Debug.sdl, e, "JEval could not evaluate the expression " + expr, scope);
		}

		String finalvalstr = ArithmeticTag.double2string(result, roundFactorAttr, trimZerosAttr, nanDefaultAttr);

		out.print(finalvalstr);		
	}
}
