package tsi.file;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.journal.record.UserField;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import tsi.admin.TsiDbAdminFactory;

/**
 * Represent an individual draft instance. Only the 'title' and 'fname' fields are stored as properties of this object;
 * the remaining draft values are read from the draft file.
 *
 * @deprecated Legacy draft format.
 */
@Deprecated
public final class Draft implements ComplexProperty {
	private static final String TITLE = "title";
	private static final String FNAME = "fname";
	private volatile String fname;
	private volatile String title;
	private volatile DraftFileParser dfp;
	private volatile Boolean dfpReadSuccess;
	private volatile int userid;
	private volatile DraftTable dt; // Set when loaded from the manifest
	private volatile String id;
	private volatile Date lastmod;

	public Draft() {
	}

	public Draft(User_ user, String fname, String title, String id) {
		this(user.getId(), fname, title, id);
	}

	public Draft(int userid, String fname, String title, String id) {
		this.userid = userid;
		this.fname = fname;
		this.title = title;
		this.id = id;
	}

	@Override
	public final boolean equals(Object other) {
		// Drafts compare by ID alone; two drafts whose IDs are both null are equal.
		if (other instanceof Draft) return Objects.equals(id, ((Draft) other).id);
		else return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public final String toString() {
		return id + " - " + fname + "=" + title;
	}

	/**
	 * Get the ID, referscing to the original ID or draftid field, for this draft
	 *
	 * @return the ID for this draft.
	 */
	public final String getId() {
		return this.id;
	}

	/**
	 * Get the alternative ID, separate from the main draftid, for this draft
	 *
	 * @return the alternative draft ID for this draft, if set.
	 */
	public final String getAlternativeId() {
		// Reads through the draft file, so this triggers a file read on first use and returns null
		// if the file cannot be parsed.
		return forPrivateDraftConversion.getProperty("altdraftid");
	}

	public final Date getLastModified() { return lastmod; }

	/*********************************************************************************************************
	 * For ComplexProperty Interface (ComplexProperty)
	 *********************************************************************************************************/
	@Override
	public final void saveInstance(GetPutProperty store) {
		SimpleProperties.saveString(store, TITLE, title);
		SimpleProperties.saveString(store, FNAME, fname);
	}

	@Override
	public final boolean loadInstance(GetProperty store) {
		title = SimpleProperties.loadString(store, TITLE, null);
		fname = SimpleProperties.loadString(store, FNAME, null);
		// A stored entry without a title is reported as not loaded, even when a file name is
		// present.
		if (title == null) {
			return false;
		}
		return true;
	}

	/**
	 * Set up our invariatant data based on what we can learn from the draft
	 * manifest info.
	 *
	 * @param draftTable
	 *            the draft table this draft belongs to
	 * @param index
	 *            the fallback ID used when the draft file cannot be read
	 */
	final void onLoadFromManifest(DraftTable draftTable, int index) {
		// store the draftTable and the related user
		this.userid = draftTable.getUserId();
		// The draft table is kept only here; drafts built by the other constructors leave it null.
		dt = draftTable;
		// see if read to set lastmod
		if (dfp()) {
			// Both lastmod and the fallback ID derive from the file time; a draft file without a
			// draftid property gets the timestamp in milliseconds as its ID.
			lastmod = new Date(getFile().lastModified());
			id = SimpleProperties.loadString(dfp, "draftid", String.valueOf(lastmod.getTime()));
		} else {
			// When the file cannot be read, the manifest index becomes the ID and lastmod is the
			// current time.
			id = String.valueOf(index);
			lastmod = new Date(System.currentTimeMillis());
		}
	}

	/** Get the file containing this draft. */
	public final File getFile() {
		return new File(new File(TsiDbAdminFactory.getCurrentTsiDbJournalInfo().files().getDraftPath(userid)), fname);
	}

	/** Return true if the draft file itself exists. */
	public final boolean exists() {
		return getFile().exists();
	}

	private final boolean dfp() {
		// The read result is cached after the first attempt, so a failed read is not retried for
		// this instance.
		if (dfpReadSuccess == null) initDfp();
		return dfpReadSuccess;
	}

	private final void initDfp() {
		try {
			String draftPage = Files.readString(getFile().toPath(), StandardCharsets.UTF_8);
			if (draftPage != null) dfp = new DraftFileParser(draftPage);
		} catch (IOException e) {
			Debug.logWarning(e, "Unable to read the draft file " + getFile() + " (id=" + id + ")");
		}
		if (dfp == null) dfpReadSuccess = Boolean.FALSE;
		else dfpReadSuccess = Boolean.TRUE;
	}

	/**
	 * Property access to the draft file values, for creating private drafts from old drafts
	 */
	private final GetProperty forPrivateDraftConversion = new GetProperty() {
		@Override
		public final String getProperty(String name) {
			if (dfp()) return dfp.getProperty(name);
			else return null;
		}

		@Override
		public String[] getPropertyNames() {
			if (dfp()) return dfp.getPropertyNames();
			else return new String[0];
		}
	};

	/**
	 * Generates a PrivateDraftRecord from this Draft
	 *
	 * @return the new PrivateDraftRecord
	 */
	public final PrivateDraftRecord toPrivateDraftRecord() {
		PrivateDraftRecord record = new PrivateDraftRecord();
		record.uuid = id;
		UserField userField = UserField.fromUser(Engine.atoms.getUser(userid));
		record.user = userField;
		record.owner = userField;
		record.date = lastmod;
		record.displayTitle = title;
		record.mainType = "entry";
		record.subType = SimpleProperties.loadString(forPrivateDraftConversion, "_class", "_default");
		record.autoSave = SimpleProperties.loadBoolean(forPrivateDraftConversion, "autosave", false);
		record.formProperties = new HashMap<>();
		HashMap<String, String> savedValues = new HashMap<>();
		// The autosave and draftid keys are excluded because they are mapped to record fields
		// rather than saved form values.
		forPrivateDraftConversion.copyTo(savedValues, ImmutableSet.of("autosave", "draftid"));
		// The title from the manifest overrides any title value found in the draft file.
		savedValues.put(TITLE, record.displayTitle);
		record.setSavedValuesWithContent(savedValues);
		return record;
	}
}
