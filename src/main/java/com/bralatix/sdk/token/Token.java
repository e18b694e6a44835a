package com.bralatix.sdk.token;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Represents a construct that is parsed from a document and can be rendered out
 * to any number of consumers in some consumer-specific manner. One such
 * consumer is the HTML view of the resource in which the renderer was
 * parsed/loaded.
 *
 */
@SDL( tag = "token" )
public interface Token extends GetProperty
{
    /**
     * Returns the name of the {@link Token}.
     */
    @Override
    public String getName();

    /**
     * Returns the name of the property used to represent the {@code number}th
     * (zero-based) unnamed property.
     *
     */
    public static String getPropertyNameForUnnamedProperty( int number )
    {
        // For example, index 2 maps to the property name "=2".
        return "=" + number;
    }

    /**
     * Outputs a representation of this {@code Token}'s configuration that can
     * serve as the rapid selector format for this token.
     *
     * @param scope
     *            the scope from which {@code Token} state will be obtained to
     *            generate the selector
     * @return a string appropriate to identify this token in the rapid
     *         selector format or {@code null} if no {@code TokenContext} is
     *         on the {@code scope}
     */
    default String getRapidSelectorFormat( Scope scope )
    {
        final TokenContext tokenContext =
                scope.getCurrent( TokenContext.class );
        // A scope without a TokenContext logs a warning and returns null rather than throwing.
        if( tokenContext == null )
        {
            Debug.logWarning( Debug.sdl,
                    new MissingObjectException(
                            TokenContext.class.getSimpleName() ),
                    getName() + " " + getClass().getName()
                            + " rapid selector format rendering requires a TokenContext",
                    scope );
            return null;
        }

        return getRapidSelectorFormat( tokenContext );
    }

    /**
     * Returns a representation of this {@code Token}'s configuration that can
     * serve as the rapid selector format for this token.
     *
     * @param tokenContext
     *            the context defining the state of this {@code Token} from
     *            which the selector will be generated
     * @return a string appropriate to identify this token in the rapid
     *         selector format
     */
    @SDL( ignore = true )
    default String getRapidSelectorFormat( TokenContext tokenContext )
    {
        StringBuilder buff = new StringBuilder();
        printRapidSelectorFormat( tokenContext, buff );
        return buff.toString();
    }

    /**
     * Prints a representation of this {@code Token}'s configuration that can
     * serve as the rapid selector format for this token.
     *
     * @param tokenContext
     *            the context defining the state of this {@code Token} from
     *            which the selector will be generated
     * @param out
     *            the destination to which the representation will be printed
     * @return {@code true} if any representation was printed to {@code out};
     *         otherwise, {@code false}
     */
    @SDL( ignore = true )
    boolean printRapidSelectorFormat( TokenContext tokenContext,
            Appendable out );

    /**
     * Returns a string representation of this token and some of its state.
     * This is not normalized nor complete.
     */
    @SDL( ignore = true )
    @Beta
    default String toDebugString( final TokenContext tokenContext )
    {
        StringBuilder ret = new StringBuilder();
        ret.append( getClass().getName() );
        ret.append( ":" );
        ret.append( getName() );
        ret.append( '[' );
        // For example, traction id "x" and item id 5 give "...[x.05]", with ".0" written directly
        // before the item id.
        ret.append( tokenContext.getTractionId() );
        ret.append( ".0" );
        ret.append( tokenContext.getItemId() );
        ret.append( ']' );
        return ret.toString();

    }

    /**
     * Returns {@code true} if the token has specified an unnamed property value
     * at the given {@code number}, indexed at 0.
     *
     */
    @SDL( tag = "hasunnamedproperty" )
    default boolean hasUnnamedProperty(
            @SDL( argumentFormula = "attribute:number" ) int number )
    {
        return this.hasProperty( getPropertyNameForUnnamedProperty( number ) );
    }

    /**
     * Returns {@code true} if the token has specified an unnamed property value
     * at index 0.
     */
    @SDL( tag = "hasfirstunnamedproperty" )
    default boolean hasFirstUnnamedProperty()
    {
        return hasUnnamedProperty( 0 );
    }

    /**
     * Returns the token's unnamed property value at the given {@code number},
     * indexed at 0.
     */
    default String getUnnamedProperty(
            @SDL( argumentFormula = "attribute:number" ) int number )
    {
        return getProperty( getPropertyNameForUnnamedProperty( number ) );
    }

    /**
     * Returns the token's unnamed property value at index 0.
     */
    default String getFirstUnnamedProperty()
    {
        return getUnnamedProperty( 0 );
    }

    /**
     * Returns an iterator over the value of unnamed properties set on the
     * token, in ascending index order. Iteration stops at the first index
     * that has no value.
     *
     */

    default Iterator<String> getUnnamedProperties()
    {

        // The iterator fetches one value ahead and stops at the first missing index, so values
        // after a gap are never reached.
        return new Iterator<String>()
        {
            private int nextIndex = 0;
            private boolean ready = false;
            private String next;

            @Override
            public final String toString()
            {
                return "Unnamed properties for " + Token.this;
            }

            @Override
            public final boolean hasNext()
            {
                ensureReady();
                // A null value marks the end; hasNext may be called repeatedly without advancing.
                if( next == null )
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }

            @Override
            public final String next()
            {
                ensureReady();
                if( next == null )
                {
                    throw new NoSuchElementException();
                }
                else
                {
                    String ret = next;
                    next = null;
                    // The cached value is cleared so the next call fetches the following index.
                    ready = false;
                    return ret;
                }

            }

            private final void ensureReady()
            {
                if( !ready )
                {
                    // The index advances on every fetch, including the final one that returns
                    // null.
                    next = Token.this.getUnnamedProperty( nextIndex++ );
                    ready = true;
                }
            }
        };
    }
}
// end of Token
