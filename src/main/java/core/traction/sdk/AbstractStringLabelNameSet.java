package core.traction.sdk;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

/** Base class for {@link LabelNameSet}
 * implementations whose underlying
 * data is string-based.
 *
 */
public abstract class AbstractStringLabelNameSet extends AbstractSimpleLabelNameSet<String> {

	/**
	 * The supplier must return names sorted case-insensitively, or the binary search for the first
	 * code point is invalid. Returns the first raw name that matches after whitespace removal,
	 * ignoring case, or null.
	 */
	protected static final String getLabelNameDataByBinaryStringSearch(String name, Supplier<List<String>> getCaseInsensitiveSortedNames) {

		/*
    	 * The user may supply many different variants
    	 * on the label name, so we must take several
    	 * steps to ensure there are no surprises with
    	 * our names.
    	 */
    	String compareName = StringUtil.removeWhitespace(StringUtil.removeAll(name, " \"'"), true);

        // A name made only of spaces, quotes and whitespace cannot match anything.
        if (StringUtils.isEmpty(compareName)) {
			return null;
        }

		List<String> rawNames = getCaseInsensitiveSortedNames.get();
    	if (rawNames.isEmpty()) {
      		return null;
      	}

		// Example: "My Label" becomes "MyLabel", the search jumps to the first name starting with
		// 'm' or 'M', and candidates are compared with whitespace removed.
		int firstCodePoint = compareName.codePointAt(0);

		int startIndex = StringUtil.caseInsensitiveBinarySearchFirstCodePoint(rawNames, firstCodePoint);
		if (startIndex >= 0) {
			return rawNames
				.subList(startIndex, rawNames.size())
				.stream()
				.filter(StringUtil.startsWithCodePointCaseInsensitiveCodePointMatcher(firstCodePoint))
				// This search just for code-point isn't ideal, but it should be sufficient and
				// should avoid a ton of excess duplication of the data in the set.
				// From a consumer standpoint, we'll "dedupe" the name based upon equals-ignore-case.
				.filter(rawName -> 
					compareName.equalsIgnoreCase(StringUtil.removeWhitespace(rawName, true)))
				.findFirst()
				.orElse(null);
		}
		return null;
	}

	private final Function<String, LabelName_> defaultProvider = new Function<String, LabelName_>() {

		@Override
		public final LabelName_ apply(String nameStr) {
			// The lookup key is the prefix plus the raw name, for example "type:" + "name", or
			// just the name for topics.
			return project.getLabelName(labelNameLookupPrefix + nameStr);
		}
	};

	protected final String labelNameLookupPrefix;

	protected AbstractStringLabelNameSet(
			Context_ 	ctx,
			Project_ 	 	project,
			String 		typePrefix) {

		super(ctx, project, typePrefix);
		labelNameLookupPrefix = getLabelNameLookupPrefix(typePrefix);
	}
	    
    private static final String getLabelNameLookupPrefix(String typePrefix) {
    	// A null prefix is treated the same as the topic type.
    	if (typePrefix == null || typePrefix.equals(LabelType.TOPIC.name)) {
    		// the topic is the empty prefix. Thus, "topic:this_name_blah_blah" is not valid.
    		return "";
    	}
    	else {
    		return typePrefix + ":";
    	}
    }

    @Override
    protected String getLabelNameData(String name) {
    	return getLabelNameDataByBinaryStringSearch(name, this::getRawLabelNames);
    }

    @Override
    protected Function<String, LabelName_> getLabelNameProvider() {
    	return defaultProvider;
    }
}
