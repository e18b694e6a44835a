/*
 * Conditional tag. On eval it splits its children once at the first Else into a true branch and a
 * false branch. It then asks the subclass's isTrue, inverted when a "not" attribute is present,
 * and evaluates the matching branch with the context's current scope set to the given scope. A
 * RuntimeException or Error thrown by a child is recorded against that child's SDL stack and
 * rethrown.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.tag.lang.Else;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class BooleanTag extends Tag
{
    protected BooleanTag(Configuration config)
    {
        super(config);
    }

   private volatile Template[] trueChildren = null;
   private volatile Template[] falseChildren = null;
   
   /**
    * The Else itself goes into neither branch. For example, with 5 children and Else at index 2,
    * the true branch is children 0 and 1 and the false branch is children 3 and 4. Any later Else
    * stays in the false branch.
    */
   public final void separateChildren()
   {
      if( trueChildren == null )
      {
         Template[] children = getChildren().toArray(new Template[0]);
         int elseIndex = -1;
         for( int i=0; i<children.length; i++ )
         {
            if( children[i] instanceof Else )
            {
               elseIndex = i;
               break;
            }
         }
         
         if( elseIndex == -1 )
         {
            // A racing thread may repeat the split, which gives the same result; trueChildren is
            // written last, so falseChildren is already set once it is seen.
            falseChildren = new Template[0];
            trueChildren = children;
         }
         else
         {
            // Sizes are elseIndex and the count after the Else, so both branches can be empty.
            Template[] trueSplit = new Template[elseIndex];
            Template[] falseSplit = new Template[children.length - (elseIndex+1)];
            System.arraycopy(children, 0, trueSplit, 0, elseIndex);
            System.arraycopy(children, elseIndex+1, falseSplit, 0, children.length - (elseIndex+1));
            falseChildren = falseSplit;
            trueChildren = trueSplit;
         }
      }
   }
   
   public void eval(Scope scope, PrintWriter out) throws IOException
   {
      separateChildren();
      if(evalTrue(scope))
         evalTrueChildren(scope, out);
      else
         evalFalseChildren(scope, out);
   }
   
   /**
    * Computed lazily from the "not" attribute: 0 means not yet checked, 1 means inverted, -1 means
    * normal.
    */
   private int reverse = 0;
   public final boolean evalTrue(Scope scope) throws IOException
   {
      // cached on first use: 1 = reversed evaluation, -1 = normal evaluation
      if( reverse == 0 )
         reverse = getAttributeByName("not") != null ?  1 : -1;

      // With "not" present, reverse is 1, so isTrue returning true yields false.
      return isTrue(scope) == (reverse==-1);
   }
   
   /**
    * Requires separateChildren to have run first, as eval does; before that trueChildren is null.
    */
   public void evalTrueChildren(Scope scope, PrintWriter out) throws IOException
   {
      Template curchild=null; 
      Scope oldscope = null;
      Context context = scope.getContext();
      try
      {
         oldscope = setCurrentScope(context, scope);
         for(int i=0; i<trueChildren.length;i++ )
         {
            curchild = trueChildren[i];
            curchild.eval(scope, out);
         }
      }
      catch(RuntimeException e)
      {
         // curchild is still null if the failure happens before the first child starts.
         saveSdlStack(curchild, e, scope);
         throw e;
      }
      catch(Error e)
      { 
         saveSdlStack(curchild, e, scope);
         throw e; 
      }
      finally
      {
         setCurrentScope(context, oldscope);
      }
   }
   
   /**
    * Requires separateChildren to have run first, as eval does; before that falseChildren is null.
    */
   public void evalFalseChildren(Scope scope, PrintWriter out) throws IOException
   {
      Template curchild=null; 
      Scope oldscope = null;
      Context context = scope.getContext();
      try
      {
         oldscope = setCurrentScope(context, scope);
         for(int i=0; i<falseChildren.length;i++ )
         {
            curchild = falseChildren[i];
            curchild.eval(scope, out);
         }
      }
      catch(RuntimeException e)
      {
         saveSdlStack(curchild, e, scope);
         throw e;
      }
      catch(Error e)
      { 
         saveSdlStack(curchild, e, scope);
         throw e; 
      }
      finally
      {
         setCurrentScope(context, oldscope);
      }
   }

   
   public abstract boolean isTrue(Scope scope) throws IOException;
}
