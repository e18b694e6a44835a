// The functions the modern pages and dialogs share (the modern and print headers, Insert Labels, Reclassify, Edit
// Relationships, the collector, visibility, the portlet editor, user details, the comment and erase dialogs): the
// search box's focus, the posting of a dialog's form "fm" with its trigger, and the fields an entry can be dropped on.

// The header's search box takes the focus when the page has loaded, unless the user has put it somewhere already
// (the search box's onfocus), as the classic and news headers do.
var hasFocus = false;

function gotfocus() {
  hasFocus = true;
}

function getfocus() {
  if (!hasFocus) {
    document.header.searchfor.focus();
    document.header.searchfor.select();
  }
}

// Posts the dialog's form with the trigger the view reads (fb_submit), e.g. go('more'), go('done'), go('Submit').
function go(trigger) {
  document.fm.fb_submit.value = trigger;
  document.fm.submit();
}

// Selects every option of a list, so that the form sends the whole list (the Reclassify dialog's Done).
function selectAll(select) {
  for (var i = 0; i < select.options.length; i++) {
    select.options[i].selected = true;
  }
}

// An entry dragged from a page (its link, /traction?...proj=<project>&rec=<number>) and dropped on the field gives
// the entry's id (<project><number>) at the cursor; other text drops as usual. With no field, the fields of the page
// marked dropTractionId="true".
function tid_setup_drop(field) {
  var fields = field ? [field] : document.querySelectorAll("[dropTractionId=true]");
  for (var i = 0; i < fields.length; i++) {
    fields[i].ondrop = tid_drop;
  }
}

function tid_drop(event) {
  var text = event.dataTransfer.getData("text/plain");
  var proj = /[?&#]proj=([^&]+)/.exec(text), rec = /[?&]rec=(\d+)/.exec(text);
  if (!proj || !rec) return true;
  this.focus();
  this.setRangeText(decodeURIComponent(proj[1].replace(/\+/g, " ")) + rec[1], this.selectionStart, this.selectionEnd, "end");
  return false;
}
