/*
 * Division for the arithmetic tag base.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.ArithmeticTag;

public class VariableLocalDivide extends ArithmeticTag
{
    public VariableLocalDivide(Configuration config)
    {
        super(config);
    }

    @Override
    public final Double getResult(double op1, double op2)
    {
        // A zero divisor yields NaN rather than an infinity.
        if (op2 != 0)
        {
            return new Double(op1 / op2);
        } else
        {
            return new Double(Double.NaN);
        }
    }
}
