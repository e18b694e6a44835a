// The browser checks of the client configuration page (tsi.sdk.view.ClientConfigInfo, page
// tsi/sdk/view/html/clientConfigInfo.java): the page configures its Windows helper (the ActiveX object
// "AutoConfig") only in Internet Explorer on Windows, and otherwise shows how to install it.

function isWindowsOS() {
  return navigator.userAgent.indexOf("Windows") != -1;
}

function isInternetExplorer() {
  return navigator.userAgent.indexOf("MSIE") != -1;
}

// The version after "MSIE " in the user agent, 0 in other browsers.
function getIEVersion() {
  var at = navigator.userAgent.indexOf("MSIE ");
  if (at == -1) {
    return 0;
  }
  return parseFloat(navigator.userAgent.substring(at + 5));
}

// The helper object failed to load (its onerror): the page's own text tells the user how to install it.
function handleerrors() {
  return true;
}
