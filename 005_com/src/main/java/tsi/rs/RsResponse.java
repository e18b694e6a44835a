/*
 * Presents the outcome of an RsLookup parse. It renders the token vector as text in several forms:
 * plain and cached, expanded, or mapped through an RsStringMapper. It also answers ambiguity
 * questions and hands back the resolved entry. Every rendering starts with '/' when the input was
 * escaped, then prependHack, then the tokens. An empty vector yields prependHack alone.
 */
package tsi.rs;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

import tsi.view.URLspec;

public class RsResponse {
   private final RsLookup lookup;
   /**
    * Filled on the first getRsText call and never cleared, so later changes to the tokens do not
    * show up in it.
    */
   protected String rstext = null;
   protected String prependHack = "";

   protected RsResponse (RsLookup lookup)
   {
      this.lookup = lookup;
   }
   
   public boolean isAmbiguous ()
   {
      return areAmbiguities ();
   }
      
   public boolean isAmbiguous (int tokenNum)
   {
      return lookup.tokenVec.isAmbiguous (tokenNum);
   }

   public boolean areAmbiguities ()
   {
      // Entry type 12 is never reported as ambiguous, whatever the tokens say.
      if (lookup.entry.type == 12)
         return false;
      return lookup.tokenVec.areAmbiguities();
   }

   public String getRsText ()
   {
      if (rstext == null)
      {
         rstext = computeRsText();
      }
      return rstext;
   }
   
   private final String computeRsText()
   {
      final int sz = lookup.tokenVec.size ();

      // With no tokens the escape slash is left out as well.
      if (sz == 0)
         return prependHack;

      StringBuilder buff = new StringBuilder();

      if (lookup.wasEscaped)
         buff.append ('/');

      buff.append (prependHack);
      buff.append(lookup.tokenVec.elementAt (0).getRsText());
      // Tokens are joined with single spaces except before text starting with ")", so "foo",
      // "(bar", ")" becomes "foo (bar)".
      for (int i = 1; i < sz; i++)
      {
         String rsTokenText = lookup.tokenVec.elementAt (i).getRsText ();
         if( needsSpaceBefore (rsTokenText) )
            buff.append( ' ' );
         buff.append( rsTokenText );
      }
      Debug.rs.println ("Returning full RS text: ", buff );
      return buff.toString ();
   }
   
   private final boolean needsSpaceBefore( String rsTokenText )
   {
      if( StringUtils.startsWith( rsTokenText, ")" ) )
         return false;
      return true;
   }
   
   public String getExpandedRsText() {
      final int sz = lookup.tokenVec.size ();
      
      if (sz == 0) {
         return prependHack;
      }
      
      // Unlike getRsText, this always puts a space, even before ")". Inserting the slash after
      // prependHack still leaves it in front.
      StringBuilder r = new StringBuilder( lookup.tokenVec.elementAt (0).getExpandedRsText());
      
      for (int i = 1; i < sz; i++) {
         r.append (" ").append (lookup.tokenVec.elementAt (i).getExpandedRsText ());
      }
      r.insert(0, prependHack);
      
      if (lookup.wasEscaped)
         r.insert (0, '/');
      return r.toString ();
   }

   public String getGenericRsText (RsStringMapper mapper) {
      Iterator<RsToken<?>> iter = lookup.tokenVec.vector ().iterator ();
      if (!iter.hasNext ())
         return prependHack;

      StringBuilder buff = new StringBuilder();
      
      if (lookup.wasEscaped)
         buff.append ('/');
      buff.append (prependHack);
      buff.append (iter.next ().getGenericRsText (mapper));
      while (iter.hasNext ()) {
         buff.append (" ");
         buff.append (iter.next ().getGenericRsText (mapper));
      }
      return buff.toString ();
   }

   public void printGenericRsText( Appendable out, RsStringMapper mapper ) {
      // The formatting work is done in printGenericRsTextImpl, run through runIOOperationSafe.
      IOUtil.runIOOperationSafe( () -> printGenericRsTextImpl (out, mapper) );
   }
   
   private final void printGenericRsTextImpl( Appendable out, RsStringMapper mapper ) throws IOException
   {
      Iterator<RsToken<?>> iter = lookup.tokenVec.vector ().iterator ();
      if (!iter.hasNext ())
      {
         out.append ( prependHack );
         return;
      }

      if (lookup.wasEscaped)
         out.append( '/' );
      out.append( prependHack );
      out.append( iter.next ().getGenericRsText( mapper ) );
      while (iter.hasNext ()) {
         out.append( " " );
         out.append( iter.next ().getGenericRsText( mapper ) );
      }
   }
   
   /**
    * Moves the text of single-project labels into projects and returns the other tokens' text,
    * each followed by a space. A non-empty result therefore ends with a space. With no tokens,
    * prependHack is returned.
    */
   public String extractProjects(Collection<String> projects)
   {
      final StringBuilder sb = new StringBuilder();
      final int sz = lookup.tokenVec.size ();

      if (sz == 0)
        return prependHack;

      final RsTokenVector tokens = getTokenVec ();
      if (tokens != null)
      {
         for (int i = 0; i < sz; i++)
         {
            boolean isProject = false;
            RsToken<?> token = lookup.tokenVec.elementAt (i);
            if (token instanceof RsColonLabel label && label.isSingleProject())
            {
               projects.add (label.getRsText ());
               isProject = true;
            }
            if (!isProject){
               sb.append (token.getRsText ());
               sb.append (' ');
            }
         }
      }
      return sb.toString ();
   }
   
   
   /**
    * After removing a leading "link ", text counts as a view when it has a space or a '$'. For
    * example, "link Traction5" is false and "Traction5$intro" is true.
    */
   public static boolean isView (String text)
   {
      if (text == null)
         return false;
      // remove any link qualifier
      text = StringUtils.removeStart (text, "link ");
      if( text.indexOf (' ') >= 0 || text.indexOf ('$') >= 0 )
         return true;
      return false;
   }
   
   public boolean objectIsView () {
      boolean ret = false;
      // Attachment references are never treated as views.
      if (lookup.entry.object.type != RsProjectEntryID.ATTACHMENT) {
         ret = isView(getRsText ());
      }
      return ret;
   }
   
   public boolean specifiesSlice ()
   {
      return lookup.tokenVec.specifiesSlice();
   }
   
   public boolean wasEscaped()
   {
      return lookup.wasEscaped;
   }
   
   /**
    * @return the union of all the parse operators that were detected
    */
   public int getParseFlags () {
      return lookup.parseFlags;
   }
   
   public Enumeration<RsToken<?>> getTokens ()
   {
      return lookup.tokenVec.elements ();
   }

   protected RsTokenVector getTokenVec ()
   {
      return lookup.tokenVec;
   }

   public int numTokens ()
   {
      return lookup.tokenVec.size();
   }

   public URLspec getIncomingURL ()
   {
      return lookup.incoming;
   }
   
   public RsResponseEntry getResult ()
   {
      // Callers get null while any token is still ambiguous.
      if (isAmbiguous ())
      {
         if (Debug.rs.enabled())
            Debug.rs.println ("Ambiguous results");
         return null;
      }
      else
      {
         return lookup.entry;
      }
   }
   
}
