package com.bralatix.sdk.sdl.tag.lang;

/**
 * Function tag whose empty configuration is named "sdl.block".
 */
public class BlockTag extends FunctionTag {

    /**
     * Construct a block tag with the given function name.
     * 
     * @param functionName the name for the function
     */
    public BlockTag(String functionName) {
        super(functionName);
    }

    @Override
    protected String emptyConfigurationName() {
        return "sdl.block";
    }

}
