package tsi.util;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TranscludeOption;
import com.bralatix.sdk.util.IOUtil;

import core.traction.journal.atom.TractionId_;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProcessor;

public class RsExpressionUtil {

	/**
	 * Every RS expression is wrapped in these two markers.
	 */
	public static final String RS_EXPRESSION_START = "[[";
	
	public static final String RS_EXPRESSION_END = "]]";
	
    /**
     * Writes the given Rapid Selector expression block in RS block
     * format with the internal keyword prepended.
     * @param block the rapid selector block to write (just do not put
     *        in the "[[" and "]]")
     * @param writer the writer to write to
     */
    public static final void writeInternalRsBlock(
    	final String block, final Writer writer) throws IOException {
    	
    	writer.write(RS_EXPRESSION_START);
    	writer.write("It3y3It");
    	writer.write(' ');
    	writer.write(block);
    	writer.write(RS_EXPRESSION_END);
    	
    }

    /**
     * Returns an RS block with the internal keyword prepended.
     * @param block the rapid selector block (do not put in the "[[" and "]]")
     * @return the RS block
     */
    public static final String getInternalRsBlock(final String block) {
    	
    	// Same text as writeInternalRsBlock, built as a string.
    	return (RS_EXPRESSION_START + "It3y3It" +
    			' ' + block + RS_EXPRESSION_END);
    	
    }

    public static final void writeRsBlock(
    	final String block, final Writer writer) throws IOException {
    	
    	writer.write(RS_EXPRESSION_START);
    	writer.write(block);
    	writer.write(RS_EXPRESSION_END);
    	
    }

    public static final String getEntryLabelRsExpression(
    	TractionId_ entryLabelTarget)
    {

        return entryLabelTarget.getLabelName().getRapidSelectorFormat();
        
    }

    /**
     * Returns the RS expression of a token with the given name and no properties,
     * e.g. "[[/token erasedtitle]]".
     */
    public static final String getRsToken(final String tokenName)
    {
        return RS_EXPRESSION_START + "/token " + tokenName + RS_EXPRESSION_END;
    }

    /**
     * Returns the RS expression applying a status change to the given entries, e.g.
     * "[[ Dev12 Dev14 /publish ]]" or "[[ Dev12 /set hidden true ]]". The targets come first so
     * that a keyword taking arguments (set) does not read them as its own.
     */
    public static final String getModerationExpression(
    	final NewStatusChange.StatusChangeKeyword keyword, final Iterable<? extends TractionId> targets)
    {
        final StringBuilder ret = new StringBuilder(RS_EXPRESSION_START);
        for (final TractionId target : targets) {
            ret.append(' ').append(target.toString());
        }
        return ret.append(" /").append(keyword.getRapidSelectorExpression())
        	.append(' ').append(RS_EXPRESSION_END).toString();
    }

    public static final String getSelfPublishRsExpression()
    {

        return RS_EXPRESSION_START +
        	"/publish" + RS_EXPRESSION_END;
    }

	/**
	 * Whether a reference label asks to show the target's title: "!)*(" (title and id) or
	 * "!)|(" (title only); no label shows both.
	 */
	public static final boolean showTitle(final String label)
	{
		return label == null || "!)*(".equals(label) || "!)|(".equals(label);
	}

	/**
	 * Whether a reference label asks to show the target's id: "!)*(" (title and id) or
	 * "!)#(" (id only); no label shows both.
	 */
	public static final boolean showId(final String label)
	{
		return label == null || "!)*(".equals(label) || "!)#(".equals(label);
	}

	/**
	 * The transclude option a reference label asks for: "!)#(" (id only), "!)*(" (title and id),
	 * "!)|(" (title only); no label, or any other, gives null.
	 */
	public static final TranscludeOption getTranscludeOptionFromLabelText(final String label)
	{
		return switch (label) {
		case "!)#(" -> TranscludeOption.NoTitle;
		case "!)*(" -> TranscludeOption.WithTitle;
		case "!)|(" -> TranscludeOption.OnlyTitle;
		case null, default -> null;
		};
	}

