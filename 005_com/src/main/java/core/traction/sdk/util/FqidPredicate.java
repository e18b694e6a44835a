/*
 * Builds fqid tests that can be combined, with AND, OR and NOT nodes and a leaf that fetches basic
 * entry metadata for each fqid before testing it. AND and OR nodes absorb nested nodes of the same
 * kind, and negating a NOT gives back its inner predicate. Plain LongPredicate values are wrapped
 * so they can take part in the same tree. The overridden and, or and negate return these tree
 * types, and toString renders the whole expression. The three adapters apply the same test to a
 * TractionId, an AbstractEntry or an Entry by reading its fqid.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.BasicEntryMetadataProvider;
import core.traction.sdk.AbstractEntry;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

public abstract class FqidPredicate implements LongPredicate
{
	/**
	 * Wraps an arbitrary {@link LongPredicate} as an {@link FqidPredicate}.
	 */
	private static final class DelegatingFqidPredicate extends FqidPredicate
	{
		private final LongPredicate		predicate ;

		private DelegatingFqidPredicate(
			LongPredicate	predicate )
		{
			this.predicate	= predicate ;
		}

		@Override
		public final String toString()
		{
			return predicate.toString() ;
		}

		/* (non-Javadoc)
		 * @see java.util.function.LongPredicate#test(long)
		 */
		@Override
		public final boolean test(
			long	fqid )
		{
			return predicate.test( fqid ) ;
		}
	}

	/**
	 * Base for predicates combining several children with a single operator.
	 */
	private abstract static class CombinedFqidPredicate extends FqidPredicate
	{
		protected final ImmutableList<FqidPredicate>	children ;
		private final String			operator ;

		/**
		 * Drops null arguments and hands each remaining predicate to the expander, which either
		 * adds it or splices in its children, keeping argument order; for example and(a, and(b,
		 * c), null) yields the child list [a, b, c].
		 */
		protected static final ImmutableList<FqidPredicate> getExpandedChildren(
			BiConsumer<ImmutableList.Builder<FqidPredicate>, FqidPredicate>	expander,
			FqidPredicate	...	predicates )
		{
			final ImmutableList.Builder<FqidPredicate>	expandedChildrenBuilder	= ImmutableList.builder() ;

			Arrays.asList( predicates).stream()
				.filter( Objects::nonNull )
				.forEach( predicate -> expander.accept( expandedChildrenBuilder, predicate ) ) ;

			return expandedChildrenBuilder.build() ;
		}

		CombinedFqidPredicate(
			ImmutableList<FqidPredicate>	children,
			String							operator )
		{
			this.children		= children ;
			this.operator		= operator ;
		}

		@Override
		public final String toString()
		{
			// Wraps each child in parentheses and joins them with the spaced operator, giving for
			// example "(x) AND (y) AND (z)".
			return StringUtil.join( Iterables.transform( children, child -> "(" + child + ")" ), " " + operator + " " ) ;
		}
	}

	private static final class AndFqidPredicate extends CombinedFqidPredicate
	{
		private static final AndFqidPredicate apply(
			FqidPredicate	...	predicates )
		{
			final ImmutableList<FqidPredicate>	expandedChildren
				= getExpandedChildren( AndFqidPredicate::addChildren, predicates ) ;

			// With no arguments, or only null ones, no node is built and null is returned, so
			// callers of the static and() must handle null; a built node therefore always has at
			// least one child.
			if ( expandedChildren.isEmpty() ) {
				return null ;
			}
			else {
				return new AndFqidPredicate( expandedChildren ) ;
			}
		}


		/**
		 * An AND argument contributes its own children instead of itself, so the resulting AND
		 * node holds no AND child.
		 */
		private static final void addChildren(
			ImmutableList.Builder<FqidPredicate>	expandedChildrenBuilder,
			FqidPredicate							predicate )
		{
			if ( predicate instanceof AndFqidPredicate ) {
				( ( AndFqidPredicate ) predicate ).addChildren( expandedChildrenBuilder ) ;
			}
			else {
				expandedChildrenBuilder.add( predicate ) ;
			}
		}

		private AndFqidPredicate(
			ImmutableList<FqidPredicate>	children )
		{
			super( children, "AND" ) ;
		}

		/* (non-Javadoc)
		 * @see java.util.function.LongPredicate#test(long)
		 */
		@Override
		public final boolean test(
			long	value )
		{
			// Tests children in list order and stops at the first false, so later children are not
			// evaluated once one fails.
			for ( final FqidPredicate	predicate : children ) {
				if ( !predicate.test( value ) ) {
					return false ;
				}
			}

			return true ;
		}

		private final void addChildren(
			ImmutableList.Builder<FqidPredicate>	expandedChildrenBuilder )
		{
			for ( final FqidPredicate	predicate : children ) {
				addChildren( expandedChildrenBuilder, predicate ) ;
			}
		}
	}

	private static final class OrFqidPredicate extends CombinedFqidPredicate
	{
		private static final OrFqidPredicate apply(
			FqidPredicate	...	predicates )
		{
			final ImmutableList<FqidPredicate>	expandedChildren
				= getExpandedChildren( OrFqidPredicate::addChildren, predicates ) ;

			// Same rule as AND: with only null arguments or none, null is returned rather than an
			// empty OR.
			if ( expandedChildren.isEmpty() ) {
				return null ;
			}
			else {
				return new OrFqidPredicate( expandedChildren ) ;
			}
		}


		/**
		 * An OR argument contributes its own children instead of itself, so the resulting OR node
		 * holds no OR child.
		 */
		private static final void addChildren(
			ImmutableList.Builder<FqidPredicate>	expandedChildrenBuilder,
			FqidPredicate							predicate )
		{
			if ( predicate instanceof OrFqidPredicate ) {
				( ( OrFqidPredicate ) predicate ).addChildren( expandedChildrenBuilder ) ;
			}
			else {
				expandedChildrenBuilder.add( predicate ) ;
			}
		}


		private OrFqidPredicate(
			ImmutableList<FqidPredicate>	children )
		{
			super( children, "OR" ) ;
		}

		/* (non-Javadoc)
		 * @see java.util.function.LongPredicate#test(long)
		 */
		@Override
		public final boolean test(
			long	value )
		{
			// Stops at the first child that accepts the value; false only if every child rejects
			// it.
			for ( final FqidPredicate	predicate : children ) {
				if ( predicate.test( value ) ) {
					return true ;
				}
			}

			return false ;
		}

		private final void addChildren(
			ImmutableList.Builder<FqidPredicate>	expandedChildrenBuilder )
		{
			for ( final FqidPredicate	predicate : children ) {
				addChildren( expandedChildrenBuilder, predicate ) ;
			}
		}
	}

	private static final class NotFqidPredicate extends FqidPredicate
	{
		private final FqidPredicate		predicate ;

		/**
		 * Negating a NOT returns its inner predicate instead of wrapping it again, so
		 * p.negate().negate() returns p itself.
		 */
		public static final FqidPredicate apply(
			FqidPredicate	predicate )
		{
			if ( predicate instanceof NotFqidPredicate ) {
				return ( ( NotFqidPredicate ) predicate ).predicate ;
			}
			else {
				return new NotFqidPredicate( predicate ) ;
			}
		}

		private NotFqidPredicate(
			FqidPredicate	predicate )
		{
			this.predicate	= predicate ;
		}

		@Override
		public final String toString()
		{
			return "NOT " + predicate ;
		}

		@Override
		public final boolean test(
			long	fqid )
		{
			return !predicate.test( fqid ) ;
		}
	}

	/**
	 * Leaf that turns each fqid into basic entry metadata through the provider and tests that
	 * metadata.
	 */
	private static final class BasicEntryMetadataFqidPredicate extends FqidPredicate
	{
		private final BasicEntryMetadataPredicate		predicate ;
		private final BasicEntryMetadataProvider		metadataProvider ;

		public BasicEntryMetadataFqidPredicate(
			BasicEntryMetadataPredicate		predicate,
			BasicEntryMetadataProvider		metadataProvider )
		{
			this.predicate			= predicate ;
			this.metadataProvider	= metadataProvider ;
		}

		@Override
		public final String toString()
		{
			return predicate.toString() ;
		}

		/**
		 * @see java.util.function.LongPredicate#test(long)
		 */
		@Override
		public final boolean test(
			long	fqid )
		{
			// Every test call performs a provider lookup; how a missing fqid is handled is up to
			// the provider and the wrapped predicate.
			return predicate.test( metadataProvider.get( fqid ) ) ;
		}
	}

	private static final FqidPredicate getFqidPredicate(
		LongPredicate	predicate )
	{
		// Existing FqidPredicate instances are used as they are, so AND and OR nodes among them
		// can still be recognised and absorbed; any other LongPredicate is wrapped.
		if ( predicate instanceof FqidPredicate ) {
			return	( FqidPredicate )	predicate ;
		}
		else {
			return new DelegatingFqidPredicate( predicate ) ;
		}
	}

	public static final FqidPredicate forBasicEntryMetadataPredicate(
		BasicEntryMetadataPredicate		predicate,
		BasicEntryMetadataProvider		provider )
	{
		return new BasicEntryMetadataFqidPredicate( predicate, provider ) ;
	}

	/**
	 * Passes straight through to AND's apply, so this returns null when every argument is null or
	 * none are given.
	 */
	public static final FqidPredicate and(
		FqidPredicate	...	predicates )
	{
		return AndFqidPredicate.apply( predicates ) ;
	}

	@Override
	public final FqidPredicate and(
		LongPredicate	other )
	{
		// A null argument returns this unchanged instead of throwing, unlike the default
		// LongPredicate.and.
		if ( other == null ) {
			return this ;
		}

		// Chained calls stay flat: a.and(b).and(c) yields one AND node with children [a, b, c];
		// the result is never null because this is never null.
		return AndFqidPredicate.apply( this, getFqidPredicate( other ) ) ;
	}

	@Override
	public final FqidPredicate or(
		LongPredicate	other )
	{
		if ( other == null ) {
			return this ;
		}

		// Like and(), a.or(b).or(c) yields one OR node with three children.
		return OrFqidPredicate.apply( this, getFqidPredicate( other ) ) ;
	}

	@Override
	public final FqidPredicate negate()
	{
		return NotFqidPredicate.apply( this ) ;
	}

	/**
	 * Adapter that applies this test to a TractionId's fqid and renders the same text as this
	 * predicate.
	 */
	public final Predicate<TractionId>	toTractionIdPredicate()
	{
		return
			new Predicate<TractionId>()
			{
				@Override
				public final String toString()
				{
					return FqidPredicate.this.toString() ;
				}

				@Override
				public final boolean test(
					TractionId	id )
				{
					if ( FqidPredicate.this.test( id.getFqid() ) ) {
						return true ;
					}

					return false ;
				}
			} ;
	}

	public final AbstractEntryPredicate	toAbstractEntryPredicate()
	{
		return
			new AbstractEntryPredicate()
			{
				@Override
				public final String toString()
				{
					return FqidPredicate.this.toString() ;
				}

				@Override
				public final boolean test(
					AbstractEntry<?,?,?,?,?,?,?,?>	entry )
				{
					// The entry's TractionId supplies the fqid; the rest of the entry is not
					// examined.
					if ( FqidPredicate.this.test( entry.getTractionId().getFqid() ) ) {
						return true ;
					}

					return false ;
				}
			} ;
	}

	public final Predicate<Entry>	toEntryFilter()
	{
		return
			new Predicate<Entry>()
			{
				@Override
				public final String toString()
				{
					return FqidPredicate.this.toString() ;
				}

				@Override
				public final boolean test(
					Entry	entry )
				{
					// As with the AbstractEntry adapter, only the fqid of the entry's TractionId
					// decides the result.
					if ( FqidPredicate.this.test( entry.getTractionId().getFqid() ) ) {
						return true ;
					}

					return false ;
				}
			} ;
	}
}
