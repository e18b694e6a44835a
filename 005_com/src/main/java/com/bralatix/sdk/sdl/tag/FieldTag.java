package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.StringUtils;

public class FieldTag extends ConfiguredElementTag<Field> {
    public FieldTag(Configuration config) {
        super(config);
    }


  /** The current field tag's {@code Field}. */
  private static final String VAR_CURRENT_FIELD = "current.Field";

  /** The closest enclosing FormDefinition. */
  private static final String VAR_CURRENT_DEFINITION = "current.FormDefinition";

  /** The field.name variable. */
  private static final String VAR_FIELD_NAME = "field.name";

  /** The field.label variable. */
  private static final String VAR_FIELD_LABEL = "field.label";

  /** The field.description variable. */
  private static final String VAR_FIELD_DESCRIPTION = "field.description";

  /** A GetProperty that governs property lookups in forms. */
  private static final String VAR_CURRENT_FORM_BOOTSTRAP_PROPERTIES = "current.formBootstrapProperties";
  
  /**
   * Set the current Field into the scope, and update several state-related variables.
   * 
   * @param scope the Scope to set.
   * @param field the Field to set.
   */
  public static final void setCurrentField(Scope scope, Field field) {
    // The derived field variables are always written with current.Field, so they never describe a
    // stale field.
    scope.setVariable(VAR_CURRENT_FIELD, field);
    if (field != null) {
      scope.setVariable(VAR_FIELD_NAME, field.getName());
      // A null label or description becomes "" only while a field is set. Clearing the field sets
      // all three derived variables to null.
      scope.setVariable(VAR_FIELD_LABEL, StringUtils.defaultString(field.getLabel()));
      scope.setVariable(VAR_FIELD_DESCRIPTION, StringUtils.defaultString(field.getDescription()));
    } else {
      scope.setVariable(VAR_FIELD_NAME, null);
      scope.setVariable(VAR_FIELD_LABEL, null);
      scope.setVariable(VAR_FIELD_DESCRIPTION, null);
    }
  }

  /**
   * Get the current (closest enclosing) field in the given scope.
   * 
   * @param scope the Scope to get the field from.
   * @return the current Field in scope, or null if no field has been set.
   */
  public static final Field getCurrentField(Scope scope) {
    return (Field) scope.getVariable(VAR_CURRENT_FIELD);
  }
  
  /**
   * Set the current form definition in the given scope.
   * 
   * @param scope the Scope to use.
   * @param definition the FormDefinition to set.
   */
  public static final void setCurrentFormDefinition(Scope scope, FormDefinition definition) {
    scope.setVariable(VAR_CURRENT_DEFINITION, definition);
  }
  
  /**
   * Get the FormDefinition defined for the given scope, if any.
   * 
   * @param scope a Scope to use.
   * @return the closest enclosing FormDefinition in scope, or null if no definition has been set.
   */
  public static final FormDefinition getCurrentFormDefinition(Scope scope) {
    return (FormDefinition) scope.getVariable(VAR_CURRENT_DEFINITION);
  }

  /**
   * Set the current bootstrap form properties for property lookups in form tags / actions.
   * If a FormDefinition is set in the same scope, its value takes precedence over the
   * bootstrap properties.
   * 
   * @param scope the Scope to use.
   * @param formBootstrapProperties the bootstrapping property source.
   */
  public static final void setCurrentBootstrapFormProperties(Scope scope, GetProperty formBootstrapProperties) {
    scope.setVariable(VAR_CURRENT_FORM_BOOTSTRAP_PROPERTIES, formBootstrapProperties);
    // The property provider is pointed at the same source, so the generic property lookups and the
    // form lookups agree.
    PropertyProvider.setCurrentGetProperty(scope, formBootstrapProperties);
  }
  
  /**
   * Get the bootstrap form properties for the given scope. If a current form definition is set in
   * the scope, its formProperties will be consulted first. If no FormDefinition is in effect, the
   * bootstrap form properties set by {@link #setCurrentBootstrapFormProperties} will be returned.
   * 
   * @param scope a Scope to use.
   * @return the GetProperty that bootstraps a form's field property lookups.
   */
  public static final GetProperty getCurrentBootstrapFormProperties(Scope scope) {
    // A form definition in scope wins over the bootstrap properties, even if the bootstrap ones
    // were set later.
    FormDefinition definition = getCurrentFormDefinition(scope);
    if (definition != null) {
      return definition.getFormProperties();
    }
    return (GetProperty) scope.getVariable(VAR_CURRENT_FORM_BOOTSTRAP_PROPERTIES);
  }
  
  @Override
  protected final Field getConfiguredElement(Scope scope, String requestedElementName) {
    // A blank name yields no field and skips any form definition lookup.
    if (StringUtils.isBlank(requestedElementName)) {
      return null;
    }
    return getField(scope, requestedElementName);
  }
  @Override
  
  protected final void modifyScope(Scope scope, Field field) {
    setCurrentField(scope, field);
  }
  
  /**
   * With no enclosing form definition every lookup yields null. Subclasses can override
   * getFormDefinition to pick another source.
   */
  protected Field getField(Scope scope, String fieldName) {
    FormDefinition definition = getFormDefinition(scope);
    if (definition == null) {
      return null;
    }
    return definition.getField(fieldName);
  }
  
  protected FormDefinition getFormDefinition(Scope scope) {
    return getCurrentFormDefinition(scope);
  }
  
}
