/*
 * Multiplies the two operands of an arithmetic tag and returns their product as a Double.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.ArithmeticTag;

public class VariableLocalMultiply extends ArithmeticTag
{
    public VariableLocalMultiply(Configuration config) {
        super(config);
    }

    /**
     * There are no special cases, so overflow yields Infinity and any NaN operand yields NaN.
     */
    @Override
    public final Double getResult(double op1, double op2) { return new Double(op1 * op2); }
}
