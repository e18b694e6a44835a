// Loaded by the print page header (com/bralatix/template/modern/html/modernPrintHeader.java). No print page calls a
// function of it (the print pages have no sidebar to align; the modern pages' jun_DivAlign is in
// divalign_sam_emailed.js).
