/*
 * Collects new label names into a batch for later creation, checking each one before it is added
 * so that an unfixable clash throws at once. Each NewLabelNameRecord is checked for a legal name
 * and given a display name and an rs lookup string. The lookup string is then checked against the
 * project through an rs lookup and against the names already in the batch. Clashes are handed to
 * the Processor, which may return a replacement name or throw. The batch list is the only mutable
 * state; it grows only through addNewLabel and is read back as copies.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.admin.LabelNameCreationException;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.sdk.UserContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.Strings;

import tsi.rs.RsColonLabel;
import tsi.rs.RsException;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectTypeValue;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.view.URLspec;

/**
 *
 * This class throws when a new collision can't be fixed, so we'll know what's
 * up effectively immediately before the batch starts getting processed.
 *
 */
public class NewLabelNameBatchManager {
	public static final char ILLEGAL_LABEL_NAME_CHAR_REPLACEMENT = '_';

	/**
	 * Callback that supplies the user context, the naming rule and the repair step for name
	 * clashes, whether with the project or within the batch.
	 */
	public interface Processor {
		/**
		 * Used to fix a collision with a label name that already exists
		 * in the project.
		 */
		public NewLabelName fixLabelNameCollision(NewLabelNameRecord newLn, NewLabelName nln, RsProjectTypeValue collision) throws LabelNameCreationException;

		/**
		 * Used to fix the case where we're trying to create a label name that
		 * already appears in the batch.
		 */
		public NewLabelName fixLabelNameCollision(NewLabelName nln, NewLabelName collision, Collection<NewLabelName> batch) throws LabelNameCreationException;

		/**
		 * Called only once, by the constructor, to attach the user to the lookup URL.
		 */
		public UserContext getUserContext();

		/**
		 * Returns true if non-topic label names must be prefixed with their
		 * type name.
		 */
		public boolean requiresFullyQualifiedNonTopicLabelName();
	}

	private final Project_ proj;
	private final Processor processor;
	/**
	 * Accepted names in the order they were added; duplicates are found with NewLabelName.equals,
	 * so lookups depend on type name and rs format only.
	 */
	private final List<NewLabelName> batch = new ArrayList<>();
	/**
	 * Null when there is no project or the URL could not be built, and findCollision then skips
	 * the project lookup entirely.
	 */
	private final URLspec urlspec;

	public NewLabelNameBatchManager(Processor processor, Project_ proj) {
		// The processor is required because every clash repair and the naming rule go through it.
		if (processor == null) throw new IllegalArgumentException();
		this.processor = processor;
		this.proj = proj;
		if (proj != null) {
			this.urlspec = urlspec(proj, processor.getUserContext());
		} else {
			this.urlspec = null;
		}
	}

	/**
	 * Pairs a requested record with its display name (fqcatname) and the rs lookup string used for
	 * clash detection.
	 */
	public static final class NewLabelName {
		private final String fqcatname;
		private final String rsformat;
		private final NewLabelNameRecord newLn;

		public NewLabelName(String fqcatname, String rsformat, NewLabelNameRecord newLn) {
			this.fqcatname = fqcatname;
			this.rsformat = rsformat;
			this.newLn = newLn;
		}

		public final String getKey() {
			return newLn.labelName.getEffectiveTypeName() + ":" + fqcatname;
		}

		public final String getFqCatName() {
			return fqcatname;
		}

		public final String getRsFormat() {
			return rsformat;
		}

		public final boolean containsIllegalCharacters() {
			return false;
		}

		public final boolean isActive() {
			return newLn.active;
		}

		public final LabelNameField getLabelNameField() {
			return newLn.labelName;
		}

		public final NewLabelNameRecord getNewLabelNameRecord() {
			return newLn;
		}

		/**
		 * We consider two label names to be equal if their type names and rs
		 * formats are equal, ignoring case.
		 */
		@Override
		public final boolean equals(Object other) {
			if (other instanceof NewLabelName) {
				NewLabelName otherNln = (NewLabelName)other;
				return
					Strings.CI.equals(rsformat, otherNln.rsformat) &&
					Strings.CI.equals(newLn.labelName.typeName, otherNln.newLn.labelName.typeName)
				;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			// Hashes the same fields equals compares, ignoring case as equals does.
			return Objects.hash(ciHash(newLn.labelName.typeName), ciHash(rsformat));
		}

		/**
		 * Folds each character to upper and then lower case before hashing, so strings that equals
		 * treats as equal ignoring case give the same hash.
		 */
		private static int ciHash(String s) {
			if (s == null) return 0;
			int h = 0;
			for (int i = 0; i < s.length(); i++) {
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
			}
			return h;
		}
	}

	/**
	 * Stops at the first exception; records already added before it stay in the batch.
	 */
	public void addNewLabels(Collection<NewLabelNameRecord> additions)
		throws LabelNameCreationException
	{
		for (NewLabelNameRecord lnf : additions) {
			addNewLabel(lnf);
		}
	}

	/**
	 * A null result means the record duplicated a batch entry and had id -1, so nothing is added.
	 */
	public void addNewLabel(NewLabelNameRecord newLn)
		throws LabelNameCreationException
	{
		NewLabelName nln = getNewLabelName(newLn);
		if (nln != null) {
			Debug.records.println("[NewLabelNameBatchManager] Creating new label ", nln.getFqCatName());
			batch.add(nln);
		}
	}

	public boolean hasNewLabelNames() {
		return !batch.isEmpty();
	}

	public List<NewLabelName> getNewLabelNames() {
		// Returns a copy so callers cannot change the batch.
		return new ArrayList<>(batch);
	}

