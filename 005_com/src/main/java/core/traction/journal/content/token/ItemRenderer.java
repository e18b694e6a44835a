/*
 * Turns a sequence of content tokens into text for one item of an entry, acting as the
 * TokenContext that each token and its renderer consult. The renderer set is resolved lazily: a
 * set passed to the constructor or setter is used, otherwise it comes from the journal request, or
 * the html set when there is no request. render and isEmpty both walk the tokens, asking each for
 * its render-time token via getToken(this) and for its renderer from the current set, and both
 * skip tokens whose renderer is null. Subclasses supply the item id, entry info, moderation mode
 * and raw title lookup, while render options and the string mapper are per-instance state shared
 * with renderers.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.RenderOption;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.EntryInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.Iterator;

import tsi.config.ConfigurationManager;
import tsi.rs.RsAtomStringMapper;
import tsi.rs.RsStringMapper;
import tsi.sdk.CheckDraft;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;

public abstract class ItemRenderer implements TokenContext
{
    /**
     * Null means not yet resolved; getTokenRendererSet fills it on first use, so passing null to
     * the constructor or setter defers the choice until then.
     */
    private TokenRendererSet renderer;
    /**
     * This mutable set is handed out directly by getRenderOptions, so changes made through
     * setRenderOption are seen by any holder of it. It starts empty.
     */
    private final EnumSet<RenderOption> options = EnumSet.noneOf(RenderOption.class);
    /**
     * One mapper per renderer instance, returned by getStringMapper. LinkToken uses it to map raw
     * URLs and expressions.
     */
    private final RsStringMapper mapper = new RsAtomStringMapper();

    public ItemRenderer(TokenRendererSet renderer)
    {
        this.renderer = renderer;
    }

    @Override
    public final TokenRendererSet getTokenRendererSet()
    {
        // The set is resolved once and cached. Later calls return the same set until
        // setTokenRendererSet replaces it.
        if(renderer == null)
            renderer = getInitialTokenRendererSet();
        return renderer;
    }

    public abstract ModerationMode getModerationMode(Project project);

    public void setTokenRendererSet(TokenRendererSet renderer)
    {
        this.renderer = renderer;
    }

    private final TokenRendererSet getInitialTokenRendererSet()
    {
        CJournalRequest jrequest = getJournalRequest();
        // Without a journal request there is no configured renderer name, so the html set from the
        // token factory is used.
        if(jrequest == null)
        {
            Debug.render.println("No JournalRequest for ItemRenderer; defaulting to ", "html");
            return ConfigurationManager.getTokenFactory().getSet("html", null);
        }
        return JournalRequest_.getTokenRendererSet(jrequest);
    }

    @Override
    public final boolean getIncludeItemIds()
    {
        return true;
    }

    @Override
    public abstract int getItemId();

    @Override
    public final boolean isTitle()
    {
        // Item id 0 is treated as the entry's title item.
        return getItemId() == 0;
    }

    @Override
    public final TractionId getTractionId()
    {
        // Prefers the loaded entry's id. Otherwise it looks the id up from the entry info's fully
        // qualified id, so getEntryInfo must not return null whenever getEntry does.
        Entry entry = getEntry();
        if(entry != null)
            return entry.getTractionId();
        else
            return Engine.atoms.getEntryId(getEntryInfo().getFqid());
    }

    protected abstract EntryInfo<?,?,?,?,?,?,?> getEntryInfo();

    protected final TractionSecurityManager_ security()
    {
        return ctx().security();
    }

    @Override
    public final String getEntryTitle(TractionId id)
    {
        //NOTE: The title is hidden when a security manager is present and
        //      denies read access to the entry.
        TractionSecurityManager_ security = security();
        if(security != null && !security.checkReadQ(id, CheckDraft.PERMISSION))
            return null;
        return getTitle_(id);
    }

    protected abstract String getTitle_(TractionId id);

    protected final CJournalRequest getTitleRendererJournalRequest(CJournalRequest jrequest)
    {
        //NOTE: Titles are rendered with the html renderer; the request is
        //      copied only if it uses a different renderer.
        if("html".equals(jrequest.getRenderer()))
            return jrequest;
        JournalRequest jreq = jrequest.copy();
        jreq.setRenderer("html");
        return jreq;
    }

    /**
     * Writes each token's output in iterator order. The renderer set is fetched for each token,
     * and the first fetch also triggers the lazy resolution.
     */
    private final void render(Iterator<? extends Token> tokens, PrintWriter out) throws IOException
    {
        while(tokens.hasNext())
        {
            Token        token = tokens.next();
            com.bralatix.sdk.token.Token renderToken = token.getToken(this);
            TokenRenderer rend = token.getRenderer(getTokenRendererSet());

            // Tokens that the current set has no renderer for produce no output.
            if(rend == null)
                continue;

            rend.render(renderToken, this, out);
        }
    }

    public final String render(Iterator<? extends Token> tokens)
    {
        // The meter is ended in finally, so the timing is recorded both on success and when an
        // IOException is caught.
        long meter = Meter.contentItemRender.start();
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            render(tokens, pw);
            // The flush pushes everything the renderers wrote through the PrintWriter into the
            // StringWriter before it is read.
            pw.flush();
            return sw.toString();
        }
        catch(IOException e)
        {
            // A failed render yields an empty string rather than partial output, and the error is
            // logged using this renderer's toString.
            Debug.logError(e, "Unable to complete rendering of " + this);
            return "";
        }
        finally
        {
            Meter.contentItemRender.end(meter);
        }
    }

    /**
     * Returns true when every token either has no renderer or its renderer reports it empty, and
     * an empty iterator also gives true. It stops at the first non-empty token, so the iterator
     * may be left partly consumed.
     */
    public final boolean isEmpty(Iterator<? extends Token> tokens)
    {
        while(tokens.hasNext())
        {
            Token        token = tokens.next();
            com.bralatix.sdk.token.Token t = token.getToken(this);
            TokenRenderer rend = token.getRenderer(getTokenRendererSet());

            if(rend == null)
                continue;

            if(!rend.isEmpty(t, this))
                return false;
        }
        return true;
    }

    @Override
    public final EnumSet<RenderOption> getRenderOptions()
    {
        return options;
    }

    public final void setRenderOption(RenderOption option, boolean on)
    {
        if(on)
            options.add(option);
        else
            options.remove(option);
    }


    public final RsStringMapper getStringMapper()
    {
        return mapper;
    }

    public final Context_ ctx()
    {
        // Casts getContext() to Context_, so a context of another type throws ClassCastException
        // here and in security().
        return (Context_) getContext();
    }
}
