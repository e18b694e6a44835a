/*
 * Renders a token by rebuilding its rapid selector text. The token's rapid selector expression is
 * read in text-only format, parsed by RsProcessor against a URLspec pointing at the token's own
 * entry, and printed back through a string mapper that rewrites attachment URLs to mapped entry
 * ids. The mapper reads a TractionIdMapper that callers place in the context's shared data with
 * setMapper before rendering. Without a mapper, every id maps to itself and URLs are left
 * unchanged. A RuntimeException during parsing or printing falls back to the token's plain rapid
 * selector output and logs an error.
 */
package tsi.sdk.token;

import com.google.common.annotations.Beta;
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
 * Renders the rapid selector format of a token, rewriting attachment URLs so that
 * they point to the entry ids given by the {@link TractionIdMapper} stored in the context.
 */
@Beta
public final class IdMappingRSRenderer extends RSRenderer {

    /**
     * Key in the context's shared data; setMapper and getMapper must use this same key for the
     * mapper to be found.
     */
    private static final String PROP_NAME_MAPPER = "TractionIdMapper";
    
    
    /**
     * Mapper used when printing the parsed response: it renders labels, projects and URLs in
     * generic form and maps attachment entry ids. Text passes through unescaped, and the lookups
     * this renderer never uses throw UnsupportedOperationException.
     */
    private static final class IdMappingRsStringMapper extends RsStringMapper {

        private final TokenContext tokenContext;

        private IdMappingRsStringMapper(TokenContext tokenContext) {
            this.tokenContext = tokenContext;
        }

        @Override
        public final String getGenericToken(String key, TokenType type) {
            throw new UnsupportedOperationException(); // Not needed
        }

        @Override
        public final String escapeText(String str) {
            return str;  // Let the renderer escape the text if it needs so.
        }
        
        @Override
        public final String unescapeText(String str) {
            return str;  // Let the renderer escape the text if it needs so.
        }

        @Override
        public final String getGenericLabel(RsProjectTypeValue ptv) {
            // A value with neither type nor value is a bare project reference and renders as "::"
            // plus the project name, e.g. project "Docs" gives "::Docs"; a null name gives null
            // rather than "::null".
            if ((ptv.type == null) && (ptv.value == null)) {
                String ret = getGenericProject(ptv.projectName);
                if (ret != null) {
                    ret = "::" + ret;
                }
                return ret;
            } else {
                // Any other label is formatted relative to the project of the entry the token
                // belongs to.
                return Engine.atoms.getLabelName(null, ptv).getRapidSelectorFormat(tokenContext.getTractionId().getProject());
            }
        }

        @Override
        public final String getGenericProject(Project project) {
            return project.getName();
        }        

        @Override
        public final String getGenericUrl(String url) {
            // If this is mapped attachment path then map the ID
            if (StringUtils.isEmpty(url) || url.charAt(0) != '/') {
                // Only absolute paths starting with '/' can be attachment paths; null, empty and
                // relative URLs are returned as given.
                return url; // no match
            }
            Matcher m = PATH_PROJECT_ATTACHMENTS.matcher(url);
            if (!m.matches()) {
                return url; // No match
            }
            // Group 3 is the part after the project segment; if it is null or only a single
            // character, no entry number follows and the URL is kept.
            final String entryNumberEtc = m.group(3);
            if (entryNumberEtc == null || entryNumberEtc.length() <= 1) {
                return url; // probably not correct path, entry not specified
            }
            // Group 2 holds the project id or name from the path.
            final Project_ p = Engine.atoms.getProjectFromIdOrName(m.group(2));
            // Splits "/<entry>" from the optional remainder; zero or a number with a leading zero
            // does not match, so such URLs are kept.
            m = PATH_ENTRY_NUMBER_AND_REMAINDER.matcher(entryNumberEtc);
            if (!m.matches()) {
                return url; // No match
            }
            // The pattern guarantees digits, and the conversion falls back to 0 when they cannot
            // be converted.
            final int entryNumber = NativeTypeConversion.stringToInt(m.group(1), 0);
            TractionId_ oldEntryId = p.getEntryId(entryNumber);
            TractionId_ newEntryId = getMappedId(tokenContext.getContext(), oldEntryId);
            // With no mapper, or a mapper returning the same id, the URL is kept as given.
            if (oldEntryId.equals(newEntryId)) {
                return url; // probably already mapped
            }
            // Example: for an entry part of "/12/img.png" with entry 12 mapped to entry 40 of
            // another project, the result is "/db/attachments/" plus that project's safe file name
            // plus "/40/img.png".
            StringBuilder attachUrl = new StringBuilder();
            attachUrl.append("/db/attachments/");
            attachUrl.append(newEntryId.project().toSafeFileName());
            attachUrl.append("/");
            attachUrl.append(newEntryId.getEntry());
            String remainder = m.group(2);
            if (StringUtils.isNotEmpty(remainder)) {
                attachUrl.append(remainder);
            }
            return attachUrl.toString();
        }
        
