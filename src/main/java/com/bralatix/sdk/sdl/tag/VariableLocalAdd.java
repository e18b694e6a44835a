package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.ArithmeticTag;

/**
 * Add a value to a variable in scope.  
 */
public class VariableLocalAdd extends ArithmeticTag {
    public VariableLocalAdd(Configuration config) {
        super(config);
    }


    @Override
    public final Double getResult(double op1, double op2) {
        // The result is always a Double, so 1 + 2 gives 3.0.
        return new Double(op1 + op2);
    }

}
