// The script of the comment dialog (com.bralatix.view.modern.ModernComment, page
// com/bralatix/view/modern/html/modernComment.java): the form "fm" posts back to the dialog with the trigger
// fb_submit the view reads ("Submit Comment" posts the comment, "Change View" the view chooser; none shows the
// form again with the chosen project's labels), through shared.js's go, which the dialog loads before it.

// The content field follows the dialog window's width.
function comment_setup_resize() {
  document.fm.content.style.width = "100%";
}

// The project chooser: the form again, with the chosen project's labels.
function change_project() {
  go("");
}

function change_view() {
  go("Change View");
}

function submit_comment() {
  go("Submit Comment");
}
