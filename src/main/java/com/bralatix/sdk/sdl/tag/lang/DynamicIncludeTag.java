package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Include;
import com.bralatix.sdk.sdl.IncludeRequest;
import com.bralatix.sdk.sdl.IncludeStrategy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlUtil;
import com.bralatix.sdk.sdl.SimpleStaticInclude;
import com.bralatix.sdk.sdl.SimplestIncludeRequest;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Objects;
import java.util.function.Function;

/**
 * 
 * Non-abstract superclass for include tags whose target may be calculated dynamically based on
 * the scope of the request. This differs from IncludeTag in that this class provides utility
 * methods to help simplify specifying the target reference of the include at runtime.
 *
 */
public class DynamicIncludeTag extends IncludeTag {
   
   /**
    * The default list of strategies for resolving includes.
    */
   public static final ImmutableList<IncludeStrategy> STANDARD_INCLUDE_STRATEGIES = ImmutableList.of(
         SdlUtil.STRATEGY_SILENT_IGNORE,
         SdlUtil.STRATEGY_BY_REFERENCE,
         SdlUtil.STRATEGY_REMAPPED,
         SdlUtil.STRATEGY_DEFAULT
         );

   /**
    * Interface for getting the template specification which this tag includes, and how to time resolving that
    * specification to a compiled reference.
    */
   protected interface IncludeTargetProvider {
      
      /**
       * Returns whether this specification will be included statically or of the include target
       * must be resolved for every request.
       */
      public boolean isStatic();
      
      /**
       * Returns the specification of the include target, possibly based on the supplied scope.
       *
       * @param scope The scope for which the include will be evaluated, possibly <code>null</code>
       *    if this is being evaluated for static resolution at compile/reload time.
       */
      public String getTargetTemplateSpecification(Scope scope);
      
      /**
       * Returns the timer to use to time resolving the specified include target specification.
       */
      public default Timer getResolutionTimer() {
         // The default picks the static or dynamic meter from isStatic(), so an implementation
         // that only overrides isStatic() still lands in the matching timer.
         return isStatic() ? Meter.sdlIncludeResolveStatic.getTimer() : Meter.sdlIncludeResolveDynamic.getTimer();
      }
   }
   
   /**
    * Instance of {@link IncludeTargetProvider} for implementations which do not have a
    * valid target template specification.
    */
   protected static final IncludeTargetProvider TARGET_PROVIDER_NONE = new IncludeTargetProvider() {
      
      // A null specification makes resolveInclude report a ConfigurationException instead of
      // resolving anything.
      @Override
      public final String getTargetTemplateSpecification(Scope scope) { return null; }
      
      // Resolution never runs for this provider, so there is nothing to time.
      @Override
      public final Timer getResolutionTimer() { return Timer.NO_OP; };
      
      @Override
      public final boolean isStatic() { return true; }
   };
   
   /**
    * Chooses between reusing one resolved Include and resolving again for every request, once the
    * first resolution shows which applies.
    */
   private static interface IncludeImpl {
      
      /**
       * Returns the include target for this request.
       *
       * @param scope The scope for which the includetarget is being requested.
       * @return The {@link Include} target of this tag for the supplied scope. Will not be
       *    <code>null</code>.
       */
      public Include getInclude(Scope scope);
      
   }
   
   /**
    * Implementation of {@link IncludeTargetProvider} for fixed include target
    * specifications. This is created when it is determined from the include string that this can
    * be evaluated statically, and is aggregated in the global static timer.
    */
   private static final class StaticIncludeTargetProvider implements IncludeTargetProvider {
      
      private final String targetSpec;
      
      private StaticIncludeTargetProvider(String targetSpec) {
         this.targetSpec = targetSpec;
      }
      
      @Override
      public final String getTargetTemplateSpecification(Scope scope) {
         return targetSpec;
      }

      @Override
      public final boolean isStatic() { return true; }

      @Override
      public final Timer getResolutionTimer() {
         return Meter.sdlIncludeResolveStatic.getTimer();
      }
   }
   