        @Override
        public final String getGenericProjectUrl(Project p, TokenType t, String path) {
            throw new UnsupportedOperationException(); // Not needed
        }
        
        @Override
        public final String getSpecificString(String key, TokenType type) {
            throw new UnsupportedOperationException(); // Not needed
        }

    }

    /**
     * A new mapper is created for each call, bound to the given token context.
     */
    private static final RsStringMapper getRsStringMapper(TokenContext tokenContext) {
        return new IdMappingRsStringMapper(tokenContext);
    }
    
    /**
     * Must be called on the context before rendering for attachment URLs to be rewritten.
     */
    public static final void setMapper(Context context, TractionIdMapper idMapper) {
        context.getSharedData().put(PROP_NAME_MAPPER, idMapper);
    }
    
    /**
     * The result may be null when no mapper was stored; getMappedId treats that as identity
     * mapping.
     */
    public static final TractionIdMapper getMapper(Context context) {
        return context.getSharedData().get(PROP_NAME_MAPPER, TractionIdMapper.class);
    }
    
    
    /**
     * Casts the id to TractionId_, so callers must pass that implementation; with no mapper the
     * same id is returned, which is what makes getGenericUrl leave a URL unchanged.
     */
    public static final TractionId_ getMappedId(Context context, TractionId id) {
        TractionIdMapper idMapper = getMapper(context);
        if (idMapper == null) {
            return (TractionId_) id;
        } else {
            return idMapper.get((TractionId_) id);
        }
    }

    @Override
    public final void render(Token token, TokenContext tokenContext,
            PrintWriter out) {
        printUpdatedRapidSelectorFormat(token, tokenContext, out);
    }

    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext) {
        // There will always be some text
        return false;
    }

    /**
     * Matches "/" then a positive entry number then an optional "/..." remainder, e.g. "/12/a.png"
     * gives group 1 "12" and group 2 "/a.png", while "/012" does not match.
     */
    private static final Pattern PATH_ENTRY_NUMBER_AND_REMAINDER = Pattern.compile(
            "/([1-9][0-9]*)(/.*)?");

    private final void printUpdatedRapidSelectorFormat(Token token,
            TokenContext tokenContext, PrintWriter out) {
        // RsException is not declared by the implementation method, so it is unchecked and is
        // caught here together with cast failures, leaving the unmapped text in the output instead
        // of failing the render.
        try {
            printUpdatedRapidSelectorFormatImpl(token, tokenContext, out);
        } catch (RuntimeException e) {
            token.printRapidSelectorFormat(tokenContext, out);
            Debug.logError(e, "Unable to process original rapid selector format for " + token);
        }
    }

    private final void printUpdatedRapidSelectorFormatImpl(Token token,
            TokenContext tokenContext, PrintWriter out) {
        RsResponse response;
        // The expression is parsed first; the response is then printed through the id-mapping
        // string mapper.
        response = defaultParseRs(token, tokenContext);
        response.printGenericRsText(out, getRsStringMapper(tokenContext));
    }

    /**
     * Starts from a copy of the context's URLspec and sets the project key and record number of
     * the token's entry, giving the parser that entry as its base.
     */
    private final URLspec getURLspec(TokenContext tokenContext) {
        URLspec url = ((Context_) tokenContext.getContext()).urlspec.copy();
        TractionId entryId = tokenContext.getTractionId();
        url.setProj(entryId.getProject().getKey());
        url.setRec(String.valueOf(entryId.getEntry()));
        return url;
    }

    private final RsResponse defaultParseRs(Token token, TokenContext tokenContext) throws RsException {
        final String rsExpr;
        // Text-only output format applies only while the expression is read, since the Resource is
        // closed at the end of the try block.
        try (Resource formatChange = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
            rsExpr = token.getRapidSelectorFormat(tokenContext);
        }
        // The expression is resolved against the entry's URLspec and entry info, so references
        // relative to the current entry can be resolved.
        return RsProcessor.lookup(rsExpr, new RsContext(getURLspec(tokenContext), entryInfo(tokenContext)), 1,
                1610612735);
    }

    /**
     * The entry must be an AbstractEntry; any other type raises ClassCastException, which the
     * fallback in printUpdatedRapidSelectorFormat catches.
     */
    private final EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo(TokenContext tokenContext) {
        return ((AbstractEntry) tokenContext.getEntry()).getEntryInfo();
    }

}
