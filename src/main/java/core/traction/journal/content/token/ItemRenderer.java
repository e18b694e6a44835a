/*
 * Abstract token context that turns a sequence of parsed tokens into output text for one item of
 * an entry. For each token it asks the token for its SDK form and for a renderer from the lazily
 * chosen TokenRendererSet, then lets that renderer write to a shared PrintWriter. It also keeps
 * the per-render state that renderers read back: a set of render options, a single string mapper,
 * and an output text format that can be swapped for a scope and restored by closing the returned
 * Resource. Subclasses supply the item id, entry info, moderation mode and title lookup.
 */
package core.traction.journal.content.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.RenderOption;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.EntryInfo;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import tsi.config.ConfigurationManager;
import tsi.rs.RsAtomStringMapper;
import tsi.rs.RsStringMapper;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;

public abstract class ItemRenderer implements TokenContext {

    private TokenRendererSet renderer;

    /**
     * Works on a copy, so the caller's request keeps its search flag; only the copy has search
     * switched off.
     */
    protected final static JournalRequest getBaseEntryLoadingJournalRequest( final CJournalRequest jrequest ) {
        final JournalRequest jreq = jrequest.copy();
        jreq.setSearchActive( false );
        return jreq;
    }

    /**
     * Same copy with search off, plus the "text" renderer, for rendering entry titles.
     */
    protected final static CJournalRequest getTitleRendererJournalRequest( final CJournalRequest jrequest ) {
        final JournalRequest jreq = getBaseEntryLoadingJournalRequest( jrequest );
        jreq.setRenderer( "text" );
        return jreq;
    }

    /**
     * LinkedHashSet keeps options in the order they were first turned on, and getRenderOptions
     * keeps that order in its snapshot.
     */
    private final Set<RenderOption> options = new LinkedHashSet<>();
    /**
     * One mapper per renderer, shared by every RenderToken bound to it.
     */
    private final RsStringMapper mapper = new RsAtomStringMapper();

    /**
     * Null until first read, then cached from the renderer set; changeOutputTextFormat swaps it
     * for a scope.
     */
    private TextFormat format;

    public ItemRenderer( final TokenRendererSet renderer ) {
        this.renderer = renderer;
    }

    @Override
    public final TokenRendererSet getTokenRendererSet() {
        if ( renderer == null ) {
            renderer = getInitialTokenRendererSet();
        }
        return renderer;
    }

    public abstract ModerationMode getModerationMode( final Project project );

    public void setTokenRendererSet( final TokenRendererSet renderer ) {
        this.renderer = renderer;
    }

    /**
     * Without a journal request it logs and falls back to the configured "html" set; otherwise the
     * request decides.
     */
    private final TokenRendererSet getInitialTokenRendererSet() {

        final CJournalRequest jrequest = getJournalRequest();

        if ( jrequest == null ) {

            Debug.render.println( "No JournalRequest for ItemRenderer; defaulting to ", "html" );

            return ConfigurationManager.getTokenFactory().getSet(
                    "html",
                    null
            );

        }

        return JournalRequest_.getTokenRendererSet( jrequest );

    }

    @Override
    public final boolean getIncludeItemIds() {
        return true;
    }

    @Override
    public abstract int getItemId();

    @Override
    public final boolean isTitle() {
        // Item id 0 marks the title item.
        return getItemId() == 0;
    }

    @Override
    public boolean isForPreview() {
        return getEntryInfo().isPreview();
    }

    protected abstract EntryInfo<?,?,?,?,?,?,?> getEntryInfo();

    protected final TractionSecurityManager_ security() {
        return ctx().security();
    }

    @Override
    public final String getEntryTitle( final TractionId id ) {
        if (id != null && security().checkReadQ(id, PermissionsTestModerationMode.PERMISSION)) {
            return getTitle_( id );
        } else {
            return null;
        }
    }

    protected abstract String getTitle_( TractionId id );

