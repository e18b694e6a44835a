/*
 * Decides how template code reads and writes variables in a scope. Each strategy returns a
 * retrieval function and an assignment consumer bound to a given scope. loadInstance picks a
 * built-in strategy from the "variables" property or loads a custom class.
 */
package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.function.BiConsumer;
import java.util.function.Function;

@Beta
public interface VariableStrategySupplier {
  /**
   * Binds reads to getVariable and writes to setVariable on the given scope.
   */
  public static final VariableStrategySupplier VARIABLE_STRATEGY_LOCAL = new VariableStrategySupplier() {
    @Override public final Function<String,Object> retrievalStrategy(Scope scope) {
      return scope::getVariable;
    }

    @Override public final BiConsumer<String,Object> assignmentStrategy(Scope scope) {
      return scope::setVariable;
    }
  };

  /**
   * Reads like the local strategy, but writes go through modifyVariable.
   */
  public static final VariableStrategySupplier VARIABLE_STRATEGY_LOCAL_MODIFY = new VariableStrategySupplier() {
    @Override public final Function<String,Object> retrievalStrategy(Scope scope) {
      return scope::getVariable;
    }

    @Override public final BiConsumer<String,Object> assignmentStrategy(Scope scope) {
      return scope::modifyVariable;
    }
  };

  /**
   * Binds reads and writes to the scope's global variable methods.
   */
  public static final VariableStrategySupplier VARIABLE_STRATEGY_GLOBAL = new VariableStrategySupplier() {
    @Override public final Function<String,Object> retrievalStrategy(Scope scope) {
      return scope::getGlobalVariable;
    }

    @Override public final BiConsumer<String,Object> assignmentStrategy(Scope scope) {
      return scope::setGlobalVariable;
    }
  };

  public static final String PROP_NAME_VARIABLE_STRATEGY = "variables";

  public static VariableStrategySupplier loadInstance(Configuration config, PrintWriter errors) {
    // The value is trimmed, and a missing property becomes empty. Matching is case-sensitive, so
    // "Global" falls through to the default branch.
    String strategyStr = SimpleProperties.loadTrimmedOrEmpty(config, PROP_NAME_VARIABLE_STRATEGY);

    switch(strategyStr) {
    case "global": return VARIABLE_STRATEGY_GLOBAL;
    case "local": return VARIABLE_STRATEGY_LOCAL;
    case "modify":
    case "local_with_modify": return VARIABLE_STRATEGY_LOCAL_MODIFY;
    // A blank or absent setting gives null rather than a built-in strategy.
    case "": return null;
    default:
      // Any other value is loaded as a VariableStrategySupplier instance, with null on failure. A
      // warning is written only when an errors writer is given, and null is returned either way.
      VariableStrategySupplier supplier = SimpleProperties.loadInstance(config, PROP_NAME_VARIABLE_STRATEGY, VariableStrategySupplier.class, null);
      if(supplier == null && errors != null) {
        Debug.formatWarning(errors, null, "Failed to load requested instance of VariableStrategy");
      }

      return supplier;
    }
  }

  /** Retrieves the variable retrieval function, whose return indicates the
   * value of the provided variable in the given scope.
   */
  public Function<String,Object> retrievalStrategy(Scope scope);

  /** Retrieves the variable assignment strategy for the given scope */
  public BiConsumer<String,Object> assignmentStrategy(Scope scope);

  /** Indicates how variables should be declared to support the given strategy; defaults to the assignment strategy. */
  public default BiConsumer<String,Object> updateStrategy(Scope scope) {
    // Declaration reuses assignment unless an implementation overrides this.
    return assignmentStrategy(scope);
  }
}
