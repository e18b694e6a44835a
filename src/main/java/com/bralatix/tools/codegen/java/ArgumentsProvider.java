/*
 * Describes the argument expressions and imports of a generated method call, rendering the
 * arguments as one parenthesized, comma-separated list and the imports as their target
 * specification strings.
 */
package com.bralatix.tools.codegen.java;

import com.bralatix.sdk.util.StringUtil;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public interface ArgumentsProvider {
    /**
     * Shared instance with no arguments and no imports, so its list is always "()".
     */
    ArgumentsProvider EMPTY = new ArgumentsProvider() {

        @Override public final List<String> arguments() { return List.of(); }
        @Override public final String getParenthesizedArgumentsList() { return "()"; }

        @Override public final Set<Import> imports() { return Set.of(); }
        @Override public final Set<String> getImportsList() { return Set.of(); }

    };

    List<String> arguments();

    default String getParenthesizedArgumentsList() {
        return "(" + StringUtil.join(arguments(), ", ") + ")";
    }

    Set<Import> imports();

    default Set<String> getImportsList() {
        // Collecting into a set collapses imports that share a target specification.
        return imports().stream()
                        .map(Import::getTargetSpecification)
                        .collect(Collectors.toSet());
    }
}
