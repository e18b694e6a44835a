/*
 * Provides a signature's code text together with a set of import strings.
 */
package com.bralatix.tools.codegen.java.sdl;

import java.util.Set;

interface MethodSignature {

	String getSignatureCode();

	Set<String> getImports();
}
