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
// The page state of a region event (com/bralatix/gwt/regions/client/event/BroadcastRegionEvent.getNativeState, which
// the view module hands to Traction.dispatchEvent). Rtv finds the region of a jQuery element, its nearest element with
// a region attribute "rg" (a type letter, "#", the region's key and "&"-joined properties), and the region's instance:
// its id (that attribute) and its result table, whose component is the table viewer of the region's file. The client's
// pages show no file in a table viewer: the viewer has no start event, position 0 and no columns.
var Rtv = {
  client: "proteus",
  region: function (element, create) {
    return element.closest("[rg]");
  },
  instance: function (region) {
    return { regionId: region.attr("rg"), getResultTable: function () { return { component: Rtv.viewer }; } };
  },
  viewer: {
    service: { getStartEventType: function () { return null; } },
    getViewerSelectionComponent: function () { return { getPosition: function () { return 0; } }; },
    fileHandler: { getColumnName: function (regionId) { return null; }, getColumnNames: function () { return []; } }
  },
  // The traction id of the element's entry or feed region: the region's key ("e#Demo1&..." gives "Demo1").
  getTractionId: function (element) {
    var rg = element.closest("[rg^=e],[rg^=f]").attr("rg");
    return rg ? decodeURIComponent(rg.substring(2).split("&")[0]) : null;
  },
  fileName: function (element) {
    return null;
  }
};
// The project of a traction id: its leading characters before the entry number ("Demo12.01" gives "Demo").
function getProjectFromTractionId(tractionId) {
  return tractionId.match(/^\D*/)[0];
}
// The name of a region's type (the region id's first letter, com/bralatix/gwt/regions/client/Region's types),
// capitalized, with "GUI" after it for the event's field of the page state ("p#" gives "Pill" or "PillGUI").
function getRegionTypeCapitalized(element, regionId, regionData, gui) {
  var types = { e: "entry", i: "item", u: "user", f: "feed", x: "expand", c: "comment", t: "tags", k: "tasks",
    o: "checkbox", p: "pill", P: "placeholder", b: "bucket", a: "action", g: "generic", v: "event", V: "events",
    h: "help", r: "tablerow", y: "copy" };
  var name = types[regionId.charAt(0)];
  return name.charAt(0).toUpperCase() + name.substring(1) + (gui ? "GUI" : "");
}
// The page's history token, as the module's History.getToken gives it: the address's fragment without its "#".
var History = {
  getToken: function () {
    return decodeURI(location.hash.substring(1));
  }
};
