package com.bralatix.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.TextFormat;

import java.util.Set;

public interface TokenContext
{

    public Entry getEntry();

    public Context getContext();

    public CJournalRequest getJournalRequest();

    public TokenRendererSet getTokenRendererSet();

    public boolean getIncludeItemIds();

    public int getItemId();

    public boolean isTitle();

    public TractionId getTractionId();

    public TractionUrlGenerator getUrlGenerator();

    /**
     * Returns {@code true} if the specified option is present in the collection
     * returned by {@link #getRenderOptions()}.
     *
     */
    public default boolean hasOption( final RenderOption option )
    {
        // Membership uses the set's contains, so the option's equality decides the result.
        if( getRenderOptions().contains( option ) )
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Returns the collection of {@link RenderOption}s that may influence how an
     * entry is rendered.
     *
     */
    public Set<? extends RenderOption> getRenderOptions();

    /**
     * Returns the title of the entry with the given {@code tractionId}.
     *
     * @param tractionId
     *            the target entry
     */
    public String getEntryTitle( final TractionId tractionId );

    /**
     * Returns {@code true} if this rendering context is only being used to
     * display a preview, as determined by the context's entry.
     *
     */
    public default boolean isForPreview()
    {
        // Throws if getEntry returns null.
        return getEntry().isPreview();

    }

    /**
     * Returns the text format in which text will be output.
     *
     */
    public TextFormat getOutputTextFormat();

    /**
     * Changes the text format in which text will be output.
     *
     * @param format
     *            the new output text format
     */
    public Resource changeOutputTextFormat( TextFormat format );

    /**
     * Returns an Appendable that will ensure that any text written to it will
     * be escaped with respect to {@link #getOutputTextFormat()} prior to being
     * written to the specified {@code out}.
     *
     * @param out
     *            the underlying output to which text will be written
     */
    public Appendable applyOutputTextFormat( final Appendable out );

    /**
     * Returns a non-space break: the HTML form for HTML output formats, or a
     * non-breaking space otherwise.
     *
     */
    public default String getNonSpaceBreak()
    {

        if( getOutputTextFormat().isHtml() )
        {
            return HtmlUtil.getNonSpaceBreaksHtml( getContext() );
        }
        else
        {
            // Non-HTML output gets U+00A0, the non-breaking space.
            return String.valueOf( '\u00a0' );
        }

    }
}
// end of TokenContext
