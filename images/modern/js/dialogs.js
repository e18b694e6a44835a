// The dialogs' windows: the window features the pages give an action's dialog end with getSizeAndPosition(width,
// height) (com.bralatix.sdk.view.ViewActionDisplay.createWindowFeatures and the actions' getWindowFeatures): the
// window's size, and the position that centres it on the screen.
function getSizeAndPosition(width, height) {
  return ",width=" + width + ",height=" + height + ",left=" + Math.round((screen.availWidth - width) / 2)
      + ",top=" + Math.round((screen.availHeight - height) / 2);
}

// A link that opens its page in a window of its own (the news pages' Email Article and Reclassify Articles, the
// modern pages' Send Page: onClick="return nav(this.href)"); false keeps the page from following the link.
function nav(href) {
  window.open(href, "", "resizable=yes,scrollbars=yes" + getSizeAndPosition(600, 500));
  return false;
}
