package com.bralatix.sdk.data.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.List;
import java.util.Objects;

/**
 * This tag iterates over a set of Field objects and sets the
 * Field variables (see modifyScope for the variables)
 * into the scope.
 *
 * <p>The Field objects are taken from the current form. The
 * <code>names</code> attribute specifies the list of field names to use.
 * Only field names that actually occur in the form will be used.
 * </p>
 *
 */
public class FieldsTag extends SimpleIteratorLoopTag<Field> {

  protected static final String ATTR_NAMES = "names"; //$NON-NLS-1$

  public FieldsTag(Configuration config) {
    super(config);
  }

  @Override
  protected void modifyScope(Scope scope, Iterable<? extends Field> iterator,
      Field curField, int loopCounter) {
    curField.modifyScope(scope);
  }

  @Override
  protected Iterable<Field> getValues(Scope scope,
      Scope outerScope) {
    FormDefinition fd = scope.getCurrent(FormDefinition.class);
    if (fd == null) {
      logMissingObjectWarning(scope, FormDefinition.class);
      // Without a current form the loop has no values rather than failing.
      return ImmutableList.of();
    }
    List<String> names= SimpleProperties.loadList(
        getAttributesAsGetProperty(scope), ATTR_NAMES);
    // Names not found in the form are dropped, so the loop can run fewer times than names were
    // listed. The lookup is lazy and repeats on every new iterator, against the form captured
    // here.
    return () -> names.stream()
        .map(fd::getField)
        .filter(Objects::nonNull)
        .iterator();
  }

}
