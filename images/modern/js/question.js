// Loaded with comment.js by the question and answer dialogs' printers (com/bralatix/view/modern/html/
// modernQuestion.java, modernAnswer.java), which no view uses, and by the modern page header. No page calls a
// function of it.
