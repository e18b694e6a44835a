/*
 * Combines AbstractEntry predicates with AND, OR and NOT while keeping the result an
 * AbstractEntryPredicate, so further and, or and negate calls stay on this type. and and or first
 * turn a foreign Predicate into a DelegatingAbstractEntryPredicate through
 * getAbstractEntryPredicate. They then build an And or Or node whose child list is flattened, so
 * that chained calls give one flat node rather than a nested tree. negate wraps the predicate in a
 * Not node, and negating a Not node removes the wrapper instead of adding another one. Each node's
 * toString puts its children in parentheses, so a printed expression shows how it was grouped.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.StringUtil;

import core.traction.sdk.AbstractEntry;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
   A type-specialized {@link Predicate} against which all {@link AbstractEntry} instances can be verified, but which also supports {@link #and(Predicate)}, {@link #or(Predicate)}, and {@link #negate()} functions (as are available to the type-agnostic {@link Predicate}.)
*/
public abstract class AbstractEntryPredicate
   implements Predicate<AbstractEntry<?,?,?,?,?,?,?,?>>
{
   /**
      A {@link Predicate} that simply delegates to a type-agnostic {@link Predicate} supplied at instantiation.
   */
   private static final class DelegatingAbstractEntryPredicate
      extends AbstractEntryPredicate
   {
      /**
       * The wrapped predicate; both test and toString hand off to it unchanged.
       */
      private final Predicate<? super AbstractEntry<?,?,?,?,?,?,?,?>> predicate;

      private DelegatingAbstractEntryPredicate( final Predicate<? super AbstractEntry<?,?,?,?,?,?,?,?>> predicate )
      {
         this.predicate = predicate;
      }

      @Override
      public final String
         toString()
      {
         return
            predicate.toString();
      }

      @Override
      public final boolean
         test( final AbstractEntry<?,?,?,?,?,?,?,?> entry )
      {
         return
            predicate.test( entry );
      }
   }

   /**
      A {@link Predicate} that comprises other {@link Predicate} instances. This can be used to represent "AND" or "OR" grouped predicates.
   */
   private abstract static class CombinedAbstractEntryPredicate
      extends AbstractEntryPredicate
   {
      /**
       * The flattened operand list. The private constructors are only reached through apply, which
       * never builds a node from an empty list, so the list is never empty.
       */
      protected final ImmutableList<AbstractEntryPredicate> children;

      /**
       * Text placed between the parenthesised children in toString, such as "AND" or "OR".
       */
      private final String operator;

      /**
       * Builds the child list for a new node, letting expander decide whether each operand is
       * added as itself or split into its own children.
       */
      protected static final ImmutableList<AbstractEntryPredicate>
         getExpandedChildren( final BiConsumer<ImmutableList.Builder<AbstractEntryPredicate>,
                                               AbstractEntryPredicate> expander,
                              final AbstractEntryPredicate...            predicates )
      {
         final
         ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder = ImmutableList.builder();

         // Null operands are dropped here, so a null argument simply does not count as a
         // condition.
         Arrays.asList( predicates ).stream()
            .filter( Objects::nonNull )
            .forEach( predicate -> expander.accept( expandedChildrenBuilder,
                                                    predicate ));

         return
            expandedChildrenBuilder.build();
      }

      CombinedAbstractEntryPredicate( final ImmutableList<AbstractEntryPredicate> children,
                                      final String                                operator )
      {
         this.children = children;
         this.operator = operator;
      }

      @Override
      public final String
         toString()
      {
         return
            StringUtil.join( Iterables.transform( this.children,
                                                  /**
                                                     Wraps each child in parentheses so that the
                                                     operator precedence of nested predicates is shown.
                                                  */
                                                  child -> "(" + child + ")" ),
                             " " + this.operator + " " );
      }
   }

   private static final class AndAbstractEntryPredicate
      extends AbstractEntryPredicate.CombinedAbstractEntryPredicate
   {
      private static final
      AndAbstractEntryPredicate
         apply( final AbstractEntryPredicate... predicates )
      {
         final
         ImmutableList<AbstractEntryPredicate> expandedChildren = getExpandedChildren( AndAbstractEntryPredicate::addChildren,
                                                                                       predicates );

         // The list can only be empty when every operand was null. In that case there is nothing
         // to combine, so null is returned rather than a node that has no children.
         return (( expandedChildren.isEmpty() )
                    ? null
                    : new AndAbstractEntryPredicate( expandedChildren ));
      }

      private static final void
         addChildren( final ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder,
                      final AbstractEntryPredicate                        predicate )
      {
         // Flattening step: an AND operand gives up its children instead of being nested. For
         // example, a.and(b).and(c) first builds AND[a,b]; the second call expands that node and
         // builds AND[a,b,c], which prints "(a) AND (b) AND (c)".
         if( predicate instanceof AndAbstractEntryPredicate )
         {
            ((AndAbstractEntryPredicate)predicate).addChildren( expandedChildrenBuilder );
         }
         else
         {
            // Anything that is not an AND node, including an OR node, is kept whole. For
            // a.or(b).and(c) this gives AND[OR[a,b], c], printed as "((a) OR (b)) AND (c)".
            expandedChildrenBuilder.add( predicate );
         }
      }

      private AndAbstractEntryPredicate( final ImmutableList<AbstractEntryPredicate> children )
      {
         super( children,
                "AND" );
      }

      @Override
      public final boolean
         test( final AbstractEntry<?,?,?,?,?,?,?,?> entry )
      {
         // Tests the children in list order and stops at the first one that fails, so later
         // children are not evaluated for that entry.
         for( AbstractEntryPredicate predicate : children )
         {
            if( !predicate.test( entry ))
            {
               return
                  false;
            }
         }

         return
            true;
      }

      /**
       * Feeds each child through the static addChildren so that any nested AND children are also
       * expanded, at whatever depth they sit.
       */
      private final void
         addChildren( final ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder )
      {
         for( AbstractEntryPredicate predicate : children )
         {
            addChildren( expandedChildrenBuilder,
                         predicate );
         }
      }
   }

   private static final class OrAbstractEntryPredicate
      extends AbstractEntryPredicate.CombinedAbstractEntryPredicate
   {
      private static final
      OrAbstractEntryPredicate
         apply( final AbstractEntryPredicate... predicates )
      {
         final
         ImmutableList<AbstractEntryPredicate> expandedChildren = getExpandedChildren( OrAbstractEntryPredicate::addChildren,
                                                                                       predicates );

         return (( expandedChildren.isEmpty() )
                    ? null
                    : new OrAbstractEntryPredicate( expandedChildren ));
      }

      private static final void
         addChildren( final ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder,
                      final AbstractEntryPredicate                        predicate )
      {
         // The same flattening as the AND variant, applied to OR nodes: a.or(b).or(c) becomes
         // OR[a,b,c].
         if( predicate instanceof OrAbstractEntryPredicate )
         {
            ((OrAbstractEntryPredicate)predicate).addChildren( expandedChildrenBuilder );
         }
         else
         {
            expandedChildrenBuilder.add( predicate );
         }
      }

      private OrAbstractEntryPredicate( final ImmutableList<AbstractEntryPredicate> children )
      {
         super( children,
                "OR" );
      }

      @Override
      public final boolean
         test( final AbstractEntry<?,?,?,?,?,?,?,?> entry )
      {
         // Stops at the first child that passes, so an entry matched early skips the remaining
         // children.
         for( AbstractEntryPredicate predicate : children )
         {
            if( predicate.test( entry ))
            {
               return
                  true;
            }
         }

         return
            false;
      }

      private final void
         addChildren( final ImmutableList.Builder<AbstractEntryPredicate> expandedChildrenBuilder )
      {
         for( AbstractEntryPredicate predicate : children )
         {
            addChildren( expandedChildrenBuilder,
                         predicate );
         }
      }
   }

   private static final class NotAbstractEntryPredicate
      extends AbstractEntryPredicate
   {
      private final AbstractEntryPredicate predicate;

      public static final AbstractEntryPredicate apply( final AbstractEntryPredicate predicate )
      {
         // Negating a NOT node returns the predicate it wraps, so a.negate().negate() gives back a
         // itself rather than two wrappers.
         if( predicate instanceof NotAbstractEntryPredicate )
         {
            return
               ((NotAbstractEntryPredicate)predicate).predicate;
         }
         else
         {
            return
               new NotAbstractEntryPredicate( predicate );
         }
      }

      private NotAbstractEntryPredicate( final AbstractEntryPredicate predicate )
      {
         this.predicate = predicate;
      }

      @Override
      public final String
         toString()
      {
         return
            "NOT (" + this.predicate + ")";
      }

      @Override
      public final boolean
         test( final AbstractEntry<?,?,?,?,?,?,?,?> entry )
      {
         return
            (!this.predicate.test( entry ));
      }
   }

   private static final
   AbstractEntryPredicate
      getAbstractEntryPredicate( final Predicate<? super AbstractEntry<?,?,?,?,?,?,?,?>> predicate )
   {
      // An argument that is already an AbstractEntryPredicate is used as it is, which keeps And
      // and Or nodes visible to the flattening in addChildren. Only foreign predicates get a
      // delegating wrapper.
      return
         (predicate instanceof AbstractEntryPredicate)
            ? (AbstractEntryPredicate)predicate
            : new DelegatingAbstractEntryPredicate( predicate );
   }

   public static final
   AbstractEntryPredicate
      fromAbstractEntryPredicate( final Predicate<? super Entry> predicate )
   {
      // A null argument gives null. Otherwise the predicate is adapted so that it can take part in
      // and, or and negate.
      return
         (predicate == null)
            ? null
            : new DelegatingAbstractEntryPredicate( new Predicate<AbstractEntry<?,?,?,?,?,?,?,?>>()
                                                        {
                                                           @Override
                                                           public final String
                                                              toString()
                                                           {
                                                              return
                                                                 predicate.toString();
                                                           }

                                                           @Override
                                                           public final boolean
                                                              test( final AbstractEntry<?,?,?,?,?,?,?,?> entry )
                                                           {
                                                              // An AbstractEntry is passed straight to a predicate
                                                              // over Entry, which compiles only because every
                                                              // AbstractEntry is an Entry.
                                                              return
                                                                 predicate.test( entry );
                                                           }
                                                        } );
   }

   @Override
   public final
   AbstractEntryPredicate
      and( final Predicate<? super AbstractEntry<?,?,?,?,?,?,?,?>> other )
   {
      // A null other leaves this predicate unchanged. Because this is non-null, the And node
      // always has at least one child, so apply does not return null here.
      return
         (( other == null )
             ? this
             : AndAbstractEntryPredicate.apply( this,
                                                getAbstractEntryPredicate( other ) ));
   }

   @Override
   public final
   AbstractEntryPredicate
      or( final Predicate<? super AbstractEntry<?,?,?,?,?,?,?,?>> other )
   {
      return
         (( other == null )
             ? this
             : OrAbstractEntryPredicate.apply( this,
                                               getAbstractEntryPredicate( other ) ));
   }

   @Override
   public final
   AbstractEntryPredicate
      negate()
   {
      // this is already an AbstractEntryPredicate, so getAbstractEntryPredicate returns it
      // unwrapped, and apply can detect an existing NOT node and undo it.
      return
         NotAbstractEntryPredicate.apply( getAbstractEntryPredicate( this ) );
   }
}
