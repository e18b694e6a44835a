// The script of the modern and mexico page header (com.bralatix.template.modern.ModernHeader, page
// com/bralatix/template/modern/html/modernHeader.java): the form "header" holds the selectors hproj, htype,
// hslice and hvolume with their GO, the search box searchfor with hscope and its GO, and the trigger fb_submit
// that the header's form parser (com.bralatix.form.ModernHeaderParser, form=modernheader) reads: "Show View"
// shows the selected project, view, slice and volume; "Search" searches for the box's text.

// The search box's focus (getfocus, gotfocus) is shared.js's, which the header loads too.

// Run once the header is written: clears a trigger that an earlier GO left in the form (the browser restores
// form fields when the user comes back to the page).
function setupHeader() {
  document.header.fb_submit.value = "";
}

// GO of the selectors.
function showView() {
  document.header.fb_submit.value = "Show View";
  document.header.submit();
}

// GO of the search box.
function gosearch() {
  document.header.fb_submit.value = "Search";
  document.header.submit();
}

// Enter in the search box searches.
function enterOnRS(event) {
  if (event.keyCode == 13) {
    gosearch();
    return false;
  }
  return true;
}

// "Search" and "More Search Options" open the search page, with the box's text in its search field.
function moreSearchOptions(event) {
  var text = document.header.searchfor.value;
  if (text == "") {
    return true;
  }
  window.location.href = event.currentTarget.href + "&searchfor=" + encodeURIComponent(text);
  return false;
}
