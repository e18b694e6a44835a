/*
 * Builds CopyGoalSource instances with parameters that wrap the defaults. The wrapper uses the
 * entry class of the entry being copied, or of the template, in place of the default effective
 * class when that class has the custom type name "goal". All other parameters delegate to the
 * defaults unchanged.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import tsi.sdk.data.entry.DefaultParameters;
import tsi.sdk.data.entry.EntrySourceOperation;
import tsi.sdk.data.entry.Target;

/**
 * Creates {@link CopyGoalSource} instances.
 */
public class CopyGoalSourceFactory extends EntrySourceFactory {

  /**
   * Decorator over DefaultParameters; only getEffectiveEntryClass adds behaviour.
   */
  public static final class CopyGoalParameters implements AbstractEntrySource.Parameters {

    private final DefaultParameters defaults;

    /**
     * Returns null for a null target or when the entry-info lookup fails; a failure is logged as a
     * warning instead of being thrown.
     */
    private static final EntryClass getEntryClass(final Target target) {
      if (target == null) {
        return null;
      }
      TractionId id = target.getId();
      try {
        return Engine.meta.getEntryInfo(id.getFqid(), true).getEntryClass();
      } catch (EntryOutOfRangeException | RuntimeException e) {
        Debug.logWarning(Debug.forms, e, "Failed to load EntryClass for "+id);
      }
      return null;
    }

    public CopyGoalParameters(final DefaultParameters defaults) {
      this.defaults = defaults;
    }

    @Override
    public final EntrySourceOperation getOperation() {
      return defaults.getOperation();
    }

    @Override
    public final EntryClass getEffectiveEntryClass() {
      EntryClass custom = getCustomEntryClass();
      // For a COPY operation whose target is a goal, the goal's class is returned. For a target of
      // any other type, the default effective class is returned.
      if (custom != null && "goal".equals(custom.getCustomEntryTypeName())) {
        return custom;
      }
      return defaults.getEffectiveEntryClass();
    }

    @Override
    public final String getFqidKey() {
      return defaults.getFqidKey();
    }

    private final EntryClass getCustomEntryClass() {
      EntrySourceOperation op = getOperation();
      EntryClass entryClass;
      // COPY and COPY_AND_DELETE read the class from the operation's target, the listed creation
      // types read it from the template, and any other type yields null.
      switch (op.getType()) {
        case COPY:
        case COPY_AND_DELETE:
          entryClass = getEntryClass(op.getTarget());
          break;
        case NEW_NORMAL:
        case NEW_NAMED:
        case COMMENT:
        case EMAIL_REPLY:
        case OTHER_RELATED:
        case TEMPLATE:
        case SPECIAL:
          entryClass = getEntryClass(op.getTemplate());
          break;
        default:
          entryClass = null;
      }
      return entryClass;
    }
  }

  /**
   * Creates a new {@link CopyGoalSourceFactory}.
   *
   * @param factoryConfig the factory configuration
   */
  public CopyGoalSourceFactory(final Configuration factoryConfig) {
    super(factoryConfig);
  }

  @Override
  public CopyGoalSource createSource(final Context ctx, final GetProperty formSourceConfig,
      final FormDefinition formDefinition) throws AuthenticationException {
    // The default parameters are built first and then wrapped, so the source receives goal-aware
    // parameters.
    return new CopyGoalSource(ctx, getConfiguration(), formDefinition, formSourceConfig,
        new CopyGoalParameters(createDefaultParameters(ctx, formSourceConfig, formDefinition)));
  }
}