   /**
    * Implementation of {@link IncludeTargetProvider} for gettting an include target specification from
    * a function of the scope. This is created when it is determined from the include string that this needs to
    * be evaluated dynamically, once for each request, and aggregated in one global timer.
    */
   private static final class DynamicIncludeTargetProvider implements IncludeTargetProvider {
      
      private final Function<? super Scope, String> getValue;
      
      private DynamicIncludeTargetProvider(Function<? super Scope, String> getValue) {
         this.getValue = getValue;
      }
      
      @Override
      public final boolean isStatic() { return false; }
      
      @Override
      public final String getTargetTemplateSpecification(Scope scope) {
         return getValue.apply(scope);
      }
      
      @Override
      public final Timer getResolutionTimer() {
         return Meter.sdlIncludeResolveDynamic.getTimer();
      }
   }

   
   /**
    * Each call of the returned provider evaluates the attribute against the request scope, so the
    * target can differ per request.
    */
   protected static final IncludeTargetProvider getDynamicAttributeTargetInfo(Attribute attr) {
      Objects.requireNonNull(attr, "Attribute");
      return new DynamicIncludeTargetProvider(attr::eval);
   }
   
   protected static final IncludeTargetProvider getDynamicIncludeTargetProvider(Function<? super Scope, String> getValue) {
      Objects.requireNonNull(getValue, "getValue");
      return new DynamicIncludeTargetProvider(getValue);
   }
   
   /**
    * A null specification maps to TARGET_PROVIDER_NONE, so callers get an error report at
    * resolution time rather than a null provider.
    */
   protected static final IncludeTargetProvider getStaticIncludeTargetProvider(String targetSpec) {
      if(targetSpec == null) return TARGET_PROVIDER_NONE;
      return new StaticIncludeTargetProvider(targetSpec);
   }
   
   private static final class StaticIncludeImpl implements IncludeImpl {
      
      private final Include include;
      private StaticIncludeImpl(Include include) { this.include = include; }

      /**
       * Returns the same include.
       */
      @Override
      public final Include getInclude(Scope scope) {
         return include;
      }
   }
   
   /**
    * Non-static inner class because it calls the enclosing tag's resolveInclude.
    */
   private final class DynamicIncludeImpl implements IncludeImpl {
      
      private final IncludeTargetProvider target;
      
      private DynamicIncludeImpl(IncludeTargetProvider target) {
         this.target = target;
      }

      /**
       * Resolves the include anew for each request.
       */
      @Override
      public final Include getInclude(Scope scope) {
         return resolveInclude(scope, target);
      }
   }
   

   /**
    * The name of the scoped {@link Variable} to use as the function stack parent.
    */
   private final String functionParentName;
   
   /**
    * Both fields are filled lazily without locking; two threads may each compute a value, and
    * whichever write lands last is kept.
    */
   private volatile IncludeTargetProvider targetProvider;
   private volatile IncludeImpl includeImpl;
   
   /**
    * Instantiates a new include tag.
    *
    * @param config The configuration object provided to this tag.
    * @param container The container.
    * @param functionParentName The name of the scoped {@link Value} which is used as
    *    the logical parent of all function stack instances processed by implementations
    *    of this tag.
    */
   public DynamicIncludeTag( Configuration config, CompiledTemplate container, String functionParentName ) {
      super( config, container );
      this.functionParentName = functionParentName;
   }
   
   /**
    * Instantiates a new include tag.
    *
    * @param container The container.
    * @param functionParentName The name of the scoped {@link Value} which is used as
    *    the logical parent of all function stack instances processed by implementations
    *    of this tag.
    */
   public DynamicIncludeTag(CompiledTemplate container, String functionParentName) {
      this( SimpleProperties.getEmptyConfiguration("[dynamic include SDL tag]"), container, functionParentName );
   }

   protected DynamicIncludeTag(Configuration config) {
      this( config, null, null );
   }
   
   protected DynamicIncludeTag(Configuration config, String functionParentName) {
      this( config, null, functionParentName );
   }
   
   @Override
   protected final boolean isStaticInclude() {
      // Loading the provider here means subclass attributes must already be present when this is
      // first called.
      return getOrLoadIncludeTargetProvider().isStatic();
   }

