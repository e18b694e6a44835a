// The date picker (com/bralatix/view/modern/ModernCalendar.java, page com/bralatix/view/modern/html/
// calendarDialog.java), opened by a page for one of its date fields: the form "fm" holds the month shown (mon,
// 0-11), its year, today's date and the field's name (dialogname). A day, or "today", puts the date (MM/dd/yyyy, the
// form the dialog's date and mindate parameters take) into the opener's field of that name and closes the picker;
// the arrows and the Goto lists post the form with the trigger the view reads (fb_submit: prev, next, jump).

function calendar_go(trigger) {
  document.fm.fb_submit.value = trigger;
  document.fm.submit();
}

function calendar_done(date) {
  window.opener.document.getElementsByName(document.fm.dialogname.value)[0].value = date;
  window.close();
}

function clickday(day) {
  var month = Number(document.fm.mon.value) + 1;
  calendar_done((month < 10 ? "0" : "") + month + "/" + (day < 10 ? "0" : "") + day + "/" + document.fm.year.value);
}

function setToToday() {
  calendar_done(document.fm.today.value);
}

function prevMonth() {
  calendar_go("prev");
}

function nextMonth() {
  calendar_go("next");
}

// Choosing a month or a year in the Goto lists shows that month.
function setupCalendarDialog() {
  document.fm.monsel.onchange = function () { calendar_go("jump"); };
  document.fm.yearsel.onchange = function () { calendar_go("jump"); };
}
