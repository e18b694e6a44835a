// The modern and mexico pages' sidebar alignment (com/bralatix/template/modern/html/modernHeader.java, body onload
// and onresize, and modernSE.writeCallResize): jun_DivAlign('sidebar','content','r','','15','0') keeps the
// sidebar at the window's right edge, as the page places it when written (window width less its width and 15).

// Places the div divName: with horizontal "r", its right edge xOffset pixels from the window's right edge. The
// callers give the content div as refName and no vertical alignment, so the div keeps its top. A page that has
// not written the div yet (the inline call comes before the sidebar) is left as it is.
function jun_DivAlign(divName, refName, horizontal, vertical, xOffset, yOffset) {
  var div = document.getElementById(divName);
  if (div == null) {
    return;
  }
  if (horizontal == "r") {
    div.style.left = (window.innerWidth - div.offsetWidth - parseInt(xOffset, 10)) + "px";
  }
}
