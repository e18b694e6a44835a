/*
 * Reports the access and static or abstract modifiers of a reflected member, such as a method,
 * field or constructor. Each method tests the getModifiers bits with the matching Modifier
 * predicate and keeps no state.
 */
package com.bralatix.tools.codegen.java;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

public final class JavaReflectUtil {



    private JavaReflectUtil() {}
    
    
    
    public static final boolean isStatic(Member member) {
        return Modifier.isStatic(member.getModifiers());
    }
    
    public static final boolean isAbstract(Member member) {
        return Modifier.isAbstract(member.getModifiers());
    }

    
    
    public static final boolean isPublic(Member member) {
        return Modifier.isPublic(member.getModifiers());
    }
    
    public static final boolean isProtected(Member member) {
        return Modifier.isProtected(member.getModifiers());
    }

    public static final boolean isPrivate(Member member) {
        return Modifier.isPrivate(member.getModifiers());
    }
}
