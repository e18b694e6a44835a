// The item context menu and hover of the modern, news, print and mexico pages (tsi/sdk/view/contextmenu/ContextMenu_,
// with html/js/prototype.js before it): the page calls cm.init({showHover, styler, perms, effects}) once, and each
// item's oncontextmenu cm.event(event, id, perms) and onmouseover cm.hover(event, id, element, perms, exact, flags).
// A right-click asks the server for the item's menu (view ajaxcontextmenu: {"target", "type", "items": [{"name",
// "text", "windowname", "formtarget"}]}) and shows its items where the click was; a click on one runs that action as
// the page's form "fm" does: action, curentry and curitem set, posted to the action's window.
var Traction = window.Traction || {};

// The menu's look: a white box with a grey border, its entries highlighted in blue under the mouse.
Traction.OfficeMenuStyle = Class.create({
  menu: function (element) {
    element.setStyle({ position: "absolute", zIndex: 1000, background: "#fff", border: "1px solid #888",
      boxShadow: "2px 2px 4px #aaa", padding: "2px 0", font: "12px Tahoma, Arial, sans-serif" });
  },
  item: function (element) {
    element.setStyle({ display: "block", padding: "3px 16px", color: "#000", textDecoration: "none", whiteSpace: "nowrap" });
    element.observe("mouseover", function () { element.setStyle({ background: "#316ac5", color: "#fff" }); });
    element.observe("mouseout", function () { element.setStyle({ background: "", color: "#000" }); });
  },
  hover: function (element, on) {
    element.setStyle({ outline: on ? "1px dotted #316ac5" : "" });
  }
});

var cm = Object.extend(window.cm || {}, {
  options: { showHover: 0, styler: new Traction.OfficeMenuStyle(), perms: "", effects: 0 },

  init: function (options) {
    Object.extend(cm.options, options);
    document.observe("click", function () { cm.hide(); });
  },

  // The right-click on an item: its menu instead of the browser's.
  event: function (event, id, perms) {
    cm.show(event, id);
    return false;
  },

  // The mouse over an item: the item marked as the one a right-click acts on, when the skin shows the hover.
  hover: function (event, id, element, perms, exact, flags) {
    if (cm.options.showHover) {
      if (cm.hovered) {
        cm.options.styler.hover(cm.hovered, false);
      }
      cm.hovered = $(element);
      cm.options.styler.hover(cm.hovered, true);
    }
    return true;
  },

  show: function (event, id) {
    var x = Event.pointerX(event), y = Event.pointerY(event);
    // The page's project, entry, view type and skin, as the page was asked for.
    var page = window.location.search.toQueryParams();
    var parameters = { type: "ajaxcontextmenu", proj: page.proj || "", rec: page.rec || "", curtype: page.type || "single",
      curentry: id, curitem: id };
    if (page.skin) {
      parameters.skin = page.skin;
    }
    new Ajax.Request(document.fm.getAttribute("action"), {
      method: "get",
      parameters: parameters,
      onSuccess: function (transport) {
        cm.open(transport.responseJSON || transport.responseText.evalJSON(), id, x, y);
      }
    });
  },

  open: function (menu, id, x, y) {
    cm.hide();
    var element = new Element("div", { "class": "contextmenu" });
    cm.options.styler.menu(element);
    menu.items.each(function (item) {
      var link = new Element("a", { href: "#" }).update(item.text.escapeHTML());
      cm.options.styler.item(link);
      link.observe("click", function (e) {
        Event.stop(e);
        cm.hide();
        cm.run(item, id);
      });
      element.insert(link);
    });
    element.setStyle({ left: x + "px", top: y + "px", opacity: cm.options.effects ? 0 : 1, transition: "opacity 0.2s" });
    document.body.insert(element);
    cm.element = element;
    if (cm.options.effects) {
      setTimeout(function () { element.setStyle({ opacity: 1 }); }, 0);
    }
  },

  // An item's action: the page's form "fm" posted with it to the action's window (opened first when it has a name).
  run: function (item, id) {
    var form = document.fm;
    if (item.windowname) {
      window.open("", item.windowname);
    }
    form.action.value = item.name;
    form.curentry.value = id;
    form.curitem.value = id;
    form.target = item.windowname || item.formtarget || "_top";
    form.submit();
  },

  hide: function () {
    if (cm.element) {
      cm.element.remove();
      cm.element = null;
    }
  }
});
