/*
 * A combo box field for picking goals, whose list follows the project chosen in a project field.
 * The factory makes the field from the definition's name and adds it to the form's bindings.
 * setProjectField first loads the oracle with that field's current project, then listens for each
 * later project selection and reloads and refreshes the combo box each time. Unloading the widget
 * removes that listener.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ComboBoxFactory;
import com.bralatix.gwt.traction.client.controls.GoalOracle;
import com.bralatix.gwt.traction.client.controls.GoalSearch;

public class GoalComboBoxField extends ComboBoxField<Goal, GoalOracle, GoalSearch> implements GoalField {
  /**
   * Creates a {@link ComboBox} of {@link Goal}s to choose from.
   */
  public static final class Factory implements FieldFactory<ComboBox<Goal, GoalOracle, GoalSearch>> {

    public Factory() {
    }

    @Override
    public final GoalComboBoxField createField(FormContext formctx, FieldDefinition definition) {
      GoalComboBoxField field = new GoalComboBoxField(definition.getName());
      formctx.getBindings().addGoalField(field);
      return field;
    }

  }

  /**
   * Kept so that the current project listener can be removed when the project field is replaced or
   * the widget unloads.
   */
  private HandlerRegistration projectSelectionHandlerRegistration;

  private final SelectionHandler<Project> projectSelectionHandler = new SelectionHandler<Project>() {
    @Override
    public void onSelection(SelectionEvent<Project> event) {
      onProjectSelection( event.getSelectedItem() );
    }
  };

  public GoalComboBoxField(String name) {
    super(name, ComboBoxFactory.createForGoal());
  }

  @Override
  public void setProjectField(ProjectField field) {
    onProjectSelection( field.getProject() );
    // Removes any listener on an earlier project field first, so that only one project field
    // drives the list.
    removeHandler(this.projectSelectionHandlerRegistration);
    this.projectSelectionHandlerRegistration = field.addSelectionHandler(projectSelectionHandler);
  }

  @Override
  public void onUnload() {
    super.onUnload();
    removeHandler(this.projectSelectionHandlerRegistration);
  }

  protected void onProjectSelection(Project project) {
    this.widget.oracle().setProject( project );
    this.widget.refresh(); // change the content
  }

}
