// Loaded by the modern and mexico page header (com/bralatix/template/modern/html/modernHeader.java). No page calls
// a function of it.
