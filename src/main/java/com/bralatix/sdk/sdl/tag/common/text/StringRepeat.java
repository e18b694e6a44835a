/*
 * Writes its input to the output as many times as the times attribute says. It writes nothing for
 * empty input or for a count of zero or less.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Prints its input the number of times given by the times attribute.
 * 
 * 
 */
public class StringRepeat extends TransformingTag {
    private static final String ATTR_NAME_TIMES = "times";
    private static final String ATTR_NAME_STRING = "string";

    public StringRepeat(Configuration config) {
        super(config);
    }

    @Override
    protected final void applyTransformation(Scope scope, PrintWriter out, String input) {
        if(StringUtils.isEmpty(input)) {
            return;
        }
        // When times is not given, stringToInt's default of 0 applies, so the check below returns
        // without printing.
        int reps = getRepetitions(scope);
        if(reps <= 0) {
            return;
        }
        // For input "ab" and times 3, the loop prints "ababab".
        for(int i = 0 ; i < reps ; i++) {
            out.print(input);
        }
    }

    protected int getRepetitions(Scope scope) {
        return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_NAME_TIMES, scope), 0);
    }
}
