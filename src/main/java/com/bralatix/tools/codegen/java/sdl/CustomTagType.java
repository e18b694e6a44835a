/*
 * Describes a custom tag: its parent tag class, its abstract method's return type and its
 * signature generator.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.sdl.Tag;
import com.bralatix.tools.codegen.java.MethodSignatureGenerator;

interface CustomTagType extends TagType {

  Class<? extends Tag> getParentTagType();

  Class<?> getAbstractMethodReturnType();

  MethodSignatureGenerator getSignature();

}