	/**
	 * Prints a reference in Rapid Selector format: the target as typed, then its label in single
	 * quotes ('*', '#' or '|' for a transclude option, as RsUrlLabel parses them), then the token
	 * attributes as name='value' pairs.
	 */
	public static final boolean printReferenceTokenRapidSelectorFormat(final ReferenceToken token,
		final TokenContext tokenContext, final Appendable out, final Map<String, String> attributes)
	{
		IOUtil.runIOOperationSafe(() -> {
			final Appendable formattedOut = tokenContext.applyOutputTextFormat(out);
			formattedOut.append(token.getTargetAsTyped());
			final TranscludeOption transclude = token.getTranscludeOption();
			final String label = token.getLabel();
			if (transclude != null) {
				formattedOut.append(" '").append(switch (transclude) {
				case NoTitle -> RsProcessor.LABEL_NO_TRANS;
				case WithTitle -> RsProcessor.LABEL_W_TITLE;
				case OnlyTitle -> RsProcessor.LABEL_TITLE_ONLY;
				}).append('\'');
			} else if (StringUtils.isNotEmpty(label)) {
				formattedOut.append(" '");
				TokenRenderer.printLinkTokenLinkTextAttributeValue(formattedOut, label);
				formattedOut.append('\'');
			}
			TokenRenderer.printTokenAttributesForRapidSelectorFormat(formattedOut, attributes);
		});
		return true;
	}

	/** The value escaped for a single-quoted token attribute. */
	private static final String getSafeTokenAttributeValue(final String val)
	{
		final StringBuilder ret = new StringBuilder();
		TokenRenderer.printTokenAttributeValue(ret, val);
		return ret.toString();
	}

	/**
	 * Gets rs marker for a message item.
	 */
	public static final String getItemMarker(final Item curitem)
	{
		// The "0" is written between the start marker and the item id.
		return RS_EXPRESSION_START + "0" + curitem.getId() + RS_EXPRESSION_END;
	}

	/**
	 * Writes one "[[ label ]]" per label back to back with no separator; returns "" when there are
	 * none.
	 */
	public static final String getItemLabelsRsExpressions(final Iterable<LabelName> editableLabels, 
		final Project entryProject)
	{
		if (editableLabels == null)
		{
			return "";
		}
		
		final Iterator<LabelName>l = editableLabels.iterator();
		if (!l.hasNext())
		{
			return "";
		}
		
		final StringBuilder ret = new StringBuilder();
		ret.append(RS_EXPRESSION_START).append(' ');
		ret.append(l.next().getRapidSelectorFormat(entryProject));
		ret.append(' ').append(RS_EXPRESSION_END);
		
		while (l.hasNext())
		{
			ret.append(RS_EXPRESSION_START).append(' ');
			ret.append(l.next().getRapidSelectorFormat(entryProject));
			ret.append(' ').append(RS_EXPRESSION_END);
		}
		return ret.toString();
	}

    /**
     * @param opRSKeyword the RS Keyword for the type of operation
     * @param targetID the ID to name, may be null
     * @param projName if using an id, this is the project of the id
     * @param curName the current name of the target
     * @param newName if doing a rename, this is the new name, otherwise null
     * @return the actual expression (with "[[" and "]]" around it)
     */
    public static final String getNameOperationRsExpression(
    	final String opRSKeyword, final TractionId targetID,
    	final String projName, final String curName, final String newName) {
    	
        final StringBuilder nameExpr = new StringBuilder();
        nameExpr.append(RS_EXPRESSION_START).append(" /").append(opRSKeyword)
                .append(' ');
        if (targetID != null) {
        	
            nameExpr.append(targetID.toString()).append(' ');
            
        }
        if (projName != null) {
        	
            nameExpr.append("::").append(projName).append(' ');
            
        }
        
        nameExpr.append('\'')
        	.append(getSafeTokenAttributeValue(curName))
        	.append('\'');
        
        // The new name is written only for "changepagename"; for other keywords it is ignored.
        if (newName != null &&
        	"changepagename".equals(opRSKeyword)) {
        	
            nameExpr.append(" '")
            	.append(getSafeTokenAttributeValue(newName))
            	.append('\'');
            
        }
        nameExpr.append(' ').append(RS_EXPRESSION_END);
        return nameExpr.toString();
		
    }
    

}
