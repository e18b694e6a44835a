// Loaded by the modern, mexico and print page headers (com/bralatix/template/modern/html/modernHeader.java,
// modernPrintHeader.java), the old right-click action menu. No page written by the program calls a function of
// it (showmenuie5 is only in the printers' sample markup, their unused display methods); the item menu is the
// context menu's (html/js/traction.js).
