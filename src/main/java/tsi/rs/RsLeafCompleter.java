/*
 * Completes one leaf of an expression by resolving it through RsProcessor.lookup. It returns a
 * CompletedLeaf that gives the replacement text and whether that text must be evaluated again.
 * Every call also appends tokens to rstokens. That vector is kept across calls on the same
 * instance and is handed out by getLeafTokens, so it grows in the order the leaves are completed.
 * The label is resolved in one of three ways. A label with at most one match is rewritten to its
 * URL form. An ambiguous label becomes a parenthesised "or" list that needs re-evaluation. A leaf
 * that fails to parse is turned into an "=" term.
 */
package tsi.rs;

import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Vector;

import tsi.eval.CompletedLeaf;
import tsi.eval.ContentMatchingFunctionFactory;
import tsi.eval.DefaultFunctionFactory;
import tsi.eval.EntryEvalContext;
import tsi.eval.FunctionFactory;
import tsi.eval.LeafCompleter;
import tsi.view.URLspec;

public class RsLeafCompleter
   implements LeafCompleter
{

   /**
    * Appended to by every completeLeaf call and never cleared here; an ambiguous label is the only
    * case that removes a token.
    */
   Vector<RsToken<?>> rstokens = new Vector<RsToken<?>>();

   public CompletedLeaf completeLeaf(String leafname, EntryEvalContext c, FunctionFactory f, URLspec url)
   {
      Debug.eval.println("completeLeaf(", leafname, ",...)");
      Debug.rs.println("completeLeaf(", leafname, ",...)");

      // The url is needed to know the default project

      if (f instanceof DefaultFunctionFactory == false)
      {
         // With any other function factory, no lookup is made: the raw leaf is kept as an eval
         // token and null is returned in place of a CompletedLeaf.
         rstokens.addElement(new RsEvalToken(leafname));
         return null;
      }

      // The default project from the URL is later left out of written labels.
      String curProj = url.getProj();
      CompletedLeaf ret = new CompletedLeaf();

      // Short circuit if leaf is composed entirely
      // of whitespace

      if ((leafname != null)
          && (leafname.trim().length() == 0))
      {
         // A leaf of only whitespace is returned unchanged and adds no token to rstokens.
         Debug.rs.println("short circuit () -- don't recursively eval empty string");
         ret.completion = leafname;
         ret.reeval = false;
         return ret;
      }

      try
      {
         RsResponse r = null;
         RsResponseEntry re = null;
         RsTokenVector tokens;

         if (Debug.rs.enabled())
         {
            Debug.rs.println("Recursively invoke --------------------");
         }

         // Any RsBadLabelException or RsSyntaxException from the lookup is handled by the catch
         // blocks below.
         r = RsProcessor.lookup(leafname, url, 2, 256);

         re = r.getResult();
         tokens = r.getTokenVec();

         // Every token is kept, but a second or later token is logged as an error; ct is always i
         // + 1.
         int ct = 0;
         int sz = tokens.size();
         for (int i = 0; i < sz; i++)
         {
            ct++;
            rstokens.addElement(tokens.elementAt(i));
            if (ct > 1)
               Debug.err.println("RsLeafCompleter: More than" +
                                 " one token? (" + ct + ")");
         }

         Debug.eval.println("result=", re);
         Debug.eval.println("tokens=", tokens);

         // Without a result the leaf is left as written.
         if (re == null)
         {
            ret.completion = leafname;
            ret.reeval = false;
         }
         else if (re.type == 17)
         {
            // A result of type 17 blanks the leaf.
            ret.completion = "";
            ret.reeval = false;
         }
         else
         {
            for (int i = 0; i < sz; i++)
            {
               RsToken<?> cur = tokens.elementAt(i);
               if (cur instanceof RsColonLabel)
               {
                  RsColonLabel curtok = (RsColonLabel)cur;
                  Vector<RsProjectTypeValue> ambiguities = curtok.ambiguities;

                  Debug.eval.println("curtok=", curtok);

                  Debug.eval.println("ambiguities=", ambiguities);

                  int asz = ambiguities.size();

                  // A label with zero or one matches, and no wildcard in the leaf, is written out
                  // directly.
                  if ((asz <= 1) && !RsColonLabel.hasWildcard(leafname))
                  {
                     RsProjectTypeValue curptv = curtok.get();

                     if ((curptv.type == null) && (curptv.value == null))
                     {
                        // project-only label

                        ret.completion = "::" + curptv.projectName;
                     }
                     else
                     {

                        ret.completion = RsColonLabel.cvtPtvToUrl(curptv,
                                                                  curProj);
                     }

                     // A completion that contains a space is wrapped in double-quote characters
                     // (char 0x22).
                     if (ret.completion.indexOf(' ') >= 0)
                     {
                        ret.completion = 
                           ((char)0x22) + ret.completion + ((char)0x22);
                     }
                     ret.reeval = false;
                  }
                  else
                  {
                     // Format the set of mutliple options

                     StringBuffer set = new StringBuffer();

                     set.append("(");

                     for (int j = 0; j < asz; j++)
                     {
                        RsProjectTypeValue curptv = ambiguities.elementAt(j);

                        if (curptv.projectName != null
                            && curptv.projectName.equals(curProj))
                        {
                           // This clears projectName on the shared RsProjectTypeValue inside
                           // curtok.ambiguities, so labels from the current project are written
                           // without their project.
                           curptv.projectName = null;
                        }

                        // For options a, b and c this builds "(a or b or c)"; a single option
                        // gives "(a)".
                        set.append(curptv.toString());
                        if (j != asz - 1)
                        {
                           set.append(" or ");
                        }
                     }

                     set.append(")");

                     // Remove the colon label from the token vector

                     rstokens.removeElementAt(rstokens.lastIndexOf(curtok));

                     ret.completion = set.toString();

                     ret.reeval = true;
                  }
               }
            }
         }
      }
      catch (RsBadLabelException e)
      {
         if (Debug.eval.enabled())
            e.printStackTrace(Debug.eval);
         // A bad label is logged and rethrown, so the caller gets the exception and no completion.
         throw e;
      }
      catch (RsSyntaxException e)
      {
         String curTerm = leafname;
         if (Debug.eval.enabled())
            e.printStackTrace(Debug.eval);
         // A leaf that fails to parse becomes an "=" term.
         ret.completion = '=' + curTerm;
         ret.reeval = false;

         if ((f instanceof ContentMatchingFunctionFactory)
             || (f instanceof DefaultFunctionFactory))
         {
            // With a content-matching or default factory, a term that shouldTokenize accepts is
            // split into one eval token per content-matching part. Otherwise the whole leaf
            // becomes one token.
            if (ContentMatchingFunctionFactory.shouldTokenize(curTerm))
            {
               java.util.List<String> parts = NativeFulltextSearchUtil.getTokensForContentMatchingFunction
                  (curTerm, true);

               for (int i = 0; i < parts.size(); i++)
               {
                  rstokens.addElement(new RsEvalToken(parts.get(i)));
               }
            }
            else
               rstokens.addElement(new RsEvalToken(leafname));
         }
         else
         {
            rstokens.addElement(new RsEvalToken(leafname));
         }
      }

      Debug.eval.println("rstokens(", ret.completion, ")=", rstokens);

      return ret;
   }

   public Vector<RsToken<?>> getLeafTokens()
   {
      return rstokens;
   }

} // RsLeafCompleter
