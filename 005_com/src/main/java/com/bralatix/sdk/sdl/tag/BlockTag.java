/*
 * Function tag built from a function name that adds nothing to FunctionTag.
 */
package com.bralatix.sdk.sdl.tag;

public class BlockTag extends FunctionTag
{
    public BlockTag(String functionName)
    {
        super(functionName);
    }
}
