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
import java.util.Set;

import tsi.admin.TsiDbAdminFactory;

/**
 * Bean that describes a single draft belonging to a user.
 
 * @see DraftTable
 */
@Deprecated
public final class Draft implements ComplexProperty
{
	// ---
	// ---
	// ---  Constants

	private static final String TITLE = "title";
	/**
	 * These keys are the property names stored per draft in the user's manifest, so renaming one
	 * leaves existing manifests unreadable.
	 */
	private static final String FNAME = "fname";

	// ---
	// ---
	// ---  Life Cycle

	public Draft()
	{
		// Empty.
	}

	public Draft(User_ user, String fname, String title, String id)
	{
		// A null user throws a NullPointerException here.
		this(user.getId(), fname, title, id);
	}

	public Draft(int userid, String fname, String title, String id)
	{
		this.userid = userid;
		this.fname = fname;
		this.title = title;
		this.id = id;
	}

	@Override
	public final boolean equals(Object other)
	{
		// Equality and hashing use only the ID, so two drafts with different files but the same ID
		// are equal.
		if (other instanceof Draft)
			return Objects.equals(id, ((Draft) other).id);
		else
			return false;
	}

	@Override
	public final int hashCode()
	{
		return Objects.hash(id);
	}

	@Override
	public final String toString()
	{
		return id + " - " + fname + "=" + title;
	}

	// ---
	// ---
	// ---  Getters/Setters

	// ---
	// --- current data
	private volatile String fname;
	private volatile String title;

	// ---
	// --- transient data
	private volatile DraftFileParser dfp;
	private volatile Boolean         dfpReadSuccess;

	private volatile int         userid;
	private volatile DraftTable  dt;
	private volatile String      id;
	private volatile Date        lastmod;

	/**
	 * Returns the arbitrary but unique-to-the-local-server ID assigned to this draft on creation.
	 

	@return This draft's ID, formerly draft timestamps.
	 */
	public final String getId()
	{
		return id;
	}

	/**
	 * Returns the former draft ID stored in this draft's file, if any.
	 

	@return The former draft ID, or {@code null}.
	 */
	public final String getAlternativeId()
	{
		// Returns null when the draft file can't be read or has no altdraftid value.
		return forPrivateDraftConversion.getProperty("altdraftid");
	}

	/**
	 * Returns the {@link File#lastModified()} timestamp of this draft's corresponding {@link
	 * #getFile() file}.
	 

	@return This draft file's last modified timestamp.
	 */
	public final Date getLastModified()
	{
		return lastmod;
	}


	// ---
	// ---
	// ---  ComplexProperty

	@Override
	public final void saveInstance(GetPutProperty store)
	{
		SimpleProperties.saveString(store, TITLE, title);
		SimpleProperties.saveString(store, FNAME, fname);
	}

	@Override
	public final boolean loadInstance(GetProperty store)
	{
		title = SimpleProperties.loadString(store, TITLE, null);
		fname = SimpleProperties.loadString(store, FNAME, null);

		// A manifest entry with no title is rejected; fname alone isn't enough.
		if (title == null)
			return false;

		return true;
	}

	final void onLoadFromManifest(DraftTable table, int fallbackId)
	{
		userid = table.getUserId();
		dt = table;

		// Reads the draft file lazily on first use. userid and dt must be set first because
		// getFile() depends on userid.
		if (dfp() == true)
		{
			//the ID stored in the draft file wins; the file timestamp is the fallback
			lastmod  = new Date(getFile().lastModified());
			id       = SimpleProperties.loadString(dfp, "draftid", String.valueOf(lastmod.getTime()));
		}
		else
		{
			// When the file can't be read, the draft's position in the manifest becomes its ID,
			// and the load time stands in as its timestamp.
			id       = String.valueOf(fallbackId);
			lastmod  = new Date(System.currentTimeMillis());
		}
	}

	// ---
	// ---
	// ---  Logic

	public final File getFile()
	{
		return new File(new File(TsiDbAdminFactory.getCurrentTsiDbJournalInfo().files()
				.getDraftPath(userid)), fname);
	}

	public final boolean exists()
	{
		return getFile().exists();
	}

	private final boolean dfp()
	{
		if (dfpReadSuccess == null)
			initDfp();

		// Unboxing is safe because initDfp always leaves dfpReadSuccess non-null. A failed read is
		// cached as FALSE and never retried.
		return dfpReadSuccess;
	}

	private final void initDfp()
	{
		try
		{
			String draftPage = Files.readString(getFile().toPath(), StandardCharsets.UTF_8);

			if (draftPage != null)
				dfp = new DraftFileParser(draftPage);
		}
		catch (IOException e)
		{
			Debug.logWarning(e, "Unable to read the draft file " + getFile() + " (id=" + id + ")");
		}

		// A read failure is logged and not thrown; callers see it only as a false result from
		// dfp().
		if (dfp == null) dfpReadSuccess = Boolean.FALSE;
		else             dfpReadSuccess = Boolean.TRUE;
	}

	/**
	 * {@code GetProperty} used only for {@linkplain #toPrivateDraftRecord() converting draft to a
	 * private draft}.
	 */
	private final GetProperty forPrivateDraftConversion = new GetProperty()
	{
		@Override
		public final String getProperty(String name)
		{
			if (dfp() == false)
				return null;

			return dfp.getProperty(name);
		}

		@Override
		public Set<String> getPropertyNames()
		{
			if (dfp() == false)
				return ImmutableSet.of();

			return dfp.getPropertyNames();
		}
	};

	public final PrivateDraftRecord toPrivateDraftRecord()
	{
		//convert to private draft
		PrivateDraftRecord record = new PrivateDraftRecord();

		record.uuid        = id;
		// The user and owner fields share one UserField instance.
		UserField userField = UserField.fromUser(Engine.atoms.getUser(userid));
		record.user        = userField;
		record.owner       = userField;
		record.date        = lastmod;
		record.displayTitle = title;
		record.mainType    = "entry";
		record.subType     = SimpleProperties.loadString(forPrivateDraftConversion, "_class", "_default");

		record.autoSave          = SimpleProperties.loadBoolean(forPrivateDraftConversion, "autosave", false);
		record.formProperties = new HashMap<>();
		HashMap<String, String> savedValues = new HashMap<>();


		// autosave and draftid already have their own record fields or are internal, so they are
		// left out of the saved form values.
		forPrivateDraftConversion.copyTo(savedValues
				, ImmutableSet.of("autosave",
						"draftid"
						));
		// The manifest title overrides any title property copied from the draft file.
		savedValues.put("title", record.displayTitle);

		record.setSavedValuesWithContent(savedValues);

		return record;
	}//toPrivateDraftRecord()

}//Draft