    /**
     * Tokens whose type has no renderer in the current set are skipped without output; getToken is
     * still called for them first.
     */
    private final void render( final Iterator<? extends Token> tokens, final PrintWriter out )
        throws IOException
    {
        while ( tokens.hasNext() ) {
            Token token = tokens.next();
            final com.bralatix.sdk.token.Token renderToken = token.getToken( this );
            final TokenRenderer rend = token.getRenderer( getTokenRendererSet() );
            if ( rend == null ) {
                continue;
            }
            rend.render( renderToken, this, out );
        }
    }

    /**
     * Timed with the content meter; an IOException is logged and becomes an empty string, so a
     * failed render and a render with no output look the same to the caller. The iterator is
     * consumed.
     */
    public final String render( final Iterator<? extends Token> tokens ) {
        try ( Resource R = Meter.contentRenderItemGeneral.getTimer().start() ) {
            return StringWriteUtil.getPrintedString( renderConsumer( tokens ), IOException.class );
        } catch ( IOException e ) {
            Debug.logError(e, "Unable to complete rendering of " + this);
            return "";
        }
    }

    private final Consumer<PrintWriter> renderConsumer( final Iterator<? extends Token> tokens ) {
        return out -> IOUtil.runIOOperation( () -> render( tokens, out ) );
    }

    /**
     * Stops at the first token whose renderer reports non-empty content; an empty iterator, or one
     * holding only unrendered or empty tokens, gives true. The iterator is advanced, so render
     * needs a fresh one.
     */
    public final boolean isEmpty( final Iterator<? extends Token> tokens ) {
        while ( tokens.hasNext() ) {
            Token token = tokens.next();
            final com.bralatix.sdk.token.Token sdkToken = token.getToken( this );
            final TokenRenderer tokenRenderer = token.getRenderer( getTokenRendererSet() );
            if ( tokenRenderer != null && ! tokenRenderer.isEmpty( sdkToken, this ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean hasOption( final RenderOption option ) {
        return options.contains( option );
    }

    @Override
    public final Set<? extends RenderOption> getRenderOptions() {
        return ImmutableSet.copyOf( options );
    }

    /**
     * A null option is logged as a warning and otherwise ignored.
     */
    public final void setRenderOption( final RenderOption option, final boolean on ) {
        if ( option == null ) {
            Debug.logWarning( Debug.render, new NullPointerException(), "no RenderOption specified" );
            return;
        }
        if ( on ) {
            this.options.add( option );
        } else {
            this.options.remove( option );
        }
    }

    public final RsStringMapper getStringMapper() {
        return mapper;
    }

    /**
     * Both casts assume the context and journal request are the internal implementations; any
     * other type throws ClassCastException.
     */
    public final Context_ ctx() {
        return (Context_) getContext();
    }

    protected final JournalRequest_ jreq() {
        return (JournalRequest_) getJournalRequest();
    }

    @Override
    public final TextFormat getOutputTextFormat() {
        if ( format == null ) {
            format = getTokenRendererSet().getTextFormat();
        }
        return format;
    }

    @Override
    public final Resource changeOutputTextFormat( final TextFormat newFormat ) {
        if ( format == newFormat ) {
            return ResourceUtil.NO_OP_RESOURCE;
        }
        final TextFormat oldFormat = format;
        format = newFormat;
        return ResourceUtil.createResourceWithTaskOnClose(
                () -> format = oldFormat
        );
    }

    @Override
    public final Appendable applyOutputTextFormat( final Appendable out ) {
        // For HTML output the appendable is wrapped so text goes out literally, with line-break
        // handling taken from the context; other formats get the same appendable back.
        if ( getOutputTextFormat().isHtml() ) {
            return HtmlUtil.getLiteralAppendable(
                    out,
                    HtmlUtil.getNonSpaceBreaksHtml( getContext() )
            );
        } else {
            return out;
        }
    }

}
