// Loaded by the modern, mexico and print page headers (com/bralatix/template/modern/html/modernHeader.java,
// modernPrintHeader.java), the fix for Netscape 4's resizing. No page calls a function of it: the pages that need
// the reload on resize define MM_reloadPage themselves.
