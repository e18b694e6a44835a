/*
 * Evaluates an arithmetic expression with the JEval Evaluator and prints the numeric result. The
 * expression comes from the expression attribute or, when that attribute is absent, from the
 * evaluated children. The result is rendered by VariableArithmeticOperationTag.double2string with
 * the rounding factor, zero-trimming flag and NaN text taken from this tag's attributes.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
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
 * Evaluates the results of a mathematical expression.
 */
@SuppressWarnings("deprecation")
public final class JEval extends Tag {

  public JEval(Configuration c) {
    super(c);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    Scope s = scope.create(this);

    String exprFromAttr = getAttributeValue(ATTR_EXPR, s);
    // Only a null attribute, not an empty one, makes the children's output the expression.
    String expr = (exprFromAttr == null ? getEvalChildrenResult(s) : exprFromAttr);
    
    Evaluator eval = new Evaluator();
    
    double result;
    try {
      result = eval.getNumberResult(expr);
    } catch (EvaluationException e) {
      Debug.logWarning(Debug.sdl, e, "JEval could not evaluate the expression " + expr, s);
      result = 0;
    }
    
    // The formatting attributes are read from the outer scope, while the expression was read from
    // the child scope s.
    out.print(VariableArithmeticOperationTag.double2string(result, getRoundFactor(scope), shouldTrimZeros(scope), getNaNDefault(scope)));
  }
  
  /* ********************************************************* */

  /** Expression name attribute. */
  public static final String ATTR_EXPR = "expression";

  /** Rounding factor attribute. In order to control the number of
   * characters displayed in a double value, it's useful to round to
   * a few decimal places when necessary. */
  public static final String ATTR_ROUND = "roundingfactor";
  
  public static final String ATTR_TRIM_ZEROS = "trimzeroes";
  
  public static final String ATTR_NAN_DEFAULT = "nandefault";

  private final double getRoundFactor(Scope scope) {
    // A blank or missing rounding factor yields 0, and a value that cannot be parsed yields 1.
    String roundFactor = StringUtils.trimToNull(getAttributeValue(ATTR_ROUND, scope));
    if(roundFactor == null) {
      return 0;
    } else {
      return NativeTypeConversion.stringToDouble(roundFactor, 1);
    }
  }

  private final boolean shouldTrimZeros(Scope scope) {
    return getBooleanAttributeValue(ATTR_TRIM_ZEROS, scope, true);
  }
  
  private final String getNaNDefault(Scope scope) {
    return getAttributeValue(ATTR_NAN_DEFAULT, scope, "NaN");
  }
}
