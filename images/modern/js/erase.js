// The script of the erase dialog (com.bralatix.view.all.Erase, page com/bralatix/view/all/html/erase.java): the form
// "fm" holds one row per entry to erase (rowN_id, the check boxes rowN_erase and rowN_edits; the page sets sz to the
// number of rows), a row to add one (newrow_*) and a check box per column (globalerasecheckbox, globaleditscheckbox)
// that sets the column's boxes. The buttons post the form with the trigger the view reads (fb_submit: Erase.Add,
// Erase.Erase, GUIDialog.Cancel) and the number of rows (count).

var eraseColumns = {globalerasecheckbox: "erase", globaleditscheckbox: "edits"};

// The page takes the Edit Relationships dialog's footer style, fixed at the bottom (resize.js's setup_footer_resize).
function erase_setup_resize() {
  setup_footer_resize();
}

// The check boxes of a column ("erase" or "edits") of the rows; rows shown without permission have none.
function eraseRowBoxes(column) {
  var boxes = [];
  for (var i = 0; i < sz; i++) {
    var box = document.fm.elements["row" + i + "_" + column];
    if (box && box.type == "checkbox") boxes.push(box);
  }
  return boxes;
}

// A column's check box sets all the rows' boxes of its column; a row's box changes the column's box.
function setupGlobalCheckbox() {
  for (var name in eraseColumns) {
    var boxes = eraseRowBoxes(eraseColumns[name]);
    for (var i = 0; i < boxes.length; i++) boxes[i].onclick = updateGlobalState;
    document.fm.elements[name].onclick = function () {
      var rows = eraseRowBoxes(eraseColumns[this.name]);
      for (var j = 0; j < rows.length; j++) rows[j].checked = this.checked;
    };
  }
}

// A column's check box is checked when all the rows' boxes of its column are.
function updateGlobalState() {
  for (var name in eraseColumns) {
    var boxes = eraseRowBoxes(eraseColumns[name]);
    var all = true;
    for (var i = 0; i < boxes.length; i++) all = all && boxes[i].checked;
    document.fm.elements[name].checked = all;
  }
}

// Posts the form with the trigger and the number of rows.
function eraseSubmit(trigger) {
  var form = document.fm;
  var count = form.elements["count"];
  if (!count) {
    count = document.createElement("input");
    count.type = "hidden";
    count.name = "count";
    form.appendChild(count);
  }
  count.value = sz;
  form.elements["fb_submit"].value = trigger;
  form.submit();
}

function onAddClick() {
  eraseSubmit("Erase.Add");
}

function onCancelClick() {
  eraseSubmit("GUIDialog.Cancel");
}

function onEraseClick() {
  document.getElementById("loading").style.display = "inline";
  eraseSubmit("Erase.Erase");
}
