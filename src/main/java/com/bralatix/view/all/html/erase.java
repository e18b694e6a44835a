/*
 * Builds the HTML form for erasing articles and writes it to a PrintWriter piece by piece. Each
 * write method prints a fragment that leaves tags open for a later one to close, so calls must
 * follow display's order: head and scripts, then the article table with its rows, then the project
 * select and description box, and last the footer that closes form, body and html. Row fields are
 * named row<index>_id, row<index>_erase and row<index>_edits, and the form posts them as multipart
 * data to the action given at construction. Labels come from i18n.core, and script and image paths
 * include VERSION_.
 */
package com.bralatix.view.all.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class erase
{
   /**
    * display calls each row and option method once with fixed literal strings such as
    * "#$tractionid$", printed verbatim, and adds three literal option tags. To list several
    * articles, writeEraseRow or writeNoPermissionToEraseRow can be called once per article between
    * writeStartMainTable and writeAfterRows, and writeProjectOption once per project between the
    * two select-row methods.
    */
   public void display( PrintWriter out )
   {
      writeOpen(out);
      writeStylesheetBlock(out, "#$stylesheets$");
      out.println("");
      out.println("<link rel=\"stylesheet\" href=\"/html\" type=\"text/css\">");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/basicstyles.css\" type=\"text/css\">");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\">");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/browserstyles.css\" type=\"text/css\">");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
      out.print("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\">");
      writeAfterStylesheets(out, "#$useragentjs$", "#$secureHidden$" );
      writeStartMainTable(out);
      writeEraseRow(out,"#$tractionid$","#$index$","#$erasechk$","#$titleid$","#$title$","#$editschk$");
      writeNoPermissionToEraseRow(out,"#$tractionid$","#$index$","#$titleid$","#$title$");
      writeAfterRows(out);
      writeStartEraseRecordTable(out);
      writeStartProjectSelectRow(out);
      writeProjectOption(out,"#$sel$","#$name$");
      out.println( "" );
      out.println( "                      <option>Project list</option>" );
      out.println( "                      <option>Acme</option>" );
      out.print( "                      <option>Travelsphere</option>" );
      writeEndProjectSelectRow(out);
      writeEraseDescriptionRow(out,"#$desc$");
      writeEndEraseRecordTable(out);
      writeEndMainTable(out);
      writeFooter(out,"#$footer_style$","#$count$");
   }
   
   /**
    * Opens html and head and takes the title from the Erase_Articles key. The head stays open
    * until writeAfterStylesheets closes it, so stylesheet links printed in between land inside it.
    */
   public void writeOpen( PrintWriter o )
   {
      o.println( "<html>" );
      o.println( "<head>" );
      o.println( "<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" );
      o.print( "<title>" );
      o.print( i18n.core("Erase_Articles") );
      o.print( "</title>" );
   }
   
   /**
    * Adds no line break after the string, so display's println("") supplies one before the link
    * tags.
    */
   public void writeStylesheetBlock( PrintWriter o, String stylesheets)
   {
      o.print( "" );
      o.print( stylesheets );
      o.print( "" );
   }
    
   /**
    * Each script URL is "/j/" + VERSION_ + a path, joined with no separator. The literal paths
    * start with "/", so with a VERSION_ of "abc" the shared script is
    * "/j/abc/images/modern/js/shared.js"; the i18n_javascript_src text and useragentjs are
    * appended the same way.
    */
   public void writeAfterStylesheets( PrintWriter o, String useragentjs, String secureHidden )   
   {
      o.println();
      o.print( "<SCRIPT language=\"JavaScript1.2\" src=\"/j/" );
      o.print( VERSION_ );
      o.print( i18n.core("i18n_javascript_src") );
      o.println( "\" type=\"text/javascript\"></SCRIPT>" );
      o.print( "<SCRIPT language=\"JavaScript1.2\" src=\"/j/" );
      o.print( VERSION_ );
      o.print( useragentjs );
      o.println( "\" type=\"text/javascript\"></SCRIPT>" );
      o.print( "<SCRIPT language=\"JavaScript1.2\" src=\"/j/" );
      o.print( VERSION_ );
      o.println( "/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT>" );
      o.print( "<SCRIPT language=\"JavaScript1.2\" src=\"/j/" );
      o.print( VERSION_ );
      o.println( "/images/modern/js/resize.js\" type=\"text/javascript\"></SCRIPT>" );
      o.print( "<SCRIPT language=\"JavaScript1.2\" src=\"/j/" );
      o.print( VERSION_ );
      o.println( "/images/modern/js/erase.js\" type=\"text/javascript\"></SCRIPT>" );
      // The nopermissiontoerase class greys the rows from writeNoPermissionToEraseRow and the note
      // in writeAfterRows, and the #loading rule hides the image writeFooter gives that id.
      o.println( "<style type=\"text/css\">" );
      o.println( "<!--" );
      o.println( ".nopermissiontoerase {" );
      o.println( "  font-style: italic; color: #999999;" );
      o.println( "}" );
      o.println( "#loading {" );
      o.println( "  display: none;" );
      o.println( "}" );
      o.println( "-->" );
      o.println( "</style>" );
      o.println( "</head>" );
      // onLoad passes document.fm.newrow_id to tid_setup_drop, so it depends on the form named fm
      // opened just below and on the newrow_id field written by writeAfterRows; renaming either
      // breaks that call.
      o.println( "<body onLoad=\"erase_setup_resize(); tid_setup_drop( document.fm.newrow_id );\" style=\"background-color: #ccc; margin: 0px;\">" );
      // formAction_ becomes the form's action; a constructor that does not set it leaves it null,
      // and PrintWriter then prints the text "null".
      o.print( "<form name=\"fm\" method=\"post\" action=\"" );
      o.print( formAction_ );
      o.println( "\" enctype=\"multipart/form-data\">" );
      // type=erase is sent with every post of this form, and secureHidden is written raw right
      // after it, so any fields it holds post along with the rest.
      o.print( "<input type=\"hidden\" name=\"type\" value=\"erase\">" );
      o.print( secureHidden );
      o.println();
      o.println("<input type=\"hidden\" name=\"fb_submit\" value=\"\">  <!-- specifies trigger value -->");
      o.println( "  <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" >" );
      o.println( "    <tr> " );
      o.println( "      <td> " );
      o.println( "        <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">" );
      o.println( "          <tr> " );
      o.println( "            <td width=\"10\"><span class=\"content\"><img src=\"/images/modern/icons/ic_delete.png\" width=\"18\" height=\"16\" align=\"top\" hspace=\"2\" vspace=\"3\"></span></td>" );
      o.print( "            <td nowrap class=\"size3\"><b class=\"sansblacknoline\">" );
      o.print( i18n.core("Erase_Articles") );
      o.println( "</b></td>" );
      o.print( "            <td nowrap class=\"size3\" align=\"right\"><span class=\"sansblacknoline\"><a target=\"_blank\" href=\"" );
      o.print( i18n.msg("@helplinks", "help_view_erase") );
      o.print( "\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"" );
      o.print( i18n.core("help") );
      o.print( "\" title=\"" );
      o.print( i18n.core("help") );
      o.println( "\" name=\"help\" border=\"0\"></a></span></td>" );
      o.println( "          </tr>" );
      o.println( "        </table>" );
      o.println( "      </td>" );
      o.println( "    </tr>" );
      o.println( "  </table>" );
      o.println( "  <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">" );
      o.println( "    <tr> " );
      o.println( "      <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
      o.println( "    </tr>" );
      o.println( "    <tr> " );
      o.println( "      <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
      o.println( "    </tr>" );
      o.print( "  </table>" );
   }
   
   /**
    * Opens three nested tables: the grey page table, a centred 85% table and the bordered article
    * table. It then writes the header row, whose two global checkboxes start checked. All three
    * tables stay open for the row methods and writeAfterRows.
    */
   public void writeStartMainTable( PrintWriter o )
   {
      o.println();
      o.println( "  <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#cccccc\">" );
      o.println( "    <tr>" );
      o.println( "      <td> " );
      o.println( "        <p>&nbsp;</p>" );
      o.println( "        <table width=\"85%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\" class=\"sansblacknoline\">" );
      o.println( "          <tr> " );
      o.println( "            <td height=\"2\" colspan=\"2\"> " );
      o.println( "              <table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\" align=\"center\" bordercolor=\"#CCCCCC\" bgcolor=\"#FFFFFF\" class=\"size3\">" );
      o.println( "                <tr bgcolor=\"#999999\" valign=\"bottom\" bordercolor=\"#666666\"> " );
      o.print( "                  <td width=\"19%\">&nbsp;" );
      o.print( i18n.core("Article_ID") );
      o.println( "</td>" );
      o.println( "                  <td width=\"12%\"> " );
      o.println( "                    <input type=\"checkbox\" name=\"globalerasecheckbox\" value=\"true\" checked>" );
      o.print( "                    " );
      o.print( i18n.core("Erase") );
      o.println( "&nbsp; </td>" );
      o.print( "                  <td width=\"50%\">&nbsp;" );
      o.print( i18n.core("Title") );
      o.println( "</td>" );
      o.println( "                  <td width=\"19%\"> " );
      o.print( "                    <input type=\"checkbox\" name=\"globaleditscheckbox\" value=\"checkbox\" checked>" );
      o.print( i18n.core("Erase_edit_history") );
      o.println( "&nbsp; </td>" );
      o.print( "                </tr>" );
   }
   
   /**
    * Field names join "row", the index and a suffix, so index "3" gives row3_id, row3_erase and
    * row3_edits; each row needs its own index or its fields share names. The ID is both shown and
    * posted in the hidden _id field. erasechk and editschk are printed inside the checkbox tags
    * after value="true", so "checked" pre-ticks a box and an empty string leaves it clear. titleid
    * becomes the title link's href, which opens in a new window.
    */
   public void writeEraseRow(PrintWriter o, String tractionid, String index, String erasechk, String titleid, String title, String editschk)
   {
      o.println( );
      o.println( "                <tr bordercolor=\"#666666\" valign=\"top\"> " );
      o.print( "                  <td width=\"19%\" class=\"sansitalicnoline\">" );
      o.print( tractionid );
      o.println( "</td>" );
      o.println( "                  <td width=\"12%\"> " );
      o.print( "                    <input type=\"hidden\" name=\"row" );
      o.print( index );
      o.print( "_id\" value=\"" );
      o.print( tractionid );
      o.println( "\">" );
      o.print( "                    <input type=\"checkbox\" name=\"row" );
      o.print( index );
      o.print( "_erase\" value=\"true\" " );
      o.print( erasechk );
      o.println( ">" );
      o.println( "                  </td>" );
      o.print( "                  <td width=\"50%\"><a href=\"" );
      o.print( titleid );
      o.print( "\" class=\"sansblacknoline\" target=\"_blank\">" );
      o.print( title );
      o.println( "</a></td>" );
      o.println( "                  <td width=\"19%\"> " );
      o.print( "                    <input type=\"checkbox\" name=\"row" );
      o.print( index );
      o.print( "_edits\" value=\"true\" " );
      o.print( editschk );
      o.println( ">" );
      o.println( "                  </td>" );
      o.print( "                </tr>" );

   }
   
   /**
    * Posts the same three field names as writeEraseRow, but _erase and _edits are hidden inputs
    * with value "hidden" instead of checkboxes with "true", so this row cannot be ticked. The
    * asterisk in the erase column and the nopermissiontoerase class tie the row to the note that
    * writeAfterRows prints.
    */
   public void writeNoPermissionToEraseRow(PrintWriter o, String tractionid, String index, String titleid, String title)
   {
      o.println( );
      o.println( "                <tr bordercolor=\"#666666\" valign=\"top\" class=\"nopermissiontoerase\"> " );
      o.print( "                  <td width=\"19%\" class=\"sansitalicnoline\">" );
      o.print( tractionid );
      o.print( "<input type=\"hidden\" name=\"row" );
      o.print( index );
      o.print( "_id\" value=\"" );
      o.print( tractionid );
      o.print( "\">" );
      o.print( "<input type=\"hidden\" name=\"row" );
      o.print( index );
      o.print( "_erase\" value=\"hidden\">" );
      o.print( "<input type=\"hidden\" name=\"row" );
      o.print( index );
      o.println( "_edits\" value=\"hidden\"></td>" );
      o.println( "                  <td width=\"12%\"> &nbsp;*</td>" );
      o.print( "                  <td width=\"50%\"><a href=\"" );
      o.print( titleid );
      o.print( "\" class=\"sansgreynoline\" target=\"_blank\">" );
      o.print( title );
      o.println( "</a></td>" );
      o.println( "                  <td width=\"19%\">&nbsp; </td>" );
      o.print( "                </tr>" );

   }
   
   /**
    * Adds a dark 2-pixel separator row and then an entry row whose fields use the fixed newrow
    * prefix instead of an index. It then closes the article table and its cell, adds a row to the
    * 85% table with the permission note and the Add button, and closes that table. The trailing
    * 15px table only adds space before the erase-record table.
    */
   public void writeAfterRows( PrintWriter o )
   {
      o.println();
      o.println( "                <tr bordercolor=\"#666666\" valign=\"top\" class=\"size3\" bgcolor=\"#666666\"> " );
      o.println( "                  <td width=\"19%\" class=\"sansitalicnoline\" height=\"2\"></td>" );
      o.println( "                  <td width=\"12%\" height=\"2\"></td>" );
      o.println( "                  <td width=\"50%\" height=\"2\"></td>" );
      o.println( "                  <td width=\"19%\" height=\"2\"></td>" );
      o.println( "                </tr>" );
      o.println( "                <tr bordercolor=\"#666666\" valign=\"top\" class=\"size3\"> " );
      o.println( "                  <td width=\"19%\" class=\"sansitalicnoline\"> " );
      o.print( "                    <input type=\"text\" name=\"newrow_id\"><br>" );
      o.print( i18n.core("Type_or_drop_an_Article_ID") );
      o.println( );
      o.println( "                  </td>" );
      o.println( "                  <td width=\"12%\"> " );
      o.println( "                    <input type=\"checkbox\" name=\"newrow_erase\" value=\"true\" checked>" );
      o.println( "                  </td>" );
      o.println( "                  <td width=\"50%\">&nbsp;</td>" );
      o.println( "                  <td width=\"19%\"> " );
      o.println( "                    <input type=\"checkbox\" name=\"newrow_edits\" value=\"true\" checked>" );
      o.println( "                  </td>" );
      o.println( "                </tr>" );
      o.println( "              </table>" );
      o.println( "            </td>" );
      o.println( "          </tr>" );
      o.println( "          <tr class=\"size3\"> " );
      o.print( "            <td valign=\"top\" align=\"left\" width=\"84%\" class=\"nopermissiontoerase\">" );
      o.print( i18n.core("you_do_not_have_permission_to_erase_this_article") );
      o.println( "</td>" );
      o.println( "            <td valign=\"top\" align=\"right\" width=\"16%\"> " );
      // The onclick returns false after onAddClick, so the browser takes no default action for the
      // click.
      o.print( "              <input type=\"button\" name=\"Add\" value=\"" );
      o.print( i18n.core("erase_button_Add_Entry") );
      o.println( "\" class=\"size2\" onclick=\"onAddClick(); return false;\">" );
      o.println( "            </td>" );
      o.println( "          </tr>" );
      o.println( "        </table>" );
      o.print("\t<table><tr height=\"15px\"><td></td></tr></table>");
   }
   
   /**
    * Opens a centred table, a two-column cell and the bordered inner table that the project row
    * and description row go into; writeEndEraseRecordTable closes all three.
    */
   public void writeStartEraseRecordTable( PrintWriter o )
   {
      o.println( "<!--StartEraseRecordTable-->" );
      o.println("\t<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\" class=\"sansblacknoline\">");
      o.println( "          <tr> " );
      o.println( "            <td colspan=\"2\"> " );
      o.print( "              <table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\" align=\"center\" bordercolor=\"#CCCCCC\" bgcolor=\"#FFFFFF\" class=\"size3\">" );
   }
   
   /**
    * Leaves the eraserec_proj select open so writeProjectOption calls can add options;
    * writeEndProjectSelectRow closes it.
    */
   public void writeStartProjectSelectRow( PrintWriter o )
   {
      o.println("<!--StartProjectSelectRow-->");
      o.println( "                <tr bgcolor=\"#999999\" valign=\"bottom\" bordercolor=\"#666666\"> " );
      o.print( "                  <td>" );
      o.print( i18n.core("Post_this_erasure_description_to_the_project") );
      o.println();
      o.print( "                    <select name=\"eraserec_proj\" class=\"size3\">" );
   }
                    
   /**
    * sel is printed inside the option tag, so "selected" makes that project the default. With no
    * value attribute, name is both the visible text and the value submitted.
    */
   public void writeProjectOption( PrintWriter o, String sel, String name)
   {
      o.println();
      o.print( "                      <option " );
      o.print( sel );
      o.print( ">" );
      o.print( name );
      o.print( "</option>" );
   }
                    
   /**
    * Closes the select, places the erase_required label after it, and ends the row.
    */
   public void writeEndProjectSelectRow( PrintWriter o )
   {
      o.println();
      o.print( "                    </select> " );
      o.print( i18n.core("erase_required") );
      o.println();
      o.println( "                  </td>" );
      o.print( "                </tr>" );
   }
   
   /**
    * desc is printed as given as the initial text of the desc textarea.
    */
   public void writeEraseDescriptionRow( PrintWriter o, String desc)
   {
      o.println();
      o.println( "                <tr bgcolor=\"#999999\" valign=\"bottom\" bordercolor=\"#666666\">" );
      o.println( "                  <td bgcolor=\"#FFFFFF\" height=\"2\"> " );
      o.print( "                    <textarea name=\"desc\" cols=\"60\" rows=\"5\">" );
      o.print( desc );
      o.println( "</textarea>" );
      o.println( "                  </td>" );
      o.print( "                </tr>" );
   }
   
   /**
    * Closes the inner table, its cell and row, and the outer table, matching
    * writeStartEraseRecordTable.
    */
   public void writeEndEraseRecordTable( PrintWriter o )
   {
      o.println( );
      o.println( "              </table>" );
      o.println( "            </td>" );
      o.println( "          </tr>" );
      o.print( "        </table>" );
   }
   
   /**
    * Closes only the cell, row and page table from writeStartMainTable, since writeAfterRows
    * already closed the other two.
    */
   public void writeEndMainTable( PrintWriter o )
   {
      o.println();
      o.println();
      o.println( "	<p>&nbsp;</p>" );
      o.println( "        </td>" );
      o.println( "    </tr>" );
      o.print( "  </table>" );
   }

   /**
    * Closes form, body and html, so it must be the last call. footer_style goes before "; width:
    * 100%" in the style attribute, so "position: absolute" becomes "position: absolute; width:
    * 100%".
    */
   public void writeFooter( PrintWriter o, String footer_style, String count)
   {
      o.println();
      o.print( "<div id=\"footer\" style=\"" );
      o.print( footer_style );
      o.println( "; width: 100%\">" );
      o.println( "<div id=\"buttons\" style=\"background-color: #999; border-top: 1px solid #fff; text-align: center; padding: 3px 0 5px 0; width: 100%\">" );
      o.print( "        <input type=\"button\" name=\"Cancel\" value=\"" );
      o.print( i18n.core("erase_button_Cancel") );
      o.println( "\" class=\"size3\" width=\"80px\" style=\"width: 80px; text-align: center;\" onclick=\"onCancelClick(); return false;\">" );
      o.println( "        &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; " );
      o.print( "        <input type=\"button\" name=\"Erase\" value=\"" );
      o.print( i18n.core("erase_button_Erase_Articles") );
      // The loading image uses the "/i/" prefix with VERSION_ rather than "/j/", and its id
      // matches the #loading rule that hides it.
      o.print( "\" class=\"size3\" width=\"90px\" style=\"width: 90px; text-align: center;\" onclick=\"onEraseClick(); return false;\"> <img src=\"/i/" );
      o.print(VERSION_);
      o.println("/images/proteus/loading.gif\" id=\"loading\">");
      o.println("</div>");
      o.println("</div>");
      o.println("</form>");
      // The script follows </form>, so the form's fields are parsed when it runs. count is written
      // as JavaScript, so "4" gives "var sz = 4;", and sz is set before setupGlobalCheckbox and
      // updateGlobalState are called.
      o.println("<script language=\"JavaScript1.1\">");
      o.print( "var sz = " );
      o.print( count );
      o.println( ";" );
      o.println( "setupGlobalCheckbox();" );
      o.println( "updateGlobalState();" );
      o.println("</script>");
      o.println("</body>");
      o.print("</html>");
   }
   
   

   //FIELDS
   private String           VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

   private Context          context_ = null;
   
   /**
    * The form's post target, printed by writeAfterStylesheets; it stays null unless a constructor
    * taking formAction sets it.
    */
   private String           formAction_ = null;

   //CONSTRUCTORS
   public erase( String formAction)
   {
      formAction_ = formAction;
   }
   
   public erase() {}
   
   public erase( Context c, String formAction )
   {
      context_ = c;
      formAction_ = formAction;
   }

   public erase( Context c )
   {
      context_ = c;
   }
}
