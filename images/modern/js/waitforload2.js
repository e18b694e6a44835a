// The loaded mark of the modern dialogs (com/bralatix/view/modern/html/insertLabel.java, editRelationships.java):
// the page's inline script calls waitforload_ready() as its last step, when its form and data are in place.

var waitforload_isready = false;

function waitforload_ready() {
  waitforload_isready = true;
}
