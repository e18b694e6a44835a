// The Edit Relationships dialog (com/bralatix/view/modern/EditRelationships.java, page com/bralatix/view/modern/html/
// editRelationships.java), opened by a page with its relationships (parameters verbs and targets): row n is the
// relationship's verb (select verbsn) and the entry it points to (field targetsn). More Relationships and OK post
// the form (go in shared.js); when every target is an entry, the answer to OK calls EditRelationships_Done(), which
// puts the relationships back into the opener's fields verbs and targets, as the dialog takes them (lists, comma
// separated), and closes the dialog.

// The footer is fixed at the bottom (resize.js's setup_footer_resize).
function editrelationships_setup_resize() {
  setup_footer_resize();
}

// "Create a New Relationship": the name asked for becomes a new verb of every row, chosen in the first row without
// a verb.
function createNewLabel() {
  var name = prompt(document.querySelector("a[href='javascript:createNewLabel()']").innerHTML, "");
  if (!name) return;
  var verb = "+:" + name, chosen = false;
  for (var i = 0; i < document.fm.totalrows.value; i++) {
    var select = document.fm.elements["verbs" + i];
    select.options[select.options.length] = new Option(verb, verb);
    if (!chosen && select.value == "") {
      select.value = verb;
      chosen = true;
    }
  }
}

function EditRelationships_Done() {
  var verbs = [], targets = [];
  for (var i = 0; i < document.fm.totalrows.value; i++) {
    var verb = document.fm.elements["verbs" + i].value, target = document.fm.elements["targets" + i].value;
    if (verb != "" && target != "") {
      verbs.push(/[\s,;]/.test(verb) ? '"' + verb + '"' : verb);
      targets.push(target);
    }
  }
  window.opener.document.getElementsByName("verbs")[0].value = verbs.join(", ");
  window.opener.document.getElementsByName("targets")[0].value = targets.join(", ");
  window.close();
}
