// The Insert Labels dialog (com/bralatix/view/modern/InsertLabel.java, page com/bralatix/view/modern/html/
// insertLabel.java), opened by a page for one of its fields: the dialog starts with the field's labels (parameter
// preselected) and Done puts the selected labels back into the opener's field named by the parameter dialogname
// (by default labelnames, the label field of the modern search and new entry forms), in the form the field and the
// dialog take a list of labels (rapid selector names, comma separated). The lists are labelselect.js's.

// Fits the window to the dialog.
function insertlabel_setup_resize() {
  window.resizeBy(0, document.body.scrollHeight - window.innerHeight);
}

// "Create a New Label": the name asked for is selected as a new label of the chosen project.
function createNewLabel() {
  var name = prompt(document.getElementById("createlabellink").innerHTML, "");
  if (name) labelselect_select("+" + labelselect_name(name));
}

function InsertLabel_Done(dialogname) {
  var labels = [];
  for (var i = 0; i < document.fm.selected.options.length; i++) {
    labels.push(document.fm.selected.options[i].value);
  }
  window.opener.document.getElementsByName(dialogname || "labelnames")[0].value = labels.join(", ");
  window.close();
}
