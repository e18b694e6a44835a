/*
 * Chooses the tag type, a supplier of TagFileGenerator, for an evaluation method by inspecting its
 * return type, SDL annotation, parameters and declared exceptions. getMainType tests cases in a
 * fixed order and returns the first match, or null if none applies.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.tools.codegen.java.JavaCodeGenUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.function.Supplier;

interface TagType extends Supplier<TagFileGenerator> {

    /**
     * Uses exact class equality, so only IdCollectionSet itself maps to a top-level type and
     * subclasses of it yield null.
     */
    static TagType getTopLevelType(Class<?> baseClass) {
        if (IdCollectionSet.class.equals(baseClass)) {
            return StandardGetObjectOverrideTagType.COLLECTION_SET;
        }

        return null;
    }

    static TagType getMainType(Method doEvalMethod) {

        Class<?> returnType = doEvalMethod.getReturnType();

        if (String.class.equals(returnType)) {
            return SimpleEvalPrintTagType.STRING;
        }

        if (boolean.class.equals(returnType)) {
            return BooleanTagType.BOOLEAN;
        }

        // Primitive void and boxed Void are handled alike, and an SDL voidAsBoolean flag takes
        // precedence over any PrintWriter parameter.
        if (Void.TYPE.equals(returnType) || Void.class.equals(returnType)) {
            SDL sdl = doEvalMethod.getAnnotation(SDL.class);
            if (sdl != null && sdl.voidAsBoolean()) {
                return BooleanTagType.VOID_AS_BOOLEAN;
            }

            // The first parameter assignable to PrintWriter makes this a print operation, and a
            // declared IOException selects the variant that allows it.
            for (Parameter param : doEvalMethod.getParameters()) {
                if (PrintWriter.class.isAssignableFrom(param.getType())) {
                    if (JavaCodeGenUtil.hasDeclaredException(doEvalMethod, IOException.class)) {
                        return SimpleEvalPrintOperationTagType.OPERATION_WITH_IOEXCEPTION;
                    }

                    return SimpleEvalPrintOperationTagType.OPERATION;
                }
            }

            // No PrintWriter parameter was found, so a plain operation is chosen, again split on
            // whether IOException is declared.
            if (JavaCodeGenUtil.hasDeclaredException(doEvalMethod, IOException.class)) {
                return SimpleEvalOperationTagType.OPERATION_WITH_IOEXCEPTION;
            }

            return SimpleEvalOperationTagType.OPERATION;
        }

        if (Entry.class.equals(returnType)) {
            return StandardCustomEntryTagType.get(doEvalMethod);
        }

        if (EntrySet.class.equals(returnType)) {
            return StandardCustomEntriesTagType.get(doEvalMethod);
        }

        // The loadable lookup runs before the getObject override lookup, so a return type known to
        // both resolves to the loadable type.
        StandardLoadableObjectTagType loadableType = StandardLoadableObjectTagType.get(returnType);
        if (loadableType != null) {
            return loadableType;
        }

        StandardGetObjectOverrideTagType getObjectType = StandardGetObjectOverrideTagType.get(returnType);
        if (getObjectType != null) {
            return getObjectType;
        }

        // The String.valueOf fallback is tried only after every specific return-type lookup above
        // has failed.
        if (SimpleEvalPrintTagType.canUseStringValueOfTag(doEvalMethod)) {
            return SimpleEvalPrintTagType.STRING_VALUE_OF;
        }

        // no matching tag type
        return null;
    }

}
