/*
 * Declares the widgets a status form must expose so StatusFormController can drive it. The
 * controller reads and clears the content text, enables or disables the submit button, assigns tab
 * indexes, reads and fills the project selector, registers file drop handling on the main widget's
 * element and wraps getAttachments in its own attachments controller.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.file.client.FileDrop;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ProjectOracle;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.tractionsoftware.gwt.user.client.ui.AutoSizingTextArea;

public interface StatusFormView {

  Composite getMainWidget();

  ElementPanel getPrompt();

  InlineHTML getIn();

  AutoSizingTextArea getContent();

  /**
   * The controller only assigns a tab index to the cancel button when this returns non-null.
   */
  Anchor getCancelButton();

  Button getSubmitButton();
  
  Throbber getSubmitThrobber();
    
  ComboBox<Project, ProjectOracle, ProjectSearch> getProjectSelector();

  FileDrop getFileDrop();

  FlowPanel getAvatar();
  
  AttachmentsView getAttachments();
}
