// Loaded by the modern and mexico page header (com/bralatix/template/modern/html/modernHeader.java) and the
// modern new entry form's printer (com/bralatix/view/modern/html/newentryform/modernNewEntry.java, which no view
// uses). No page calls a function of it.
