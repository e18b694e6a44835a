// The collection portlet editor's script (tsi.sdk.view.ModifyCollectionPortlet, page
// tsi/sdk/view/html/modifyCollectionPortlet.java): the form "fm" holds the portlet's index and column, its user
// (username), one of the user's collections (collection) and its size (portletsize).

// Choosing a user shows the editor again, for that user: the user's collections.
function user_changed() {
  var query = location.search.replace(/[?&](username|collection)=[^&]*/g, "");
  location.search = query + "&username=" + encodeURIComponent(document.fm.username.value);
}

// Done posts the form: the portlet, its user, collection and size.
function mcp_done() {
  document.fm.submit();
}
