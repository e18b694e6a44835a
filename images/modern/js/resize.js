// The dialogs' resizing: each dialog's own *_setup_resize (in the dialog's script: collector.js, insertlabel.js, ...)
// names the part that grows with the window; setup_resize(element) gives that element the window's height the rest
// of the page leaves, now and whenever the window is resized.
function setup_resize(element) {
  var fit = function () {
    element.style.height = (element.offsetHeight + window.innerHeight - document.body.offsetHeight) + "px";
  };
  fit();
  window.onresize = fit;
}

// The dialogs with a footer fixed at the bottom (Edit Relationships, and the erase dialog, which takes its footer
// style): keeps the last row clear of the footer and fits the window to the dialog.
function setup_footer_resize() {
  document.body.style.paddingBottom = document.getElementById("footer").offsetHeight + "px";
  window.resizeBy(0, document.body.scrollHeight - window.innerHeight);
}
