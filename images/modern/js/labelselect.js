// The label selector of the Insert Labels and Reclassify dialogs (com/bralatix/view/modern/html/insertLabel.java,
// com/bralatix/view/modern/InsertLabel.java). The page writes, for the projects of its Project list (by option
// index, the "All/Current Projects" entries first): o[project][group][n], the labels' names, od[...] their
// descriptions, addCatPerm[project], whether the user may create labels there, and curProj, the project whose labels
// are named without their project ('' when every label is named with it). setupLabelSelector joins the lists:
// Project and Group show their labels, a label shows its description, Add puts the chosen labels in the selected
// list (in the rapid selector's form, as the dialog's preselected and selected parameters take them), Remove takes
// them out.

var ls_proj, ls_type, ls_values, ls_selected, ls_desc;

function setupLabelSelector(proj, type, values, selected, add, remove, desc) {
  ls_proj = proj;
  ls_type = type;
  ls_values = values;
  ls_selected = selected;
  ls_desc = desc;
  proj.onchange = labelselect_show;
  type.onchange = labelselect_show;
  values.onchange = labelselect_describe;
  add.onclick = labelselect_add;
  remove.onclick = labelselect_remove;
}

// Shows the labels of the chosen project and group, and the create link where the user may create labels.
function labelselect_show() {
  var p = ls_proj.selectedIndex;
  var labels = o[p][ls_type.selectedIndex] || [];
  ls_values.options.length = 0;
  for (var i = 0; i < labels.length; i++) {
    ls_values.options[i] = new Option(labels[i], labels[i]);
  }
  ls_desc.value = "";
  var link = document.getElementById("createlabellink");
  if (link) link.style.display = addCatPerm[p] ? "" : "none";
}

function labelselect_describe() {
  ls_desc.value = od[ls_proj.selectedIndex][ls_type.selectedIndex][ls_values.selectedIndex];
}

// A label of the chosen project in the rapid selector's form: ":name" in curProj, "::project:name" elsewhere;
// quoted when it holds a separator of the lists.
function labelselect_name(name) {
  var project = ls_proj.options[ls_proj.selectedIndex].value;
  if (/[\s,;]/.test(name)) name = '"' + name + '"';
  return (project == curProj ? "" : "::" + project) + ":" + name;
}

// Puts a label in the selected list, once.
function labelselect_select(label) {
  for (var i = 0; i < ls_selected.options.length; i++) {
    if (ls_selected.options[i].value == label) return;
  }
  ls_selected.options[ls_selected.options.length] = new Option(label, label);
}

function labelselect_add() {
  for (var i = 0; i < ls_values.options.length; i++) {
    if (ls_values.options[i].selected) labelselect_select(labelselect_name(ls_values.options[i].value));
  }
}

function labelselect_remove() {
  for (var i = ls_selected.options.length - 1; i >= 0; i--) {
    if (ls_selected.options[i].selected) ls_selected.remove(i);
  }
}
