/*
 * Supplies, for a given scope, a read function and a write function for named variables. The three
 * constants differ only in which Scope methods they bind: local get and set, local get with
 * modify, and global get and set. loadInstance picks one from the "variables" config property, and
 * updateStrategy falls back to the assignment strategy unless an implementation overrides it.
 */
package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * From the supplied scope, plucks out strategies for retrieving/assigning scoped variables.
 *
 */
@Beta //evaluate -- find ways to move to constructor.
public interface VariableStrategySupplier {
   /**
    * Reads with getVariable and writes with setVariable on the given scope.
    */
   public static final VariableStrategySupplier VARIABLE_STRATEGY_LOCAL = new VariableStrategySupplier() {
      @Override public final Function<String, Object> retrievalStrategy(Scope scope) {
         return scope::getVariable;
      }

      @Override public final BiConsumer<String, Object> assignmentStrategy(Scope scope) {
         return scope::setVariable;
      }
   };
   
   /**
    * Reads like the local strategy but writes with modifyVariable.
    */
   public static final VariableStrategySupplier VARIABLE_STRATEGY_LOCAL_MODIFY = new VariableStrategySupplier() {
      @Override public final Function<String, Object> retrievalStrategy(Scope scope) {
         return scope::getVariable;
      }

      @Override public final BiConsumer<String, Object> assignmentStrategy(Scope scope) {
         return scope::modifyVariable;
      }
   };
   
   /**
    * Reads and writes through the scope's global-variable methods.
    */
   public static final VariableStrategySupplier VARIABLE_STRATEGY_GLOBAL = new VariableStrategySupplier() {
      @Override public final Function<String, Object> retrievalStrategy(Scope scope) {
         return scope::getGlobalVariable;
      }

      @Override public final BiConsumer<String, Object> assignmentStrategy(Scope scope) {
         return scope::setGlobalVariable;
      }
   };
   
   static final String PROP_NAME_VARIABLE_STRATEGY = "variables";

   //TODO move to build?
   static VariableStrategySupplier loadInstance(Configuration config) {
      String strategyStr = SimpleProperties.loadTrimmedOrEmpty(config, PROP_NAME_VARIABLE_STRATEGY);
      VariableStrategySupplier supplier;
      // The names are matched exactly: "modify" and "local_with_modify" both select the local
      // modify strategy.
      switch (strategyStr) {
      case "global":
         supplier = VARIABLE_STRATEGY_GLOBAL;
         break;
      case "local":
         supplier = VARIABLE_STRATEGY_LOCAL;
         break;
      case "local_with_modify":
      case "modify":
         supplier = VARIABLE_STRATEGY_LOCAL_MODIFY;
         break;
      // An empty or unset property returns null, so callers must treat null as no configured
      // strategy.
      case "":
         //FIXME avoid typing.
         supplier = null;
         break;
      default:
         // Any other value is handed to SimpleProperties.loadInstance for the same property with a
         // null default. A null result logs a warning and is returned as null.
         VariableStrategySupplier loaded = SimpleProperties.loadInstance(config, PROP_NAME_VARIABLE_STRATEGY, VariableStrategySupplier.class, null);
         if (loaded == null) {
            Debug.formatWarning(Debug.sdl, null, "Failed to load requested instance of VariableStrategy");
         }
         supplier = loaded;
         break;
      }

      return supplier;
   }

   public Function<String, Object> retrievalStrategy(Scope scope);
   public BiConsumer<String, Object> assignmentStrategy(Scope scope);

   /**
    * Implementations that do not override this get updates identical to assignments.
    */
   public default BiConsumer<String, Object> updateStrategy(Scope scope) {
      return assignmentStrategy(scope);
   }
}