   @Override
   protected String getStaticIncludeTargetIfAvailable() {
      IncludeTargetProvider provider = getOrLoadIncludeTargetProvider();
      // Passes a null scope because a static provider does not depend on the request.
      return provider.isStatic() ? provider.getTargetTemplateSpecification(null) : null;
   }
   
   @Override
   protected String getTagNameForStack(Scope scope) {
      return getOrLoadIncludeTargetProvider().getTargetTemplateSpecification(scope);
   }
   
   @Override
   protected final Include getInclude(Scope scope) {
      // Read the volatile field once so the null check and the call use the same instance.
      IncludeImpl impl = this.includeImpl;
      if(impl == null) {
         IncludeTargetProvider target = getOrLoadIncludeTargetProvider();
         // The first request always resolves directly; its result's cacheability decides whether
         // later requests reuse it or resolve each time.
         Include result = resolveInclude(scope, target);
         if(result.isCacheable()) {
            impl = new StaticIncludeImpl(result);
         } else {
            impl = new DynamicIncludeImpl(target);
         }
         // Published only after the first result exists, so concurrent first requests may each
         // resolve once before the field is set.
         this.includeImpl = impl;
         return result;
      }
      return impl.getInclude(scope);
   }
   
   /**
    * Returns the {@link IncludeTargetProvider} which this tag will use to determine the specification
    * of the include target. Sub-classes which need to implement different behaviors for this will
    * override this method.
    */
   protected IncludeTargetProvider getIncludeTargetProvider() { return getAttributeIncludeTarget("template"); }
   
   /**
    * Returns the include strategies to use to resolve the include target.
    *
    * @param scope The scope for which the includes are being evaluated.
    * @return The strategies to use for the include resolution.
    */
   protected Iterable<? extends IncludeStrategy> getIncludeStrategies(Scope scope) {
      return STANDARD_INCLUDE_STRATEGIES;
   }
   
   
   protected final IncludeTargetProvider getAttributeIncludeTarget(String attrName) {
      // With no such attribute the tag has no target and reports an error on each include.
      Attribute attr = getAttributeByName(attrName);
      if(attr == null) return TARGET_PROVIDER_NONE;
      String fixedText = attr.getFixedText();
      // A null fixed text marks the attribute as dependent on the scope, so it must be evaluated
      // per request.
      if(fixedText == null) {
         return getDynamicAttributeTargetInfo(attr);
      }
      return getStaticIncludeTargetProvider(fixedText);
   }
   
   
   private final IncludeTargetProvider getOrLoadIncludeTargetProvider() {
      IncludeTargetProvider targetProvider = this.targetProvider;
      if(targetProvider == null) {
         // The result is cached for the life of the tag, so getIncludeTargetProvider is meant to
         // be called at most once per tag in the usual case.
         targetProvider = this.targetProvider = getIncludeTargetProvider();
      }
      return targetProvider;
   }
   
   private final Include resolveInclude(Scope scope, IncludeTargetProvider targetProvider) {
      String targetSpec = targetProvider.getTargetTemplateSpecification(scope);
      // The error include is returned instead of thrown so rendering can go on; it is marked
      // cacheable when the provider is static.
      if(targetSpec == null) {
         ConfigurationException error = new ConfigurationException("No target template specification could be determined for this "
               + getName() + " tag.");
         reportIncludeError(scope, error);
         return SimpleStaticInclude.createInstance(null, error, targetProvider.isStatic());
      }
      // The timer covers only strategy resolution, not computing the specification.
      try(Resource reso = targetProvider.getResolutionTimer().start()) {
         // A static provider asks for a cacheable include, which is what lets getInclude switch to
         // StaticIncludeImpl.
         return SdlUtil.resolveInclude(createSimplestIncludeRequest(scope, targetSpec, targetProvider.isStatic()),
               getIncludeStrategies(scope));
      }
   }
   
   private final IncludeRequest createSimplestIncludeRequest(Scope scope, String targetSpec, boolean wantsCacheable) {
      return SimplestIncludeRequest.createInstance(container, this, scope, targetSpec, wantsCacheable,
            functionParentName, e-> reportIncludeError(scope, e));
   }
   
   

}
