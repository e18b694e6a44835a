/*
 * Renders an HTML confirmation page for a submitted comment, writing each fragment straight to a
 * TractionWriter. display calls the write methods in a fixed order: head and title, stylesheets,
 * scripts, the three confirmation messages, a hidden form with a reload script, then the closing
 * tags. It passes literal "#$...$" strings as every argument. Each public write method emits one
 * fragment and can also be called alone. Two private escapers prepare values for HTML attributes
 * and JavaScript string literals.
 */
package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.i18n;

import java.io.IOException;

import tsi.admin.ServerAdmin;

public class modernCommentSubmit {
	/**
	 * Output is written in sequence with nothing buffered, so the call order is the order of the
	 * page. writeEnd must stay last because it closes the document.
	 */
	public void display( TractionWriter out  )
               throws
                    IOException
               {
                    writeOpen( out );
	// The title is printed without escaping, so callers must pass text that is already HTML-safe.
	writeOpenGeneric( out, "#$title$" );
	writeStylesheetBlock( out, "#$block$" );
	out.println( "" );
	out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">" );
	out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\"> " );
	out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\"> " );
	out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\"> " );
	out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\"> " );
	out.print( "" );
	// Runs after the stylesheet links and before the body content, so the scripts precede the
	// inline call emitted by writeReloadOriginal.
	writeLoadScripts( out, "#$useragentjs$" );
	writeSuccessSubmit( out );
	writeSuccessSubmitGeneric( out, "#$message$" );
	writeSuccessSubmitNoPermissions( out );
	writeReloadOriginal( out, "#$baseurl$", "#$origtype$", "#$project$", "#$wasContentSearch$", "#$anchor$" );
	writeEnd( out );
               }
	public void writeOpen( TractionWriter o )
		throws IOException
	{
		o.println();
		o.println( "<html>" );
		o.println( "<head>" );
		o.println( "<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" );
		o.println( "<title>Comment Submitted</title>" );
		o.print( "" );
	}
	public void writeOpenGeneric( TractionWriter o, String title )
		throws IOException
	{
		o.println();
		o.println( "<html>" );
		o.println( "<head>" );
		o.println( "<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" );
		o.print( "<title>" );
		o.print( title );
		o.println( "</title>" );
		o.println();
		o.print( "" );
	}
	/**
	 * The block is printed verbatim and followed by a newline.
	 */
	public void writeStylesheetBlock( TractionWriter o, String block )
		throws IOException
	{
		o.print( "" );
		o.print( block );
		o.println();
		o.print( "" );
	}
	public void writeLoadScripts( TractionWriter o, String useragentjs )
		throws IOException
	{
		o.println();
o.print( "<script TYPE=\"text/javascript\" language=\"JavaScript\" src=\"" );
// The script source comes from the i18n core lookup for this key rather than a fixed path.
o.print( i18n.core( "i18n_javascript_src" ) );
o.println( "\"\"></script>" );		o.print( "<script TYPE=\"text/javascript\" language=\"JavaScript\" src=\"" );
		// useragentjs goes into the src attribute unescaped.
		o.print( useragentjs );
		o.println( "\"></script>" );
		o.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> " );
		o.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT> " );
		o.print( " " );
	}
	public void writeSuccessSubmit( TractionWriter o )
		throws IOException
	{
		o.println();
		o.print( "    <span class=\"sansblacknoline\"><b class=\"size3\">" );
o.print( i18n.core( "Comment_submitted" ) );
		o.println( "</b></span>" );
		o.print( "" );
	}
	public void writeSuccessSubmitGeneric( TractionWriter o, String message )
		throws IOException
	{
		o.println();
		o.print( "    <span class=\"sansblacknoline\"><b class=\"size3\">" );
		// The message is printed raw; unlike the writeReloadOriginal values, it does not go
		// through attributeValue.
		o.print( message );
		o.println( "</b></span>" );
		o.print( "" );
	}
	public void writeSuccessSubmitNoPermissions( TractionWriter o )
		throws IOException
	{
		o.println();
o.print( "    <span class=\"sansblacknoline\"><b class=\"size3\">" );
o.print( i18n.core( "Your_comment_has_been_submitted" ) );
o.println( "</b></span>" );		o.println( "<br>" );
		o.println( "<br>" );
		o.println( "<br>" );
		o.println( "<br>" );
		o.println( "<br>" );
		o.println( "<br>" );
		o.println( "<br>" );
		o.println( "<p align=\"center\">" );
		// The button's onclick handler closes the current browser window.
		o.println( "              <input type=\"button\" name=\"Submit322\" value=\"  Close  \" class=\"size3\" onclick=\"javascript:window.close()\">" );
		o.println( "</p>" );
		o.println();
		o.print( "" );
	}
	/**
	 * The first four values are written as hidden inputs of form "fm" after attribute escaping.
	 * The anchor is escaped for a double-quoted JavaScript string and passed to
	 * reloadOriginalWithAnchor.
	 */
	public void writeReloadOriginal( TractionWriter o, String baseurl, String origtype, String project, String wasContentSearch, String anchor )
		throws IOException
	{
		o.println();
		o.println( "    <form name=\"fm\"> " );
		o.print( "      <input type=\"hidden\" name=\"baseurl\" value=\"" );
		o.print( attributeValue( baseurl ) );
		o.println( "\"\">" );
		o.print( "      <input type=\"hidden\" name=\"origtype\" value=\"" );
		o.print( attributeValue( origtype ) );
		o.println( "\"> " );
		o.print( "      <input type=\"hidden\" name=\"project\" value=\"" );
		o.print( attributeValue( project ) );
		o.println( "\">" );
		o.print( "      <input type=\"hidden\" name=\"wasContentSearch\" value=\"" );
		o.print( attributeValue( wasContentSearch ) );
		o.println( "\">" );
		o.println( "    </form>" );
		o.println( "    <script type=\"text/javascript\" language=\"Javascript\">" );
		o.print( "      reloadOriginalWithAnchor(\"" );
		o.print( scriptString( anchor ) );
		o.println( "\");" );
		o.println( "    </script>" );
		o.print( "" );
	}
	/**
	 * Replaces &, <, >, " and ' with entities and copies every other character unchanged; null
	 * returns null. For example, a"b<c becomes a&quot;b&lt;c. The extra 16 chars of capacity only
	 * leave room for growth.
	 */
	private static String attributeValue( String s )
	{
		if ( s == null ) return null;
		StringBuilder sb = new StringBuilder( s.length() + 16 );
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			switch ( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}
	private static String scriptString( String s )
	{
		if ( s == null ) return null;
		StringBuilder sb = new StringBuilder( s.length() + 16 );
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			if ( c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029' ) {
				sb.append( String.format( "\\u%04x", (int) c ) );
			} else {
				sb.append( c );
			}
		}
		return sb.toString();
	}
	/**
	 * The final print adds no trailing newline after the closing html tag.
	 */
	public void writeEnd( TractionWriter o )
		throws IOException
	{
		o.println( " " );
		o.println( "  </body> " );
		o.print( "</html>" );
	}
	/**
	 * Set from the server data interpreter each time an instance is constructed.
	 */
	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
private Context context_ = null;

	public modernCommentSubmit() {
	}

/**
 * Stores the given context; the no-argument constructor leaves context_ null.
 */
public modernCommentSubmit(Context context)
	{
		this.context_ = context;
	}

}