	private final NewLabelName getNewLabelName(NewLabelNameRecord newLn)
		throws LabelNameCreationException
	{
		String name = newLn.labelName.name;
		try {
			// Any runtime failure from the legality check is rethrown as a creation exception with
			// code 3, naming the type and the label.
			LabelNameUtil.checkLegalNameX(newLn.labelName.name);
		} catch (RuntimeException e) {
			throw new LabelNameCreationException("The " + newLn.labelName.getEffectiveTypeName() + " label '" + name + "' is not legal: " + e.getMessage(), 3);
		}

		LabelType type = LabelType.fromString(newLn.labelName.typeName);


		String fqcatname;

		/*
		 * Non-topic label names are prefixed with their type name when the
		 * processor requires fully qualified names.
		 */
		if (processor.requiresFullyQualifiedNonTopicLabelName() && type != LabelType.TOPIC) {
			// For example, with the rule on, a non-topic type whose getName() is "x" and the name
			// "Ann" give "x:Ann"; topic labels keep the bare name.
			fqcatname = type.getName() + ":" + name;
		} else {
			fqcatname = name;
		}
		// strip unescaped double quotes
		fqcatname = RsColonLabel.removeCharsIgnoringEscaped(fqcatname, '"');

		// The lookup string drops every space, so "New York" with a type whose name field is "x"
		// becomes ":x:NewYork".
		String rsformat = getRsColonLabelLookupFormat(type, name);
		// Throws for an existing project label with id -1; returns the existing value only for
		// records that already carry an id.
		RsProjectTypeValue collision = findCollision(type, name, rsformat, newLn.labelName);

		NewLabelName nln = new NewLabelName(fqcatname, rsformat, newLn);
		if (collision != null) {
			// The processor may return a different name, and it is that result which is checked
			// against the batch next.
			nln = this.processor.fixLabelNameCollision(newLn, nln, collision);
		}

		// A duplicate request whose label id is -1 is skipped; only requests with a numeric id are
		// handed to the processor to fix.
		NewLabelName collisionInBatch = findCollisionInBatch(nln);
		if (collisionInBatch != null) {
			if (nln.getLabelNameField().id == -1) {
				Debug.records.println("[NewLabelNameBatchManager] Skipping duplicate request to create label name ", nln.getFqCatName());
				return null;
			} else {
				Debug.records.println("[NewLabelNameBatchManager] Trying to fix request to create label name ", nln.getFqCatName(), " twice in the same operation, since it already has the numeric label ID ", nln.newLn.labelName.id);
				// The processor gets a copy of the batch, so it can inspect the batch without
				// changing it.
				nln = this.processor.fixLabelNameCollision(nln, collisionInBatch, new ArrayList<NewLabelName>(batch));
			}
		}
		return nln;
	}

	/**
	 * Returns the batch entry equal to nln, or null if there is none.
	 */
	private final NewLabelName findCollisionInBatch(NewLabelName nln)
	{
		// indexOf uses the case-insensitive equals, so "Foo" and "foo" of the same type name
		// clash.
		int idxOfNln = batch.indexOf(nln);

		if (idxOfNln == -1) return null;

		NewLabelName collision = batch.get(idxOfNln);

		Debug.records.println("[NewLabelNameBatchManager] Attempting to create the label name ", nln.fqcatname, " when the label name ", collision.fqcatname, " has already been set up to be created in this batch.");

		return collision;
	}

	private final RsProjectTypeValue findCollision(LabelType type, String legalName, String rsformat, LabelNameField lnf)
		throws LabelNameCreationException
	{
		if (this.urlspec == null) return null;

		try {
			// The rs lookup is given the string with a leading "+", added here only when missing.
			if(!rsformat.startsWith("+")) {
				rsformat = ("+" + rsformat);
			}
			RsResponse res = RsProcessor.lookup(rsformat, urlspec, -2147483392);
			// An ambiguous response is not treated as a clash.
			if (res.isAmbiguous()) {
				return null;
			}
			RsResponseEntry e = res.getResult();
			switch(e.getType()) {
				case 2: {
					Debug.records.println("[NewLabelNameBatchManager] Attempting to create the label name ", legalName, " already exists in the project, ", proj.getName(), " (", proj.getId(), ") as ", e.value, ".");
					// A record with id -1 cannot be repaired here, so the batch fails at once
					// instead of later during processing.
					if (lnf.id == -1) {
						throw new LabelNameCreationException("The " + LabelType.fromString(lnf.typeName).name + " label name '" + lnf.name + "' already exists in the " + proj.getName() + " project.", 3);
					} else {
						return e.value;
					}
				}

				// Response type 5 returns null with no warning; any type other than 2 or 5 falls
				// through to the warning below.
				case 5: {
					return null;
				}
			}
			Debug.records.println("[NewLabelNameBatchManager] (warning) Attempt to do rs lookup on label name ", rsformat, " resulted in RS response type ", e.getType());
		} catch (RsException x) {
			// A failed lookup is logged and treated as no clash, so the name is still added.
			Debug.logWarning(Debug.records, x, "Unable to find label name collisions for " + rsformat);
		}
		return null;
	}

	private static final String getRsColonLabelLookupFormat(LabelType type, String name) {
		return ":" + type.name + ":" + name.replaceAll(" ", "");
	}

	private static final URLspec urlspec(Project_ proj, UserContext userContext) {
		try {
			// Builds the lookup URL from the project name; any exception is logged and yields
			// null.
			URLspec ret = new URLspec("/traction?type=np&proj=" + proj.getName());
			ret.setUserContext(userContext);
			return ret;
		} catch (Exception e) {
			Debug.logWarning(e, "");
			return null;
		}
	}
}
