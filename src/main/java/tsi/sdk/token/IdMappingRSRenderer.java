package tsi.sdk.token;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.RSRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionIdMapper;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;

import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsContext;
import tsi.rs.RsException;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectTypeValue;
import tsi.rs.RsResponse;
import tsi.rs.RsStringMapper;
import tsi.sdk.Context_;
import tsi.view.URLspec;

/**
 * A renderer that parses tokens and renders them using the rapid selector format, updating attachment URLs
 * to reflect the entries mapped by the {@link TractionIdMapper} stored in the context.
 * 
 * <p/>
 * If the updated output cannot be produced, the original rapid selector format of the token is printed instead.
 */
@Beta
public final class IdMappingRSRenderer extends RSRenderer
{
    /**
     * Key under which the mapper is stored in the context's shared data; setMapper and getMapper
     * must use the same key, or lookups return null and ids pass through unmapped.
     */
    private static final String PROP_NAME_MAPPER = "TractionIdMapper";
    
    /**
     * Stores the given {@link TractionIdMapper} in the given {@link Context} for use by {@link IdMappingRSRenderer} in calls to
     * {@link #getMappedId(Context, TractionId)}.
     * 
     * @param context the context
     * @param idMapper the mapper
     * 
     * @see #getMapper(Context)
     * @see #getMappedId(Context, TractionId)
     */
    public static final void setMapper(final Context context, final TractionIdMapper idMapper)
    {
        context.getSharedData().put(PROP_NAME_MAPPER, idMapper);
    }
    
    /**
     * Returns the given {@link TractionIdMapper} that was previously stored in the {@link Context} via {@link #setMapper(Context, TractionIdMapper)} or
     * {@code null} if none was set.
     * 
     * @param context the context
     * @return the mapper
     * 
     * @see #setMapper(Context, TractionIdMapper)
     * @see #getMappedId(Context, TractionId)
     */
    public static final TractionIdMapper getMapper(final Context context)
    {
        return context.getSharedData().get(PROP_NAME_MAPPER, TractionIdMapper.class);
    }
    
    /**
     * Allows other components to query {@link IdMappingRSRenderer} to determine the mapped value of an arbitrary {@link TractionId}.
     * 
     * @param context the context
     * @param id the original id
     * @return the original id if there is no mapper, otherwise the mapped value
     */
    public static final TractionId_ getMappedId(final Context context, final TractionId id)
    {
        final TractionIdMapper idMapper = getMapper(context);
        // With no mapper the id is returned unchanged, so callers compare the result with the
        // input to see whether anything was remapped. The cast to TractionId_ throws
        // ClassCastException if a different TractionId implementation is passed.
        return idMapper == null ? (TractionId_) id : idMapper.get((TractionId_) id);
    }
    
    /**
     * Mapper used when reprinting a parsed rapid selector expression. Text passes through
     * unescaped and only attachment URLs are rewritten; the token and project-URL callbacks are
     * not supported here.
     */
    private static final class IdMappingRsStringMapper extends tsi.rs.RsStringMapper
    {
        private final TokenContext tokenContext;
        
        private IdMappingRsStringMapper(final TokenContext tokenContext)
        {
            this.tokenContext = tokenContext;
        }
        
        @Override
        public final String getGenericToken(final String tokenCode, final tsi.rs.RsStringMapper.TokenType forObj)
        {
            // Throwing here, inside rendering, is caught by printUpdatedRapidSelectorFormat, which
            // falls back to the token's original rapid selector format.
            throw new UnsupportedOperationException();
        }
        
        @Override
        public final String escapeText(final String text)
        {
            return text;
        }
        
        @Override
        public final String unescapeText(final String text)
        {
            return text;
        }
        
        @Override
        public final String getGenericLabel(final RsProjectTypeValue ptv)
        {
            // A value with neither type nor value names only a project. For a project with no name
            // the result is null and no prefix is added.
            if (ptv.type == null && ptv.value == null)
            {
                String ret = getGenericProject(ptv.projectName);
                if (ret != null)
                {
                    // A project-only label is prefixed with "::"
                    ret = "::" + ret;
                }
                return ret;
            }
            // Labels are rendered relative to the project of the entry being rendered, so labels
            // from that project may print in a shorter form.
            return Engine.atoms.getLabelName(null, ptv).getRapidSelectorFormat(tokenContext.getTractionId().getProject());
        }
        
        @Override
        public final String getGenericProject(final Project project)
        {
            return project.getName();
        }
        
