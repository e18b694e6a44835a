package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.tag.ConfiguredElementTag;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.StringUtils;

/**
 * This tag looks up a Field by name in the current FormDefinition and
 * sets the Field variables into the scope for the body section. A blank
 * name or a missing form yields no field.
 */
public class FieldTag extends ConfiguredElementTag<Field> {

  public FieldTag(Configuration config) {
    super(config);
  }

  @Override
  protected final Field getConfiguredElement(Scope scope, String fieldName) {
    // Blank names, including whitespace-only ones, return no field before the current form is
    // consulted.
    if (StringUtils.isBlank(fieldName)) {
      return null;
    }
    return getField(scope, fieldName);
  }

  @Override
  protected final void modifyScope(Scope scope, Field field) {
    // A null field leaves the scope unchanged instead of failing.
    if (field != null) {
      field.modifyScope(scope);
    }
  }

  protected Field getField(Scope scope, String fieldName) {
    // The field comes only from the current form; without one a warning is logged and nothing is
    // returned.
    FormDefinition formDef = scope.getCurrent(FormDefinition.class);
    if (formDef == null) {
      logMissingObjectWarning(scope, FormDefinition.class);
      return null;
    }
    return formDef.getField(fieldName);
  }

}
