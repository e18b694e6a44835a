/*
 * Matches an entry when any index entry type that the configuration gives it is in the type list
 * passed to the constructor. The constructor checks the list through FormParser, keeps it in its
 * given order without duplicates, and builds a comma-joined string that the print methods write. A
 * list with no recognized types throws EvalSyntaxException. At eval time the entry's classify data
 * is wrapped, so that an update, or an exact entry that is not an original, is classified as a
 * plain update.
 */
package tsi.eval;

import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tsi.config.ConfigurationManager;

public class IndexTypeFunction extends Function {

	/**
	 * treatAsUpdate is isUpdate || (isExact && !isOriginal) and is computed once per call. When it
	 * is true, each override below returns a fixed value (record type 1, not original, no custom
	 * type, names, references or property values). Otherwise the call is forwarded to the wrapped
	 * data.
	 */
	private static final <R> IndexEntryType.ClassifyEntryData getClassifyEntryData(final Operand o) {
		final boolean treatAsUpdate = o.entry.isUpdate() || o.entry.isExact() && !o.entry.isOriginal();
		return new IndexEntryType.StaticForwardingClassifyEntryData(
				o.entry.getEntryInfo().getIndexEntryTypeClassifyEntryData()) {
			@Override
			public final int getJournalRecordType() {
				if (treatAsUpdate) {
					return 1;
				}
				return super.getJournalRecordType();
			}

			@Override
			public final boolean isOriginal() {
				if (treatAsUpdate) {
					return false;
				}
				return super.isOriginal();
			}

			@Override
			public final String getCustomEntryType() {
				if (treatAsUpdate) {
					return null;
				}
				return super.getCustomEntryType();
			}

			@Override
			public final boolean isEmailReplyToEntry() {
				if (treatAsUpdate) {
					return false;
				}
				return super.isEmailReplyToEntry();
			}

			@Override
			public final boolean hasNames() {
				if (treatAsUpdate) {
					return false;
				}
				return super.hasNames();
			}

			@Override
			public final boolean hasOutgoingCustomReference(final String referenceTypeName) {
				if (treatAsUpdate) {
					return false;
				}
				return super.hasOutgoingCustomReference(referenceTypeName);
			}

			@Override
			public final boolean hasOutgoingCommentsOrTrackbacksReference() {
				if (treatAsUpdate) {
					return false;
				}
				return super.hasOutgoingCommentsOrTrackbacksReference();
			}

			@Override
			public final String toString() {
				return "[IndexTypeFunction wrapped] " + super.toString();
			}

			@Override
			public final String getEntryPropertyValue(String name) {
				if (treatAsUpdate) {
					return null;
				}
				return super.getEntryPropertyValue(name);
			}
		};
	}

	private static final Collection<String> getEntryIndexTypes(final Operand o) {
		final IndexEntryType.ClassifyEntryData data = getClassifyEntryData(o);
		return ConfigurationManager.getIndexEntryTypes().getIndexEntryTypes(data);
	}

	/**
	 * The iterable must be non-empty, since the first next() is unguarded. The constructor calls
	 * it only after its emptiness check. ["a","b"] gives "a,b".
	 */
	private static final String getTypeList(final Iterable<String> validatedTypes) {
		final Iterator<String> iter = validatedTypes.iterator();
		final StringBuilder ret = new StringBuilder(iter.next());

		while (iter.hasNext()) {
			ret.append(",");
			ret.append(iter.next());
		}

		return ret.toString();
	}

	private final Set<String> validatedTypes;
	private final String validatedTypesStr;

	public IndexTypeFunction(final String typeList, final Context c) {
		super(c);
		final List<String> validatedTypesList = FormParser.getValidEntryTypeFilter(typeList);
		if (validatedTypesList != null && !validatedTypesList.isEmpty()) {
			// The LinkedHashSet drops duplicates and keeps the first order: ["a","b","a"] becomes
			// {a,b}, which prints as "a,b".
			this.validatedTypes = new LinkedHashSet<String>(validatedTypesList);
			this.validatedTypesStr = getTypeList(validatedTypes);
		} else {
			throw new EvalSyntaxException("There are no recognized entry types in: " + typeList);
		}
	}

	@Override
	public Function.NodeType getType() {
		return Function.NodeType.INDEXTYPE;
	}

	@Override
	public Matches eval(final Operand o) {
		return new Matches(hasMatchingIndexEntryTypeNames(o));
	}

	/**
	 * Returns true on the first configured type found in the set, and logs that type.
	 */
	private final boolean hasMatchingIndexEntryTypeNames(final Operand o) {
		final Collection<String> typeNames = getEntryIndexTypes(o);
		for (final String typeName : typeNames) {
			if (validatedTypes.contains(typeName)) {
				Debug.eval.println("IndexTypeFunction matched ", typeName, " for ", o.entry);
				return true;
			}
		}
		return false;
	}

	@Override
	public SearchExpressionList getSearchExpressions(final SearchExpressionList ret, final Context prev) {
		ret.addFunction(FunctionType.TYPE);
		return ret;
	}

	@Override
	public void printPreorder(final StringBuffer result, final Context prev) {
		final boolean c = contextChange(result, prev);

		result.append("(x ");
		result.append(this.validatedTypesStr);
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	@Override
	public void printInorder(final StringBuffer result, final Context prev) {
		final boolean c = inorderContextChange(result, prev);

		result.append("x(");
		result.append(this.validatedTypesStr);
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	@Override
	public void printDisplayText(final StringBuffer result, final Context prev) {
		final boolean c = inorderContextChange(result, prev);

		result.append("indextype(");
		result.append(this.validatedTypesStr);
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	/**
	 * The current token is closed after "x(" and the next one starts with ")". The type list is
	 * not added to the tokens.
	 */
	@Override
	public void getNonLeafTokens(final NonLeafTokenSet set, final Context prev) {
		final boolean c = inOrderContextChange(set.curToken, prev);

		set.curToken.append("x(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuffer();
		set.curToken.append(")");

		if (c) {
			set.curToken.append(")");
		}
	}

}
