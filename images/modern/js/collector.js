// The collector's script (com.bralatix.view.modern.ModernCollector, page com/bralatix/view/modern/html/modernCollector.java):
// the form "fm" holds the current collection (the list "tractionids", one entry id an option; its title
// "collectiontitle"), the saved collections (saved), the sort options (sortorder, sortdirection) and the actions
// (action, selectiononly). Each change posts the form with the trigger the view reads (fb_submit) and the list's ids
// (entryid, comma separated). The modern and news pages load it too, for showCollector and collectPage.

// The actions that open a window of their own; the page sets action_windows[action]: url, name, features.
var action_windows = {};

// Opens the collector in its window (CollectAdd.getCollectorOpenJS, ModernCollector.getCollectorOpenJS: the features).
function showCollector(features) {
  window.open("/traction?type=collector", "CollectorWindow", features || "");
}

// The page's Collect links (the news pages' Collect Article and Collect All Articles): the entries of the page (its
// form "fm"'s fields entryid; none on a page without the form) are added to the collection (the trigger "Add Ids"), in
// the collector's window.
function collectPage(features) {
  var ids = [], fields = (document.fm || document).querySelectorAll("input[name=entryid]");
  for (var i = 0; i < fields.length; i++) ids.push(fields[i].value);
  window.open("/traction?type=collector&form=collector&fb_submit=Add+Ids&entryid=" + encodeURIComponent(ids.join(",")),
      "CollectorWindow", features || "");
}

// The collector's page names its window, so each opening of the collector shows it in this one.
function checkOnlyOneCollector() {
  window.name = "CollectorWindow";
}

function collector_setup_resize() {
  setup_resize(document.fm.tractionids);
}

// The ids of the list (all, or the selected ones only), comma separated, as the view reads them (entryid).
function collectorIds(selectedOnly) {
  var ids = [];
  for (var i = 0; i < document.fm.tractionids.options.length; i++) {
    var option = document.fm.tractionids.options[i];
    if (!selectedOnly || option.selected) ids.push(option.value);
  }
  return ids.join(",");
}

// Posts the form with the trigger and the ids of the list (shared.js's go).
function collectorSubmit(trigger, selectedOnly) {
  document.fm.entryid.value = collectorIds(selectedOnly);
  go(trigger);
}

function newCollection() {
  collectorSubmit("New Collection");
}

function openCollection() {
  collectorSubmit("Open Saved");
}

function clearCollection() {
  collectorSubmit("Clear Collection");
}

function deleteCollection() {
  collectorSubmit("Delete Saved");
}

function toggleSortOptionsVisibility() {
  var options = document.getElementById("sort_options");
  options.style.display = options.style.display == "none" ? "" : "none";
}

function sortCollection() {
  collectorSubmit("Sort Collection");
}

// Moves each selected entry of the list one place up (by -1) or down (by 1).
function moveSelected(by) {
  var list = document.fm.tractionids;
  var start = by < 0 ? 0 : list.options.length - 1;
  for (var i = start; i >= 0 && i < list.options.length; i -= by) {
    var option = list.options[i];
    var other = list.options[i + by];
    if (option.selected && other && !other.selected) {
      list.insertBefore(by < 0 ? option : other, by < 0 ? other : option);
    }
  }
  show_dirty();
}

function upArrow() {
  moveSelected(-1);
}

function downArrow() {
  moveSelected(1);
}

function selectAllIds() {
  selectAll(document.fm.tractionids);
}

function removeSelected() {
  var list = document.fm.tractionids;
  for (var i = list.options.length - 1; i >= 0; i--) {
    if (list.options[i].selected) list.remove(i);
  }
  show_dirty();
}

// The collection has changes to save: the Save button is enabled.
function show_dirty() {
  document.fm.savelist.disabled = false;
}

// The form's submit (Save, or Enter in the title): a title naming another saved collection saves over it once the
// user agrees; the list's ids are saved under the title.
function confirmSaveOver() {
  var form = document.fm;
  var title = form.collectiontitle.value;
  for (var i = 0; i < form.saved.options.length; i++) {
    if (title == form.saved.options[i].value && title != form.collection.value
        && !confirm("A collection named \"" + title + "\" exists. Save over it?")) {
      return false;
    }
  }
  form.entryid.value = collectorIds(false);
  form.fb_submit.value = "Save Collection";
  return true;
}

// Go: runs the chosen action on the collection (or on the selection), in the action's own window if it has one (named
// after the action when the page gives the window no name).
function execAction() {
  var form = document.fm;
  var action = form.elements["action"].value;
  if (!action) return;
  var win = action_windows[action];
  if (win) {
    form.target = win["name"] || action;
    window.open("", form.target, win["features"]);
  }
  collectorSubmit("Exec Action", form.selectiononly.checked);
  form.target = "";
}

// An entry's link dropped on the list or the page: its entries are added to the collection.
function droppedSomethingOnCollectorSELECT() {
  var event = window.event;
  event.stopPropagation();
  var url = event.dataTransfer.getData("URL") || event.dataTransfer.getData("Text");
  if (url) {
    document.fm.dropurl.value = url;
    collectorSubmit("Drop Url");
  }
  return false;
}
