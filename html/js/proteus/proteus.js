/*
 * The page script of the GWT client's pages (config/views/proteus): the calls the GWT modules make into their page
 * (com/bralatix/gwt/traction/client/Proteus and the other JSNI methods): the page's event dispatch, its error report,
 * and the hand-over of the module's own event calls.
 */
var Traction = {
  listeners: {},
  addListener: function (name, listener) {
    (Traction.listeners[name] = Traction.listeners[name] || []).push(listener);
  },
  dispatchEvent: function (name, state) {
    var listeners = Traction.listeners[name] || [];
    for (var i = 0; i < listeners.length; i++) {
      listeners[i](state);
    }
  },
  dispatchAsyncEvent: function (name, state, confirmCallback, vetoCallback) {
    Traction.dispatchEvent(name, state);
    if (confirmCallback) {
      confirmCallback();
    }
  },
  error: function (message) {
    if (window.console) {
      console.error(message);
    }
  }
};
var TractionGWT = {
  ProteusCalls: function (calls) {
    TractionGWT.proteus = calls;
  }
};
var traction = {
  view: {},
  utils: {
    bind: function (self, fn) {
      return function () {
        return fn.apply(self, arguments);
      };
    }
  }
};
var TV = {};
var LabelManager = {};
var modern = { widget: { rte: {} } };
// The dialogs the modules open (com/bralatix/gwt/traction/client/js/Dialogs: permissions, groups, logos, attachments,
// ...): the page of the view type options.type with the parameters options.dialogparams ("&proj=...") in a window of
// its own, named options.windowname, else options.dialogname, else options.prop; its features are the user agent's
// properties options.prop + "_features", "_width" and "_height", as the pages' other windows have them.
modern.widget.openDialog = function (options) {
  var features = ua_getProperty(options.prop + "_features", "scrollbars=yes,resizable=yes");
  var width = ua_getProperty(options.prop + "_width", "800"), height = ua_getProperty(options.prop + "_height", "600");
  return window.open("/traction?type=" + encodeURIComponent(options.type) + (options.dialogparams || ""),
      options.windowname || options.dialogname || options.prop, features + ",width=" + width + ",height=" + height);
};
// A user agent property: the generated user agent script's ua(key, def) where the page has it, else the default.
function ua_getProperty(name, def) {
  return typeof ua == "function" ? ua(name, def) : def;
}
// The personal drafts' page calls (com/bralatix/gwt/view/client/PersonalDrafts sets loadPersonalDraft, deleteDraft).
var $p = {};
// The page's context menu (hidden when the GWT client navigates).
var cm = {
  hide: function () {
  }
};
// The permissions editor's "Edit groups" (tsi/sdk/gwt/acleditor/client/ui/AddPrincipal.showGroupEditor): the group
// editor of the query's project or of the server ("&proj=..." or "&server=true"), as Dialogs.openGroupsDialog opens it.
function showGroupEditor(query) {
  return modern.widget.openDialog({ type: "groupeditor", prop: "groupeditor_window", dialogparams: query, flags: 0 });
}
// The principal lookups' answer (tsi/sdk/gwt/acleditor/client/ui/AddPrincipal.add), with the principal the lookup
// accepted (the module's Principal): "acluser", the permissions editor's lookup, adds a row to the page's ACL table "acl";
// "adchecknames", the lookup of a principal setting (tsi/sdk/gwt/acleditor/client/ModifyPrincipal), sets the field of the
// setting's namespace to the principal's encoding.
var aclEditor = {
  api: {
    add: function (aclType, p, namespace) {
      if (aclType == "adchecknames") {
        document.getElementById(namespace).value = p.encoding;
      } else {
        document.getElementById("acl").insertRow(-1).insertCell(-1).textContent = p.displayName + " (" + p.encoding + ")";
      }
    }
  }
};
