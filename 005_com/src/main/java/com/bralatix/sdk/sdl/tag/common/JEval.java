/*
 * Evaluates an arithmetic expression taken from the expression attribute, or from the tag body
 * when that attribute is absent, using a JEval Evaluator. It prints the numeric result through the
 * shared double-to-string helper with rounding, zero trimming and NaN text taken from attributes.
 * An expression that cannot be evaluated is logged and printed as 0.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.VariableArithmeticOperationTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

import org.apache.commons.lang3.StringUtils;

/**
 * This class wraps around the Open Source "JEval" library, allowing us to
 * eval mathematical expressions.
 */
public final class JEval extends Tag {
	public static final String ATTR_EXPR = "expression";
	public static final String ATTR_ROUND = "roundingfactor";
	public static final String ATTR_TRIM_ZEROS = "trimzeroes";
	public static final String ATTR_NAN_DEFAULT = "nandefault";

	@Override public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		// The expression and the body are evaluated in this child scope, but the three formatting
		// attributes are read from the outer scope.
		final Scope s = scope.create(this);
		final String exprFromAttr = getAttributeValue(ATTR_EXPR, s);
		
		// The expression attribute takes precedence over the tag body.
		final String expr;
		if (exprFromAttr == null) {
			expr = getEvalChildrenResult(s);
		}
		else {
			expr = exprFromAttr;
		}
		
		// A new Evaluator is created for each evaluation, so no state carries over between calls.
		Evaluator eval = new Evaluator();
		
		double result;
		try {
			result = eval.getNumberResult(expr);
		}
		catch (final EvaluationException e) {
			Debug.logWarning(Debug.sdl, e, "JEval could not evaluate the expression " + expr, s);
			// Any EvaluationException prints as a formatted 0 rather than the NaN default.
			result = 0.0;
		}
		
		out.print(VariableArithmeticOperationTag.double2string(Double.valueOf(result), getRoundFactor(scope),
				shouldTrimZeros(scope), getNaNDefault(scope)));
	}

	private final double getRoundFactor(Scope s) {
		// An absent or blank factor gives 0.0, while a non-numeric one gives 1.0.
		String roundFactor = StringUtils.trimToNull(getAttributeValue(ATTR_ROUND,s));
	
		if(roundFactor==null)
			return 0.0;
		else
			return NativeTypeConversion.stringToDouble(roundFactor, 1.0);
	}
	
	private final boolean shouldTrimZeros(Scope s) {
		// Zero trimming defaults to true when the attribute is absent.
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TRIM_ZEROS,s),true);
	}
	
	private final String getNaNDefault(Scope s){
		// The text "NaN" is used when the attribute is absent.
		return getAttributeValue(ATTR_NAN_DEFAULT, s, "NaN");
	}
}