        @Override
        public final String getGenericUrl(final String url)
        {
            // Map attachment links if the target entry has been mapped
            Matcher m;
            // Only site-relative paths under the attachments pattern are rewritten; empty,
            // absolute or unmatched URLs are returned unchanged at the end.
            if (!StringUtils.isEmpty(url) && url.charAt(0) == '/' && (m = PATH_PROJECT_ATTACHMENTS.matcher(url)).matches())
            {
                // /db/attachments/<project>/<entry-number>/optional/remainder
                final String entryNumberEtc = m.group(3);
                // A length above 1 rules out a lone "/" with no entry number after it.
                if (entryNumberEtc != null && entryNumberEtc.length() > 1)
                {
                    final Project_ p = Engine.atoms.getProjectFromIdOrName(m.group(2));
                    if ((m = PATH_ENTRY_NUMBER_AND_REMAINDER.matcher(entryNumberEtc)).matches())
                    {
                        // The pattern only admits numbers with no leading zero, so 0 is returned
                        // only if the digits overflow an int.
                        final int entryNumber = NativeTypeConversion.stringToInt(m.group(1), 0);
                        final TractionId_ oldEntryId = p.getEntryId(entryNumber);
                        final TractionId_ newEntryId = getMappedId(tokenContext.getContext(), oldEntryId);
                        // If the entry is unmapped, the original URL is kept as written rather
                        // than rebuilt. For example, "/db/attachments/P/12/a.png" becomes
                        // ".../<new project>/<new entry>/a.png" only when entry 12 maps to a
                        // different id.
                        if (!oldEntryId.equals(newEntryId))
                        {
                            final StringBuilder attachUrl = new StringBuilder();
                            attachUrl.append("/db/attachments/");
                            attachUrl.append(newEntryId.project().toSafeFileName()).append("/").append(newEntryId.getEntry());
                            final String remainder = m.group(2);
                            // The remainder keeps its leading "/", so it is appended directly.
                            if (StringUtils.isNotEmpty(remainder))
                            {
                                attachUrl.append(remainder);
                            }
                            return attachUrl.toString();
                        }
                    }
                }
            }
            return url;
        }
        
        @Override
        public final String getGenericProjectUrl(final Project p, final tsi.rs.RsStringMapper.TokenType forType, final String destinationUrl)
        {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public final String getSpecificString(final String code, final tsi.rs.RsStringMapper.TokenType forType)
        {
            throw new UnsupportedOperationException();
        }
    }
    
    private final static RsStringMapper getRsStringMapper(final TokenContext tokenContext)
    {
        return new IdMappingRsStringMapper(tokenContext);
    }
    
    public IdMappingRSRenderer(final Configuration config)
    {
        super(config);
    }
    
    @Override
    public final void render(final Token token, final TokenContext tokenContext, final PrintWriter intoWriter)
    {
        printUpdatedRapidSelectorFormat(token, tokenContext, intoWriter);
    }
    
    @Override
    public final boolean isEmpty(final Token token, final TokenContext tokenContext)
    {
        // Always false, so this token is rendered even when its parsed content would be blank.
        return false;
    }
    
    private final void printUpdatedRapidSelectorFormat(final Token token, final TokenContext tokenContext, final PrintWriter intoWriter)
    {
        // Any runtime failure while parsing or remapping falls back to printing the token
        // unchanged, so output is never lost; the error is only logged.
        try
        {
            printUpdatedRapidSelectorFormatImpl(token, tokenContext, intoWriter);
        }
        catch (final RuntimeException e)
        {
            token.printRapidSelectorFormat(tokenContext, intoWriter);
            Debug.logError(e, "Unable to process original rapid selector format for " + token);
        }
    }
    
    private final void printUpdatedRapidSelectorFormatImpl(final Token token, final TokenContext tokenContext, final PrintWriter intoWriter)
    {
        final RsResponse response = defaultParseRs(token, tokenContext);
        final RsStringMapper rsMapper = getRsStringMapper(tokenContext);
        response.printGenericRsText(intoWriter, rsMapper);
    }
    
    private final URLspec getURLspec(final TokenContext tokenContext)
    {
        // A copy is taken so that setting the project and record for this entry does not change
        // the context's shared URLspec.
        final URLspec url = ((Context_) tokenContext.getContext()).urlspec.copy();
        final TractionId entryId = tokenContext.getTractionId();
        url.setProj(entryId.getProject().getKey());
        url.setRec(String.valueOf(entryId.getEntry()));
        return url;
    }
    
    /**
     * Group 1 is a positive entry number with no leading zeros; optional group 2 is the rest of
     * the path, starting with "/".
     */
    private final static Pattern PATH_ENTRY_NUMBER_AND_REMAINDER = Pattern.compile("/([1-9][0-9]*)(/.*)?"); // group 1: entry number, 2: remainder
    
    private final RsResponse defaultParseRs(final Token token, final TokenContext tokenContext) throws RsException
    {
        final String rsExpr;
        // The expression is read as plain text so output formatting does not leak into the string
        // being parsed; the resource restores the previous format when the block ends.
        try (final Resource formatChange = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY))
        {
            rsExpr = token.getRapidSelectorFormat(tokenContext);
        }
        return RsProcessor.lookup(rsExpr, new RsContext(getURLspec(tokenContext), entryInfo(tokenContext)), 1,
                1610612735);
    }
    
    /**
     * Assumes the context's entry is an AbstractEntry; any other type throws ClassCastException,
     * which leads to the fallback output.
     */
    private final EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo(final TokenContext tokenContext)
    {
        return ((AbstractEntry) tokenContext.getEntry()).getEntryInfo();
    }
}
