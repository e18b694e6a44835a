/*
 * Builds the HTML page for composing an article or an email, or for editing or replying to one, by
 * printing markup fragments to a PrintWriter. Each write method emits one fragment and often
 * leaves a table, cell, select or script open for the fragment that follows, so the methods must
 * be called in page order. Most fragments begin with println() to end the previous fragment's last
 * line, which is left unterminated. Several groups are alternatives for the same place on the
 * page: four openings, four headings, two attachment links and three button rows. Layout and popup
 * settings come from constructor arguments stored in fields, per-request values arrive as method
 * arguments, and display calls every fragment in turn with #$name$ tokens as those arguments.
 */
package com.bralatix.view.modern.html.newentryform;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Holds the layout settings shared across fragments: popup window sizes and features, the form
 * action, field sizes and a user-agent prefix. The write methods only read these fields and write
 * to the given PrintWriter, so one instance can render any number of pages once its fields are
 * set.
 */
public class modernNewEntry
{
  /**
   * Writes every fragment in page order into aOut, including each alternative for a slot. It
   * passes the literal #$name$ tokens as arguments, so each slot shows up in the output under its
   * own name. The fixed option lines between calls fill the draft and project selects, which the
   * surrounding fragments open and close.
   */
  public void display(PrintWriter aOut)
  {
    // The four openings are alternatives that each start <html><head> with a different title, and
    // display emits them back to back.
    writeOpenNewEntry(aOut);

    writeOpenUpdate(aOut,"#$tractionid$");

    writeOpenEmail(aOut);

    writeOpenReplyEmail(aOut,"#$tractionid$");

    // The block argument is printed on its own line between the title and the fixed stylesheet
    // links, so whatever markup the caller passes lands inside <head>.
    writeStylesheetBlock(aOut,"#$block$");


    aOut.println("");
    aOut.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">");
    aOut.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_standard.css\" type=\"text/css\">");
    aOut.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/basicstyles.css\" type=\"text/css\">");
    aOut.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\">");
    aOut.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\">");
    aOut.print("");

    // This call must come after the openings because it emits the page script and the script
    // includes, which still belong in <head>. The head is closed only in writeEndPublishArray.
    writeAfterStylesheets(aOut,"#$focusTitle$","#$isUpdate$","#$useragentjs$");

    // The three publish-array calls form one inline script: the begin call opens the tag, the
    // element call repeats once per index, and the end call closes it.
    writeBeginPublishArray(aOut);

    writePublishArrayElement(aOut,"#$i$","#$project$","#$start$","#$duration$");

    // writeEndPublishArray ends the head and opens the body and form fm, so nothing written after
    // this call lands in <head>.
    writeEndPublishArray(aOut,"#$urlhiddens$");

    // writeFormHidden and writeAttachHolder must follow writeEndPublishArray because their inputs
    // belong to the form fm opened there. Both may be repeated, once per hidden pair or per
    // attachment index.
    writeFormHidden(aOut,"#$name$","#$value$");

    writeAttachHolder(aOut,"#$i$");

    writeAfterFormHiddens(aOut);

    // The four headings are alternatives for the same table cell, which writeAfterFormHiddens
    // opens and writeAfterTitle closes.
    writeNewEntryTitle(aOut);

    writeUpdateTitle(aOut,"#$tractionid$");

    writeEmailTitle(aOut);

    writeReplyEmailTitle(aOut,"#$tractionid$");

    writeAfterTitle(aOut);

    // The draft select stays open after writeDraftChooser, so the fixed options below, and any
    // further options, land inside it until writeAfterDraftOptions prints </select>.
    writeDraftChooser(aOut,"#$choosedraftkey$","#$choosedraft$");

    aOut.println("");
    aOut.println("                      <option selected>Draft/Template</option>");
    aOut.println("                      <option>--Drafts--</option>");
    aOut.println("                      <option>blah title here</option>");
    aOut.println("                      <option>blah other title</option>");
    aOut.println("                      <option>--Templates--</option>");
    aOut.println("                      <option>marketing</option>");
    aOut.println("                      <option>bug report</option>");
    aOut.println("                      <option>Create New Template</option>");
    aOut.print("");

    writeAfterDraftOptions(aOut,"#$loaddraft$","#$helplink$");

    writeAfterDraftChooser(aOut);

    // The project cell opened by writeAfterDraftChooser can take the plain name, the select with
    // its options, or both. writeAfterProject closes the cell in every case.
    writeProjectName(aOut,"#$projname$");

    writeProjectSelect(aOut);

    writeProjectOption(aOut,"#$sel$","#$name$");

    // These fixed options are added while the objproj select from writeProjectSelect is still
    // open, and writeAfterProjectOptions closes it.
    aOut.println("");
    aOut.println("                      <option>Project list</option>");
    aOut.println("                      <option>Acme</option>");
    aOut.print("                      <option>Travelsphere</option>");

    writeAfterProjectOptions(aOut);

    writeAfterProject(aOut);

    writePublicationDates(aOut,"#$url$","#$numpubdates$");

    writeAfterPublicationDates(aOut);

    writeLabels(aOut,"#$text$");

    // The two attachment links are alternatives. writeNewAttachmentLink keeps the attachment data
    // in hidden fields for a dialog, while writeAttachmentLink opens a popup window sized by the
    // attach_window fields.
    writeNewAttachmentLink(aOut,"#$attachmentsdata$","#$nextattachment$","#$isedit$","#$num$");

    writeAttachmentLink(aOut,"#$url$","#$num$");

    writeRelationshipsLink(aOut,"#$numrel$");

    writeAfterAttRelLinks(aOut);

    // The email header fields and the article title row are alternatives for the same table. Both
    // write the mne_title input that getfocus focuses.
    writeEmailFields(aOut,"#$to_asterisk$","#$addrsize$","#$mailto$","#$cc_asterisk$","#$mailcc$","#$bcc_asterisk$","#$mailbcc$","#$from_asterisk$","#$mailfrom$","#$errormsg$","#$text$");

    writeTitle(aOut,"#$text$");

    writeAfterArticleTitle(aOut);

    // writeContent closes the table it sits in and opens the options table. writeTextOnly and
    // writeIncludeLinks add rows to that table, and writeAfterOptions closes it.
    writeContent(aOut,"#$content$");

    writeTextOnly(aOut,"#$ischecked$");

    writeIncludeLinks(aOut,"#$includelinks$");

    writeAfterOptions(aOut);

    // The three button rows are alternatives that share the cancel, save draft and submit buttons.
    // The update row adds a headers select and the email row adds a format select.
    writeNewActionButtons(aOut,"#$cancel$","#$submit$","#$trigger$");

    writeUpdateActionButtons(aOut,"#$val_def$","#$def$","#$val_full$","#$full$","#$val_brief$","#$brief$","#$val_none$","#$none$","#$cancel$","#$submit$","#$trigger$");

    writeEmailActionButtons(aOut,"#$cancel$","#$submit$","#$trigger$","#$val_text$","#$text$","#$val_html$","#$html$","#$val_both$","#$both$");

    writeAfterActionButtons(aOut);

    // Reload and end run last, so their script and the closing tags follow the form and the
    // attachment setup script.
    writeReloadAttach(aOut);

    writeEnd(aOut);
  }

  /**
   * Starts the document and head with the localized Compose_New_Article title and a UTF-8
   * content-type meta tag. The head stays open for the stylesheet block and the scripts that
   * follow.
   */
  public void writeOpenNewEntry(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("<html>");
    aOut.println("<head>");
    aOut.print("<title>");
    aOut.print(i18n.core("Compose_New_Article"));
    aOut.println("</title>");
    aOut.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    aOut.print("");
  }

  /**
   * Gives the same opening as writeOpenNewEntry, but the title is the localized edit text followed
   * directly by tractionid, with no space between them, unlike the heading in writeUpdateTitle.
   */
  public void writeOpenUpdate(PrintWriter aOut,String tractionid)
  {
    aOut.println();
    aOut.println("<html>");
    aOut.println("<head>");
    aOut.print("<title>");
    aOut.print(i18n.core("newentry_title_Edit_before_tractionid"));
    aOut.print(tractionid);
    aOut.println("</title>");
    aOut.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    aOut.print("");
  }

  public void writeOpenEmail(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("<html>");
    aOut.println("<head>");
    aOut.print("<title>");
    aOut.print(i18n.core("Compose_New_Email"));
    aOut.println("</title>");
    aOut.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    aOut.print("");
  }

  /**
   * The title joins the Email_Reply_to text and tractionid with one space. For tractionid 42, the
   * title is that text, a space, and then 42.
   */
  public void writeOpenReplyEmail(PrintWriter aOut,String tractionid)
  {
    aOut.println();
    aOut.println("<html>");
    aOut.println("<head>");
    aOut.print("<title>");
    aOut.print(i18n.core("Email_Reply_to"));
    aOut.print(" ");
    aOut.print(tractionid);
    aOut.println("</title>");
    aOut.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    aOut.print("");
  }

  /**
   * Prints block as given, followed by a line break. A null block prints the text null, as
   * PrintWriter.print does for a null String.
   */
  public void writeStylesheetBlock(PrintWriter aOut,String block)
  {
    aOut.print("");
    aOut.print(block);
    aOut.println();
    aOut.print("");
  }

  /**
   * Emits the page's own inline functions, then the external scripts. All the scripts are served
   * under /j/ followed by VERSION_, so their paths change with the server's bumped version string.
   */
  public void writeAfterStylesheets(PrintWriter aOut,String focusTitle,String isUpdate,String useragentjs)
  {
    aOut.println();
    aOut.println("<script language=\"JavaScript\">");
    aOut.println("<!--");
    aOut.println("function MM_openBrWindow(theURL,winName,features) { //v2.0");
    aOut.println("  window.open(theURL,winName,features);");
    aOut.println("}");
    // focusTitle is printed as a JavaScript expression, not as a string, so it should be true or
    // false. When it is true, getfocus on load leaves the cursor where it is instead of moving it
    // to the title field.
    aOut.print("var hasFocus = ");
    aOut.print(focusTitle);
    aOut.println(";");
    aOut.println("function gotfocus() {");
    aOut.println("  hasFocus = true;");
    aOut.println("}");
    aOut.println("function getfocus() {");
    aOut.println("  if (!hasFocus) {");
    aOut.println("    document.fm.mne_title.focus();");
    aOut.println("  }");
    aOut.println("}");
    // isUpdate is also a bare expression. When it evaluates true, the project is read from
    // objproj's value; otherwise objproj is handed to currentSel, which is not defined in this
    // inline script.
    aOut.println("function getCurrentProject() {");
    aOut.print("  return (");
    aOut.print(isUpdate);
    aOut.println(") ? document.fm.objproj.value : currentSel(document.fm.objproj);");
    aOut.println("}");
    // These toggles back the clickable labels written by writeTextOnly and writeIncludeLinks, so
    // clicking the label text flips the matching checkbox.
    aOut.println("function textonlychk() {");
    aOut.println("  document.fm.mne_textonly.checked = !document.fm.mne_textonly.checked;");
    aOut.println("}");
    aOut.println("function includelinkschk() {");
    aOut.println("  document.fm.mail_includelinks.checked = !document.fm.mail_includelinks.checked;");
    aOut.println("}");
    aOut.println("//-->");
    aOut.println("</script>");
    // Each include is a separate tag with a versioned src. Plain script tags run in the order
    // written, so later files can use what earlier ones define.
    aOut.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
    // useragentjs is appended right after VERSION_, like the fixed paths below that begin with a
    // slash, so it needs its own leading slash to form a separate path segment.
    aOut.print(VERSION_);
    aOut.print(useragentjs);
    aOut.println("\" type=\"text/javascript\"></SCRIPT>");
    aOut.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
    aOut.print(VERSION_);
    // The i18n script path is whatever text the i18n.core lookup for i18n_javascript_src returns,
    // placed after the version segment.
    aOut.print(i18n.core("i18n_javascript_src"));
    aOut.println("\" type=\"text/javascript\"></SCRIPT>");
    aOut.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
    aOut.print(VERSION_);
    aOut.println("/images/modern/js/waitforload2.js\" type=\"text/javascript\"></SCRIPT>");
    aOut.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
    aOut.print(VERSION_);
    aOut.println("/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT>");
    aOut.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
    aOut.print(VERSION_);
    aOut.println("/images/modern/js/dialogs.js\" type=\"text/javascript\"></SCRIPT>");
    aOut.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
    aOut.print(VERSION_);
    aOut.println("/images/modern/js/neshared.js\" type=\"text/javascript\"></SCRIPT>");
    aOut.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
    aOut.print(VERSION_);
    aOut.println("/images/modern/js/resize.js\" type=\"text/javascript\"></SCRIPT>");
    aOut.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
    aOut.print(VERSION_);
    aOut.println("/html/editentry.js\" type=\"text/javascript\"></SCRIPT>");
    aOut.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
    aOut.print(VERSION_);
    aOut.print("/images/modern/js/newentrysdk.js\" type=\"text/javascript\"></SCRIPT>");
  }

  /**
   * Opens an inline script without closing it. The output of writePublishArrayElement lands inside
   * it until writeEndPublishArray prints </script>.
   */
  public void writeBeginPublishArray(PrintWriter aOut)
  {
    aOut.println();
    aOut.print("<script language=\"JavaScript\">");
  }

  /**
   * Writes four statements for row i of publishArray_: a new Array, then project, start and
   * duration at the INDEX_PROJECT, INDEX_START and INDEX_DURATION slots, each as a single-quoted
   * string. For i 0 and project P, the first two lines are publishArray_[0] = new Array(); and
   * publishArray_[0][INDEX_PROJECT]  = 'P';. publishArray_ and the INDEX_ names are not declared
   * in this markup, so they must exist before this script runs.
   */
  public void writePublishArrayElement(PrintWriter aOut,String i,String project,String start,String duration)
  {
    aOut.println();
    aOut.print("   publishArray_[");
    aOut.print(i);
    aOut.println("] = new Array();");
    aOut.print("   publishArray_[");
    aOut.print(i);
    aOut.print("][INDEX_PROJECT]  = '");
    aOut.print(project);
    aOut.println("';");
    aOut.print("   publishArray_[");
    aOut.print(i);
    aOut.print("][INDEX_START]    = '");
    aOut.print(start);
    aOut.println("';");
    aOut.print("   publishArray_[");
    aOut.print(i);
    aOut.print("][INDEX_DURATION] = '");
    aOut.print(duration);
    aOut.print("';");
  }

  /**
   * Closes the script and the head, then opens the body and the form named fm. Every later
   * fragment and the inline functions refer to that form.
   */
  public void writeEndPublishArray(PrintWriter aOut,String urlhiddens)
  {
    aOut.println();
    aOut.println("</script>");
    aOut.println("<style type=\"text/css\">");
    aOut.println("<!--");
    aOut.println("body { background-color: #666666 }");
    // Makes the element with id mce_editor_0_parent a block that fills its container's width and
    // height.
    aOut.println("SPAN#mce_editor_0_parent { ");
    aOut.println("  height: 100%;");
    aOut.println("  width: 100%;");
    aOut.println("  display: block;");
    aOut.println("}");
    aOut.println("-->");
    aOut.println("</style>");
    aOut.println("</head>");
    // On load, the body calls getfocus from the inline script, then mne_setup_resize with
    // uaprefix_ inside single quotes, tid_setup_drop on mne_content, and waitforload_ready. The
    // last three are not defined in this markup.
    aOut.print("<body bgcolor=\"#FFFFFF\" text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" onLoad=\"getfocus();mne_setup_resize('");
    aOut.print(uaprefix_);
    aOut.println("');tid_setup_drop(document.fm.mne_content);waitforload_ready();\" marginwidth=\"0\" marginheight=\"0\">");
    // The form posts to formAction_. With the no-argument or Context-only constructor, that field
    // is null and the action attribute reads null.
    aOut.print("<form name=\"fm\" method=\"post\" action=\"");
    aOut.print(formAction_);
    aOut.print("\">");
    // urlhiddens is inserted verbatim right after the form tag, so any hidden inputs it holds are
    // submitted with fm.
    aOut.print(urlhiddens);
    aOut.println();
    aOut.println("<!-- system hacks -->");
    aOut.println("<input type=\"hidden\" name=\"fb_submit\" value=\"\">  <!-- specifies trigger value -->");
    // The field named form sends the fixed value newentrysdk with every submit of fm.
    aOut.print("<input type=\"hidden\" name=\"form\" value=\"newentrysdk\"> ");
  }

  /**
   * Writes one hidden input with no line break, so repeated calls run together on one line. The
   * name and value are printed as given inside double quotes.
   */
  public void writeFormHidden(PrintWriter aOut,String name,String value)
  {
    aOut.print("<input type=\"hidden\" name=\"");
    aOut.print(name);
    aOut.print("\" value=\"");
    aOut.print(value);
    aOut.print("\">");
  }

  /**
   * Writes six empty hidden inputs for attachment index i, each named h_attachments plus i plus a
   * suffix. For i 2 they are h_attachments2.fname, .mimetype, .localfname, .desc, .number and
   * .isref. These are the same six suffixes that the remove_attach fields use.
   */
  public void writeAttachHolder(PrintWriter aOut,String i)
  {
    aOut.println();
    aOut.print("<input type=\"hidden\" name=\"h_attachments");
    aOut.print(i);
    aOut.println(".fname\" value=\"\">");
    aOut.print("<input type=\"hidden\" name=\"h_attachments");
    aOut.print(i);
    aOut.println(".mimetype\" value=\"\">");
    aOut.print("<input type=\"hidden\" name=\"h_attachments");
    aOut.print(i);
    aOut.println(".localfname\" value=\"\">");
    aOut.print("<input type=\"hidden\" name=\"h_attachments");
    aOut.print(i);
    aOut.println(".desc\" value=\"\">");
    aOut.print("<input type=\"hidden\" name=\"h_attachments");
    aOut.print(i);
    aOut.println(".number\" value=\"\">");
    aOut.print("<input type=\"hidden\" name=\"h_attachments");
    aOut.print(i);
    aOut.print(".isref\" value=\"\">");
  }

  /**
   * Adds one empty remove_attach group with the same six suffixes as each attachment holder. It
   * then opens the header tables and leaves a row open for the heading fragment.
   */
  public void writeAfterFormHiddens(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("<input type=\"hidden\" name=\"remove_attach.fname\" value=\"\">");
    aOut.println("<input type=\"hidden\" name=\"remove_attach.mimetype\" value=\"\">");
    aOut.println("<input type=\"hidden\" name=\"remove_attach.localfname\" value=\"\">");
    aOut.println("<input type=\"hidden\" name=\"remove_attach.desc\" value=\"\">");
    aOut.println("<input type=\"hidden\" name=\"remove_attach.number\" value=\"\">");
    aOut.println("<input type=\"hidden\" name=\"remove_attach.isref\" value=\"\">");
    aOut.println("        <table border=\"0\" bgcolor=\"#666666\" width=\"100%\" cellpadding=\"0\" align=\"center\" cellspacing=\"0\">");
    aOut.println("          <tr> ");
    aOut.println("            <td> ");
    aOut.println("      <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" >");
    aOut.println("        <tr> ");
    aOut.println("          <td width=\"20%\"> ");
    aOut.println("            <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    aOut.println("              <tr> ");
    aOut.println("\t      ");
    aOut.print("\t        ");
  }

  /**
   * Writes the icon and heading cells for a new article. It is the only heading that uses
   * ic_newentry.gif; the other three use ic_edit.gif.
   */
  public void writeNewEntryTitle(PrintWriter aOut)
  {
    aOut.println();
    aOut.println();
    aOut.println("                <td><img src=\"/images/modern/icons/ic_newentry.gif\" width=\"18\" height=\"16\" align=\"middle\" hspace=\"2\"></td>");
    aOut.print("                <td nowrap class=\"size3\" valign=\"bottom\"><b class=\"sansblacknoline\">");
    aOut.print(i18n.core("Compose_New_Article"));
    aOut.println("</b></td>");
    aOut.println();
    aOut.print("\t\t");
  }

  /**
   * Heading for an edit, made of the localized edit text, one space, and then tractionid.
   */
  public void writeUpdateTitle(PrintWriter aOut,String tractionid)
  {
    aOut.println();
    aOut.println();
    aOut.println("                <td><img src=\"/images/modern/icons/ic_edit.gif\" width=\"18\" height=\"16\" align=\"middle\" hspace=\"2\"></td>");
    aOut.print("                <td nowrap class=\"size3\" valign=\"bottom\"><b class=\"sansblacknoline\">");
    aOut.print(i18n.core("newentry_title_Edit_before_tractionid"));
    aOut.print(" ");
    aOut.print(tractionid);
    aOut.println("</b></td>");
    aOut.println();
    aOut.print("\t\t");
  }

  /**
   * Uses the same heading key, Compose_New_Email, as writeOpenEmail.
   */
  public void writeEmailTitle(PrintWriter aOut)
  {
    aOut.println();
    aOut.println();
    aOut.println("                <td><img src=\"/images/modern/icons/ic_edit.gif\" width=\"18\" height=\"16\" align=\"middle\" hspace=\"2\"></td>");
    aOut.print("                <td nowrap class=\"size3\" valign=\"bottom\"><b class=\"sansblacknoline\">");
    aOut.print(i18n.core("Compose_New_Email"));
    aOut.println("</b></td>");
    aOut.println();
    aOut.print("\t\t");
  }

  public void writeReplyEmailTitle(PrintWriter aOut,String tractionid)
  {
    aOut.println();
    aOut.println();
    aOut.println("                <td><img src=\"/images/modern/icons/ic_edit.gif\" width=\"18\" height=\"16\" align=\"middle\" hspace=\"2\"></td>");
    aOut.print("                <td nowrap class=\"size3\" valign=\"bottom\"><b class=\"sansblacknoline\">");
    aOut.print(i18n.core("Email_Reply_to"));
    aOut.print(" ");
    aOut.print(tractionid);
    aOut.println("</b></td>");
    aOut.println();
    aOut.print("\t\t");
  }

  /**
   * Closes the heading row and its table, then opens the right-hand 80% cell, where
   * writeDraftChooser places the draft picker.
   */
  public void writeAfterTitle(PrintWriter aOut)
  {
    aOut.println();
    aOut.println();
    aOut.println("              </tr>");
    aOut.println("            </table>");
    aOut.println("          </td>");
    aOut.print("          <td width=\"80%\" align=\"right\" valign=\"bottom\" nowrap>");
  }

  /**
   * Opens the picker table and the mne_pick_draft select. Its first option carries choosedraftkey
   * as the value and choosedraft as the label, and the select is left open for more options.
   */
  public void writeDraftChooser(PrintWriter aOut,String choosedraftkey,String choosedraft)
  {
    aOut.println("<table border=\"0\" cellspacing=\"0\">");
    aOut.println("              <tr> ");
    aOut.println("                  <td><span class=\"size3\"><span class=\"sansblacknoline\">&nbsp;</span></span></td>");
    aOut.println("                  <td>");
    aOut.println("                    <select name=\"mne_pick_draft\" class=\"size3\" style=\"width: 280px\">");
    aOut.print("                      <option value=\"");
    aOut.print(choosedraftkey);
    aOut.print("\">");
    aOut.print(choosedraft);
    aOut.print("</option>");
  }

  /**
   * Closes the select and adds an arrow image button and a help icon. The help icon opens helplink
   * in a new window, and its alt and title both show the localized help text.
   */
  public void writeAfterDraftOptions(PrintWriter aOut,String loaddraft,String helplink)
  {
    aOut.println();
    aOut.println("                    </select>");
    aOut.println("                  </td>");
    aOut.println("                <td> ");
    // Clicking the arrow runs go with loaddraft in single quotes. As an image input, the arrow is
    // also a submit control of form fm.
    aOut.println("                  <input type=\"image\" border=\"0\" name=\"imageField322\"");
    aOut.println("                  src=\"/images/modern/arrow_go.gif\" width=\"17\"");
    aOut.println("                  height=\"17\"");
    aOut.print("\t\t  onClick=\"javascript:go('");
    aOut.print(loaddraft);
    aOut.print("');\"><span class=\"size3\"><span class=\"sansblacknoline\"><a target=\"_blank\" href=\"");
    aOut.print(helplink);
    aOut.print("\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"");
    aOut.print(i18n.core("help"));
    aOut.print("\" title=\"");
    aOut.print(i18n.core("help"));
    aOut.println("\" name=\"help\" border=\"0\"></a></span></span>");
    aOut.println("                </td>");
    aOut.println("              </tr>");
    aOut.print("            </table>");
  }

  /**
   * Closes the header and draws a separator: a 1-pixel dark row, a 1-pixel white row and a 3-pixel
   * gap. It then opens the project area, whose first cell spans two rows. The fragment ends inside
   * the project value cell, which the next fragments fill.
   */
  public void writeAfterDraftChooser(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("          </td>");
    aOut.println("        </tr>");
    aOut.println("      </table>");
    aOut.println("            </td>");
    aOut.println("          </tr>");
    aOut.println("        </table>");
    aOut.println("        <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
    aOut.println("          <tr> ");
    aOut.println("          <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    aOut.println("        </tr>");
    aOut.println("        <tr> ");
    aOut.println("          <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    aOut.println("        </tr>");
    aOut.println("          <tr> ");
    aOut.println("            <td height=\"3\"><spacer height=\"3\" width=\"1\" type=\"block\"></td>");
    aOut.println("          </tr>");
    aOut.println("      </table>");
    aOut.println("        <table border=\"0\" bgcolor=\"#666666\" width=\"100%\" cellpadding=\"0\" align=\"center\" cellspacing=\"0\">");
    aOut.println("          <tr> ");
    aOut.println("            <td> ");
    aOut.println("        <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" bgcolor=\"#CCCCCC\">");
    aOut.println("          <tr> ");
    aOut.println("            <td valign=\"top\" rowspan=\"2\"> ");
    aOut.println("              <table border=\"0\" cellspacing=\"0\">");
    aOut.println("                <tr> ");
    aOut.print("                  <td align=\"right\" class=\"sansblacknoline\" nowrap><span class=\"size2\">&nbsp;");
    aOut.print(i18n.core("newentry_Project_pulldown_label"));
    aOut.println("&nbsp;</span></td>");
    aOut.print("                  <td nowrap class=\"size3\">");
  }

  /**
   * Shows the project as plain text in the open cell, with no form field.
   */
  public void writeProjectName(PrintWriter aOut,String projname)
  {
    aOut.print("<span class=\"sansblacknoline\">");
    aOut.print(projname);
    aOut.print("</span>");
  }

  /**
   * Opens the objproj select and leaves it open for writeProjectOption and other options.
   * getCurrentProject reads this element when isUpdate is false.
   */
  public void writeProjectSelect(PrintWriter aOut)
  {
    aOut.println();
    aOut.print("                    <select name=\"objproj\" class=\"size3\">");
  }

  /**
   * sel is printed as bare attribute text inside the option tag, for example selected or an empty
   * string. The option has no value attribute, so its label text is what the form submits.
   */
  public void writeProjectOption(PrintWriter aOut,String sel,String name)
  {
    aOut.println();
    aOut.print("                      <option ");
    aOut.print(sel);
    aOut.print(">");
    aOut.print(name);
    aOut.print("</option>");
  }

  public void writeAfterProjectOptions(PrintWriter aOut)
  {
    aOut.println();
    aOut.print("                    </select>");
  }

  /**
   * Closes the project value cell, whichever of the name and the select filled it.
   */
  public void writeAfterProject(PrintWriter aOut)
  {
    aOut.println();
    aOut.print("                  </td>");
  }

  /**
   * Adds a cell whose link calls getPublishWindow with url and the publish window features as
   * quoted strings. The width and height are passed unquoted, so those two fields must hold
   * numeric text; with width 400 and height 300 the call ends with ,400,300). The label shows
   * numpubdates in parentheses.
   */
  public void writePublicationDates(PrintWriter aOut,String url,String numpubdates)
  {
    aOut.println();
    aOut.print("\t          <td nowrap align=\"left\" class=\"size2\" width=\"70%\"><span class=\"sansblacknoline\">&nbsp;&nbsp;<a onMouseDown=\"grabMousePos(event)\" href=\"javascript:getPublishWindow('");
    aOut.print(url);
    aOut.print("','");
    aOut.print(publish_window_features_);
    aOut.print("',");
    aOut.print(publish_window_width_);
    aOut.print(",");
    aOut.print(publish_window_height_);
    aOut.print(")\" class=\"sansblacknoline\">");
    aOut.print(i18n.core("newentry_Publication_Dates"));
    aOut.print(" (");
    aOut.print(numpubdates);
    aOut.print(")</a></span></td>");
  }

  /**
   * Closes the project row and opens the labels row. Its value cell spans two columns so that it
   * also covers the publication dates column.
   */
  public void writeAfterPublicationDates(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("                </tr>");
    aOut.println("                <tr> ");
    aOut.print("                  <td align=\"right\" class=\"sansblacknoline\" nowrap><span class=\"size2\">&nbsp;");
    aOut.print(i18n.core("newentry_Labels_pulldown_label"));
    aOut.println("&nbsp;</span></td>");
    aOut.print("                  <td colspan=\"2\" nowrap> ");
  }

  /**
   * The labelnames input takes its width from labelsize_ and its value from text, quoted with
   * single quotes unlike the other inputs. The icon opens the insert-label dialog. The fragment
   * ends by closing the left-hand table and its two-row cell.
   */
  public void writeLabels(PrintWriter aOut,String text)
  {
    aOut.println();
    aOut.print("                    <input type=\"text\" name=\"labelnames\" size=\"");
    aOut.print(labelsize_);
    aOut.print("\" class=\"size3\" value='");
    aOut.print(text);
    aOut.println("'>");
    aOut.println("\t\t    <a href=\"javascript:showInsertLabelDialog()\"><img onMouseDown=\"grabMousePos(event)\" border=\"0\" src=\"/images/modern/icons/ic_reclassify.gif\" width=\"18\" height=\"16\"></a>");
    aOut.println("                  </td>");
    aOut.println("                </tr>");
    aOut.println("              </table>  ");
    aOut.print("            </td>");
  }

  /**
   * Stores attachmentsdata and nextattachment in hidden inputs. Both links read those fields'
   * current values at click time and pass them to openAttachmentsDialog, so script changes to the
   * fields reach the dialog. isedit is printed as a bare JavaScript expression. The count span has
   * the id attachmentcount, which scripts can address.
   */
  public void writeNewAttachmentLink(PrintWriter aOut,String attachmentsdata,String nextattachment,String isedit,String num)
  {
    aOut.println();
    aOut.println("            <td valign=\"top\" bgcolor=\"#FFFFFF\" width=\"1\" rowspan=\"2\"></td>");
    aOut.println("            <td valign=\"bottom\"> ");
    aOut.println("              <table border=\"0\">");
    aOut.println("                <tr>");
    aOut.print("                  <input type=\"hidden\" name=\"edit_attachments\" value=\"");
    aOut.print(attachmentsdata);
    aOut.println("\">");
    aOut.print("                  <input type=\"hidden\" name=\"nextattachment\" value=\"");
    aOut.print(nextattachment);
    aOut.println("\">");
    aOut.print("                  <td align=\"right\"><a href=\"javascript:openAttachmentsDialog(document.fm.edit_attachments.value, document.fm.nextattachment.value, ");
    aOut.print(isedit);
    aOut.println(", false, '', '')\" class=\"sansblacknoline\"><img src=\"/images/modern/icons/ic_attach.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\"></a></td>");
    aOut.print("                  <td nowrap><span class=\"size2\"><a href=\"javascript:openAttachmentsDialog(document.fm.edit_attachments.value, document.fm.nextattachment.value, ");
    aOut.print(isedit);
    aOut.print(", false, '', '')\" class=\"sansblacknoline\">");
    aOut.print(i18n.core("Edit_Attachments"));
    aOut.print(" (<span id=\"attachmentcount\">");
    aOut.print(num);
    aOut.println("</span>)</a></span></td>");
    aOut.println("                </tr>");
    aOut.println("              </table>");
    aOut.println("            </td>");
    aOut.print("          </tr>");
  }

  /**
   * This is the alternative to writeNewAttachmentLink. Both the icon and the text link call
   * getAttachmentWindow with url, the attach window features, the width and the height, the last
   * two unquoted. Both attachment fragments end by closing the first row of this table.
   */
  public void writeAttachmentLink(PrintWriter aOut,String url,String num)
  {
    aOut.println();
    aOut.println("            <td valign=\"top\" bgcolor=\"#FFFFFF\" width=\"1\" rowspan=\"2\"></td>");
    aOut.println("            <td valign=\"bottom\"> ");
    aOut.println("              <table border=\"0\">");
    aOut.println("                <tr> ");
    aOut.print("                  <td align=\"right\"><a onMouseDown=\"grabMousePos(event)\" href=\"javascript:getAttachmentWindow('");
    aOut.print(url);
    aOut.print("','");
    aOut.print(attach_window_features_);
    aOut.print("',");
    aOut.print(attach_window_width_);
    aOut.print(",");
    aOut.print(attach_window_height_);
    aOut.println(")\" class=\"sansblacknoline\"><img src=\"/images/modern/icons/ic_attach.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\"></a></td>");
    aOut.print("                  <td nowrap><span class=\"size2\"><a name=\"editAttachAnchor\" class=\"sansblacknoline\" onMouseDown=\"grabMousePos(event)\" href=\"javascript:getAttachmentWindow('");
    aOut.print(url);
    aOut.print("','");
    aOut.print(attach_window_features_);
    aOut.print("',");
    aOut.print(attach_window_width_);
    aOut.print(",");
    aOut.print(attach_window_height_);
    aOut.print(")\">");
    aOut.print(i18n.core("Edit_Attachments"));
    aOut.print(" (");
    aOut.print(num);
    aOut.println(")</a></span></td>");
    aOut.println("                </tr>");
    aOut.println("              </table>");
    aOut.println("            </td>");
    aOut.print("          </tr>");
  }

  /**
   * Opens the second row, under the two-row cells, with an icon link and a text link to the
   * relationships dialog. The count goes in the span with id relationshipcount.
   */
  public void writeRelationshipsLink(PrintWriter aOut,String numrel)
  {
    aOut.println();
    aOut.println("          <tr> ");
    aOut.println("            <td valign=\"top\"> ");
    aOut.println("              <table border=\"0\">");
    aOut.println("                <tr> ");
    aOut.println("                  <td align=\"right\"><a class=\"sansblacknoline\" href=\"javascript:showEditRelationshipsDialog()\" onMouseDown=\"grabMousePos(event)\"><img src=\"/images/modern/icons/ic_newrelentry.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\"></a></td>");
    aOut.print("                  <td nowrap><span class=\"size2\"><a class=\"sansblacknoline\" href=\"javascript:showEditRelationshipsDialog()\" onMouseDown=\"grabMousePos(event)\">");
    aOut.print(i18n.core("Edit_Relationships"));
    aOut.print(" (<span id=\"relationshipcount\">");
    aOut.print(numrel);
    aOut.println("</span>)</a></span></td>");
    aOut.println("                </tr>");
    aOut.println("              </table>");
    aOut.println("            </td>");
    aOut.print("        </tr>");
  }

  /**
   * Closes the upper area and draws a separator ending in an 8-pixel gap. It then opens the
   * lowertable block and the field table that writeEmailFields or writeTitle fills.
   */
  public void writeAfterAttRelLinks(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("      </table>");
    aOut.println("            </td>");
    aOut.println("          </tr>");
    aOut.println("        </table>");
    aOut.println("        <table border=\"0\" bgcolor=\"#666666\" width=\"100%\" cellpadding=\"0\" align=\"center\" cellspacing=\"0\" id=\"lowertable\">");
    aOut.println("          <tr> ");
    aOut.println("            <td> ");
    aOut.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\">");
    aOut.println("          <tr> ");
    aOut.println("            <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    aOut.println("          </tr>");
    aOut.println("          <tr> ");
    aOut.println("            <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    aOut.println("          </tr>");
    aOut.println("          <tr> ");
    aOut.println("            <td height=\"8\"><spacer height=\"8\" width=\"1\" type=\"block\"></td>");
    aOut.println("          </tr>");
    aOut.println("        </table>");
    aOut.print("        <table width=\"100%\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" border=\"0\">");
  }

  /**
   * Writes To, Cc, Bcc and From rows, each with its asterisk argument in an errormsg span before
   * the label and an input sized by addrsize. An error row and a subject row follow. The subject
   * input is named mne_title and sized by titlesize_, the same field writeTitle writes, so
   * getfocus and the submitted form see the subject under that name.
   */
  public void writeEmailFields(PrintWriter aOut,String to_asterisk,String addrsize,String mailto,String cc_asterisk,String mailcc,String bcc_asterisk,String mailbcc,String from_asterisk,String mailfrom,String errormsg,String text)
  {
    aOut.println();
    aOut.println("          <tr> ");
    aOut.print("            <td align=\"right\" class=\"sansblacknoline\" nowrap width=\"2%\"><span class=\"size3\">&nbsp;<span class=\"errormsg\">");
    aOut.print(to_asterisk);
    aOut.print("</span>");
    aOut.print(i18n.core("mailheader_to"));
    aOut.println(":&nbsp;</span></td>");
    aOut.println("            <td width=\"98%\"> ");
    aOut.print("              <input type=\"text\" name=\"mail_to\" size=\"");
    aOut.print(addrsize);
    aOut.print("\" class=\"size4\" value=\"");
    aOut.print(mailto);
    aOut.println("\">");
    aOut.println("            </td>");
    aOut.println("          </tr>");
    aOut.println("          <tr> ");
    aOut.print("            <td align=\"right\" class=\"sansblacknoline\" nowrap width=\"2%\"><span class=\"size3\">&nbsp;<span class=\"errormsg\">");
    aOut.print(cc_asterisk);
    aOut.print("</span>");
    aOut.print(i18n.core("mailheader_cc"));
    aOut.println(":&nbsp;</span></td>");
    aOut.println("            <td width=\"98%\"> ");
    aOut.print("              <input type=\"text\" name=\"mail_cc\" size=\"");
    aOut.print(addrsize);
    aOut.print("\" class=\"size4\" value=\"");
    aOut.print(mailcc);
    aOut.println("\">");
    aOut.println("            </td>");
    aOut.println("          </tr>");
    aOut.println("          <tr> ");
    aOut.print("            <td align=\"right\" class=\"sansblacknoline\" nowrap width=\"2%\"><span class=\"size3\">&nbsp;<span class=\"errormsg\">");
    aOut.print(bcc_asterisk);
    aOut.print("</span>");
    aOut.print(i18n.core("mailheader_bcc"));
    aOut.println(":&nbsp;</span></td>");
    aOut.println("            <td width=\"98%\"> ");
    aOut.print("              <input type=\"text\" name=\"mail_bcc\" size=\"");
    aOut.print(addrsize);
    aOut.print("\" class=\"size4\" value=\"");
    aOut.print(mailbcc);
    aOut.println("\">");
    aOut.println("            </td>");
    aOut.println("          </tr>");
    aOut.println("          <tr> ");
    aOut.print("            <td align=\"right\" class=\"sansblacknoline\" nowrap width=\"2%\"><span class=\"size3\">&nbsp;<span class=\"errormsg\">");
    aOut.print(from_asterisk);
    aOut.print("</span>");
    aOut.print(i18n.core("mailheader_from"));
    aOut.println(":&nbsp;</span></td>");
    aOut.println("            <td width=\"98%\">");
    aOut.print("              <input type=\"text\" name=\"mail_from\" size=\"");
    aOut.print(addrsize);
    aOut.print("\" class=\"size4\" value=\"");
    aOut.print(mailfrom);
    aOut.println("\">");
    aOut.println("            </td>");
    aOut.println("          </tr>");
    aOut.println("          <tr> ");
    aOut.println("            <td align=\"right\" class=\"sansblacknoline\" nowrap width=\"2%\"><span class=\"size3\">&nbsp;</span></td>");
    // The error row has an empty label cell, so errormsg lines up with the inputs above it.
    aOut.print("            <td width=\"98%\" class=\"size3\"><span class=\"sansblacknoline\"><span class=\"errormsg\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    aOut.print(errormsg);
    aOut.println("</span></span></td>");
    aOut.println("          </tr>");
    aOut.println("          <tr> ");
    aOut.print("            <td align=\"right\" class=\"sansblacknoline\" nowrap width=\"2%\"><span class=\"size3\">&nbsp;");
    aOut.print(i18n.core("mailheader_subject"));
    aOut.println(":&nbsp;</span></td>");
    aOut.println("            <td width=\"98%\"> ");
    aOut.print("              <input type=\"text\" name=\"mne_title\" dropTractionId=\"true\" size=\"");
    aOut.print(titlesize_);
    aOut.print("\" class=\"size4\" value=\"");
    aOut.print(text);
    aOut.println("\">");
    aOut.println("            </td>");
    aOut.print("          </tr>");
  }

  /**
   * This is the article alternative to writeEmailFields: a single labeled mne_title row sized by
   * titlesize_.
   */
  public void writeTitle(PrintWriter aOut,String text)
  {
    aOut.println();
    aOut.println("          <tr> ");
    aOut.print("            <td align=\"right\" class=\"sansblacknoline\" nowrap width=\"2%\"><span class=\"size3\">&nbsp;");
    aOut.print(i18n.core("newentry_Title_textarea_label"));
    aOut.println("&nbsp;</span></td>");
    aOut.println("            <td width=\"98%\"> ");
    aOut.print("              <input type=\"text\" name=\"mne_title\" dropTractionId=\"true\" size=\"");
    aOut.print(titlesize_);
    aOut.print("\" class=\"size4\" value=\"");
    aOut.print(text);
    aOut.println("\">");
    aOut.println("            </td>");
    aOut.print("          </tr>");
  }

  /**
   * Closes the field table and opens mne_content_table with a full-height cell for the text area.
   */
  public void writeAfterArticleTitle(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("        </table>");
    aOut.println("        <table id=\"mne_content_table\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"3\">");
    aOut.print("          <tr><td height=\"100%\">");
  }

  /**
   * Prints content verbatim between the textarea tags, with the size set by textarea_rows_ and
   * textarea_cols_. mne_content is the element that tid_setup_drop receives on load. The hidden
   * mne_richtext field is always false here, and the fragment ends by opening the options table.
   */
  public void writeContent(PrintWriter aOut,String content)
  {
    aOut.print("<textarea id=\"mne_content\" name=\"mne_content\" dropTractionId=\"true\" rows=\"");
    aOut.print(textarea_rows_);
    aOut.print("\" class=\"size4\" cols=\"");
    aOut.print(textarea_cols_);
    aOut.print("\" wrap=\"virtual\">");
    aOut.print(content);
    aOut.println("</textarea></td>");
    aOut.println("          </tr>");
    aOut.println("        </table>");
    aOut.println("              <input type=\"hidden\" name=\"mne_richtext\" value=\"false\">");
    aOut.print("        <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"3\">");
  }

  /**
   * ischecked goes in as bare attribute text, such as checked. The bold label calls textonlychk.
   * The right-hand cell runs mneSimplifyContent, which is not defined in this markup.
   */
  public void writeTextOnly(PrintWriter aOut,String ischecked)
  {
    aOut.println();
    aOut.println("          <tr> ");
    aOut.println("            <td class=\"sansblacknoline\"> ");
    aOut.println("              <table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">");
    aOut.print("              <tr valign=\"center\"><td><input type=\"checkbox\" name=\"mne_textonly\" value=\"true\" ");
    aOut.print(ischecked);
    aOut.println(">");
    aOut.print("              </td><td class=\"sansblacknoline\"><a href=\"javascript:textonlychk()\"><span class=\"sansblacknoline\"><span class=\"size3\"><b>");
    aOut.print(i18n.core("Plain_Text"));
    aOut.print("</b></span></span></a><span class=\"size2\">");
    aOut.print(i18n.core("newentry_plain_text_description"));
    aOut.print("</span></td><td align=\"right\" class=\"size3\"><img style=\"vertical-align: super\" src=\"/images/TimelineArrowUp.gif\" width=\"7\" height=\"4\" border=\"0\">&nbsp;<a href=\"javascript:mneSimplifyContent();\">");
    aOut.print(i18n.core("Simplify_HTML"));
    aOut.println("</a>&nbsp;&nbsp;</td></tr></table>");
    aOut.println("            </td>");
    aOut.print("          </tr>");
  }

  /**
   * Uses the same layout as writeTextOnly, but for mail_includelinks, with includelinkschk on the
   * label.
   */
  public void writeIncludeLinks(PrintWriter aOut,String includelinks)
  {
    aOut.println();
    aOut.println("          <tr> ");
    aOut.println("            <td class=\"sansblacknoline\"> ");
    aOut.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    aOut.print("              <tr valign=\"center\"><td><input type=\"checkbox\" name=\"mail_includelinks\" value=\"true\" ");
    aOut.print(includelinks);
    aOut.println(">");
    aOut.print("              </td><td class=\"sansblacknoline\"><a href=\"javascript:includelinkschk()\"><span class=\"sansblacknoline\"><span class=\"size3\"><b>");
    aOut.print(i18n.core("Include_Links_into_Traction"));
    aOut.print("</b></span></span></a><span class=\"size2\">");
    aOut.print(i18n.core("Include_Links_into_Traction_description"));
    aOut.println("</span></td></tr></table>");
    aOut.println("            </td>");
    aOut.print("          </tr>");
  }

  /**
   * Closes the options table, adds a separator that ends in a 6-pixel gray band, and opens the
   * gray button table.
   */
  public void writeAfterOptions(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("        </table>");
    aOut.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\">");
    aOut.println("          <tr> ");
    aOut.println("            <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    aOut.println("          </tr>");
    aOut.println("          <tr> ");
    aOut.println("            <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    aOut.println("          </tr>");
    aOut.println("          <tr> ");
    aOut.println("            <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    aOut.println("          </tr>");
    aOut.println("        </table>");
    aOut.print("        <table width=\"100%\" border=\"0\" bgcolor=\"#999999\" cellspacing=\"0\" cellpadding=\"2\">");
  }

  /**
   * Cancel calls cancel(), the middle button always sends go('save draft'), and the submit button
   * sends trigger inside single quotes. The cancel and submit labels come from arguments, while
   * the Save_Draft label is localized here.
   */
  public void writeNewActionButtons(PrintWriter aOut,String cancel,String submit,String trigger)
  {
    aOut.println();
    aOut.println("          <tr> ");
    aOut.println("            <td align=\"center\" nowrap> ");
    aOut.print("              <input type=\"button\" name=\"Submit322\" value=\"");
    aOut.print(cancel);
    aOut.println("\" class=\"size3\" onclick=\"javascript:cancel()\">");
    aOut.println("              &nbsp; ");
    aOut.print("              <input type=\"button\" name=\"Submit422\" value=\"");
    aOut.print(i18n.core("Save_Draft"));
    aOut.println("\" class=\"size3\" onclick=\"javascript:go('save draft')\">");
    aOut.println("              &nbsp;");
    aOut.print("              <input type=\"button\" name=\"Submit622\" value=\"");
    aOut.print(submit);
    aOut.print("\" class=\"size3\" onclick=\"javascript:go('");
    aOut.print(trigger);
    aOut.println("')\">");
    aOut.println("            </td>");
    aOut.print("          </tr>");
  }

  /**
   * Puts a mne_hdrvol select in a left 30% cell before the same three buttons. Each option takes a
   * value argument and a bare attribute argument; passing selected as full, for example,
   * preselects the full option.
   */
  public void writeUpdateActionButtons(PrintWriter aOut,String val_def,String def,String val_full,String full,String val_brief,String brief,String val_none,String none,String cancel,String submit,String trigger)
  {
    aOut.println();
    aOut.println("          <tr> ");
    aOut.println("            <td align=\"center\" nowrap> ");
    aOut.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><tr valign=\"center\">");
    aOut.println("                <td width=\"30%\" align=\"left\" valign=\"top\" nowrap>");
    aOut.println("                <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr valign=\"center\">");
    aOut.print("              <td class=\"sansblacknoline\" align=\"right\"><span class=\"size3\"><b>");
    aOut.print(i18n.core("newentry_edit_Headers_pulldown_label"));
    aOut.println("</b></span></td>");
    aOut.println("              <td class=\"sansblacknoline\"><span class=\"size3\">&nbsp;<select class=\"size3\" name=\"mne_hdrvol\">");
    aOut.print("<option value=\"");
    aOut.print(val_def);
    aOut.print("\" ");
    aOut.print(def);
    aOut.print(">");
    aOut.print(i18n.core("newentry_edit_Headers_pulldown_default"));
    aOut.println("</option>");
    aOut.print("<option value=\"");
    aOut.print(val_full);
    aOut.print("\" ");
    aOut.print(full);
    aOut.print(">");
    aOut.print(i18n.core("newentry_edit_Headers_pulldown_full"));
    aOut.println("</option>");
    aOut.print("<option value=\"");
    aOut.print(val_brief);
    aOut.print("\" ");
    aOut.print(brief);
    aOut.print(">");
    aOut.print(i18n.core("newentry_edit_Headers_pulldown_brief"));
    aOut.println("</option>");
    aOut.print("<option value=\"");
    aOut.print(val_none);
    aOut.print("\" ");
    aOut.print(none);
    aOut.print(">");
    aOut.print(i18n.core("newentry_edit_Headers_pulldown_none"));
    aOut.println("</option>");
    aOut.println("</select>&nbsp;&nbsp;</span>");
    aOut.println("                </tr></table>");
    aOut.println("                </td>");
    aOut.println("                <td width=\"40%\" nowrap>");
    aOut.print("              <input type=\"button\" name=\"Submit322\" value=\"");
    aOut.print(cancel);
    aOut.println("\" class=\"size3\" onclick=\"javascript:cancel()\">");
    aOut.println("              &nbsp; ");
    aOut.print("              <input type=\"button\" name=\"Submit422\" value=\"");
    aOut.print(i18n.core("Save_Draft"));
    aOut.println("\" class=\"size3\" onclick=\"javascript:go('save draft')\">");
    aOut.println("              &nbsp;");
    aOut.print("              <input type=\"button\" name=\"Submit622\" value=\"");
    aOut.print(submit);
    aOut.print("\" class=\"size3\" onclick=\"javascript:go('");
    aOut.print(trigger);
    aOut.println("')\">");
    aOut.println("                </td>");
    aOut.println("                <td width=\"30%\">&nbsp;</td>");
    aOut.println("            </td>");
    aOut.print("          </tr>");
  }

  /**
   * Mirrors the update layout with the select on the right: mail_format, with text, HTML and both
   * options. Save and submit call setEditFormat before go, so that step runs ahead of each submit;
   * cancel only calls cancel().
   */
  public void writeEmailActionButtons(PrintWriter aOut,String cancel,String submit,String trigger,String val_text,String text,String val_html,String html,String val_both,String both)
  {
    aOut.println();
    aOut.println("          <tr> ");
    aOut.println("            <td align=\"center\" nowrap> ");
    aOut.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><tr valign=\"center\">");
    aOut.println("                <td width=\"30%\">&nbsp;</td>");
    aOut.println("                <td width=\"40%\" nowrap>");
    aOut.print("              <input type=\"button\" name=\"Submit322\" value=\"");
    aOut.print(cancel);
    aOut.println("\" class=\"size3\" onclick=\"cancel()\">");
    aOut.println("              &nbsp; ");
    aOut.print("              <input type=\"button\" name=\"Submit422\" value=\"");
    aOut.print(i18n.core("Save_Draft"));
    aOut.println("\" class=\"size3\" onclick=\"setEditFormat(); go('save draft');\">");
    aOut.println("              &nbsp;");
    aOut.print("              <input type=\"button\" name=\"Submit622\" value=\"");
    aOut.print(submit);
    aOut.print("\" class=\"size3\" onclick=\"setEditFormat(); go('");
    aOut.print(trigger);
    aOut.println("');\">");
    aOut.println("                </td>");
    aOut.println("                <td width=\"30%\" align=\"right\" valign=\"top\" nowrap>");
    aOut.println("                <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr valign=\"center\">");
    aOut.print("              <td class=\"sansblacknoline\" align=\"right\"><span class=\"size3\"><b>");
    aOut.print(i18n.core("Send_as"));
    aOut.println("</b></span></td>");
    aOut.println("              <td class=\"sansblacknoline\"><span class=\"size3\">&nbsp;<select class=\"size3\" name=\"mail_format\">");
    aOut.print("<option value=\"");
    aOut.print(val_text);
    aOut.print("\" ");
    aOut.print(text);
    aOut.print(">");
    aOut.print(i18n.core("newentry_email_type_pulldown_Text_only"));
    aOut.println("</option>");
    aOut.print("<option value=\"");
    aOut.print(val_html);
    aOut.print("\" ");
    aOut.print(html);
    aOut.print(">");
    aOut.print(i18n.core("newentry_email_type_pulldown_Html_only"));
    aOut.println("</option>");
    aOut.print("<option value=\"");
    aOut.print(val_both);
    aOut.print("\" ");
    aOut.print(both);
    aOut.print(">");
    aOut.print(i18n.core("newentry_email_type_pulldown_both"));
    aOut.println("</option>");
    aOut.println("</select>&nbsp;&nbsp;</span>");
    aOut.println("                </tr></table>");
    aOut.println("                </td>");
    aOut.println("            </td>");
    aOut.print("          </tr>");
  }

  /**
   * Closes all the tables and form fm, then adds a separate form named dummy. It calls
   * initAttachArray in a script placed after </form>, so the form's fields are already parsed when
   * that script runs.
   */
  public void writeAfterActionButtons(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("          <tr> ");
    aOut.println("            <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    aOut.println("          </tr>");
    aOut.println("        </table>");
    aOut.println("            </td>");
    aOut.println("          </tr>");
    aOut.println("        </table>");
    aOut.println("</form>");
    // The dummy form is separate from fm, so its type field is not sent when fm is submitted.
    aOut.println("<form name=\"dummy\">");
    aOut.println("<input type=\"hidden\" name=\"type\">");
    aOut.println("</form>");
    aOut.println();
    aOut.println("<script TYPE=\"text/javascript\" language=\"JavaScript1.2\">");
    aOut.println("initAttachArray();");
    aOut.println("</script>");
    aOut.print("");
  }

  /**
   * Emits a script that calls reloadAttachmentWindow. In display it follows the form and the
   * initAttachArray script.
   */
  public void writeReloadAttach(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("<script TYPE=\"text/javascript\" language=\"JavaScript1.2\">");
    aOut.println("reloadAttachmentWindow();");
    aOut.print("</script>");
  }

  /**
   * Closes body and html. Blank lines and spaces follow the closing tag.
   */
  public void writeEnd(PrintWriter aOut)
  {
    aOut.println();
    aOut.println("</body>");
    aOut.println("</html>");
    aOut.println();
    aOut.println();
    aOut.print("          ");
  }

  /**
   * Read from ServerAdmin whenever an instance is built, in every constructor, because a field
   * initializer runs before any constructor body. It forms the version segment of each /j/ script
   * URL.
   */
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  /**
   * Set only by the two constructors that take a Context; the other two leave it null.
   */
  private Context context_ = null;
  /**
   * These settings stay null unless a twelve- or thirteen-argument constructor sets them. While
   * they are null, the fragments that print them write the text null.
   */
  private String attach_window_features_ = null;
  private String attach_window_height_ = null;
  private String attach_window_width_ = null;
  private String formAction_ = null;
  private String labelsize_ = null;
  private String publish_window_features_ = null;
  private String publish_window_height_ = null;
  private String publish_window_width_ = null;
  private String textarea_cols_ = null;
  private String textarea_rows_ = null;
  private String titlesize_ = null;
  private String uaprefix_ = null;

  /**
   * Sets all twelve layout settings and leaves context_ null.
   */
  public modernNewEntry(String attach_window_features,String attach_window_height,String attach_window_width,String formAction,String labelsize,String publish_window_features,String publish_window_height,String publish_window_width,String textarea_cols,String textarea_rows,String titlesize,String uaprefix)
  {
    attach_window_features_ = attach_window_features;
    attach_window_height_ = attach_window_height;
    attach_window_width_ = attach_window_width;
    formAction_ = formAction;
    labelsize_ = labelsize;
    publish_window_features_ = publish_window_features;
    publish_window_height_ = publish_window_height;
    publish_window_width_ = publish_window_width;
    textarea_cols_ = textarea_cols;
    textarea_rows_ = textarea_rows;
    titlesize_ = titlesize;
    uaprefix_ = uaprefix;
  }

  /**
   * Leaves every setting null, so any fragment that prints a setting writes null in its place.
   */
  public modernNewEntry()
  {
  }

  /**
   * Does the same as the twelve-argument constructor and also stores the context.
   */
  public modernNewEntry(Context context,String attach_window_features,String attach_window_height,String attach_window_width,String formAction,String labelsize,String publish_window_features,String publish_window_height,String publish_window_width,String textarea_cols,String textarea_rows,String titlesize,String uaprefix)
  {
    context_ = context;
    attach_window_features_ = attach_window_features;
    attach_window_height_ = attach_window_height;
    attach_window_width_ = attach_window_width;
    formAction_ = formAction;
    labelsize_ = labelsize;
    publish_window_features_ = publish_window_features;
    publish_window_height_ = publish_window_height;
    publish_window_width_ = publish_window_width;
    textarea_cols_ = textarea_cols;
    textarea_rows_ = textarea_rows;
    titlesize_ = titlesize;
    uaprefix_ = uaprefix;
  }

  /**
   * Sets only the context; the layout settings stay null.
   */
  public modernNewEntry(Context context)
  {
    context_ = context;
  }

}
