/*
 * Resolves the file a form describes, the proxy entry that stands for that file in the journal,
 * and any existing description entry, then exposes them and fills form values from the file.
 * createInstance chooses one of two paths. For an edit operation it starts from the target
 * description entry, follows its "describes" reference to a proxy entry and turns that proxy's URL
 * into a file. Otherwise it reads a file URL from the form properties and looks up the proxy entry
 * and description entry from the file. Both paths run permission and entry class checks before the
 * constructor stores the results in final fields, and journal load failures are logged and
 * rethrown as TractionRuntimeException.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.view.action.DescribeFile;

import core.traction.journal.atom.Project_;
import core.traction.sdk.security.DescribeFilePermission;
import core.traction.sdk.util.ProxyEntryUtil;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.data.entry.DefaultParameters;
import tsi.sdk.data.entry.EntrySourceOperation;
import tsi.sdk.data.entry.Target;

public final class DescribeFileOperation
{
	public static final DescribeFileOperation createInstance(Context ctx, GetProperty formSourceConfig, FormDefinition formDef)
		throws AuthenticationException
	{
		DefaultParameters params = EntrySourceFactory.createDefaultParameters(ctx, formSourceConfig, formDef);

		EntrySourceOperation op = params.getOperation();

		// An edit operation names its description entry explicitly, so the file is derived from
		// that entry and the form's file URL property is not read.
		if( op.getType().isEdit() ) {
			return createInstanceForExplicitEditTarget(ctx, formDef, op.getTarget());
		}

		return createInstanceForRequestedFile(ctx, formDef);
	}

	private static final DescribeFileOperation createInstanceForExplicitEditTarget(Context ctx,
																				   FormDefinition formDef,
																				   Target target)
		throws AuthenticationException
	{
		Entry currentDescriptionEntry = getCurrentDescriptionEntry(ctx, formDef, target);

		// The order is fixed: the proxy entry is found through the description entry's reference,
		// and the file comes from the proxy's URL, so each step needs the previous result.
		Entry proxyEntry = getProxyEntry(currentDescriptionEntry);

		File targetFile = getFileFromDescriptionEntry(currentDescriptionEntry, proxyEntry);

		return new DescribeFileOperation(ctx, proxyEntry, targetFile, currentDescriptionEntry);
	}

	private static final DescribeFileOperation createInstanceForRequestedFile(Context ctx,
																			  FormDefinition formDef)
		throws AuthenticationException
	{
		File targetFile = getFileFromFormProperties(ctx, formDef);

		// On this path proxyEntry is null when the file has no proxy entry, and
		// currentDescriptionEntry is null when the file has no description yet; toString and the
		// getters pass these nulls through.
		Entry proxyEntry = getProxyEntry(targetFile);

		Entry currentDescriptionEntry = getCurrentDescriptionEntry(formDef, targetFile);

		return new DescribeFileOperation(ctx, proxyEntry, targetFile, currentDescriptionEntry);
	}

	private static final Entry getCurrentDescriptionEntry(Context ctx,
														  FormDefinition formDef,
														  Target target)
		throws AuthenticationException
	{
		Entry currentDescriptionEntry;

		try {
			// The exact lookup is paired with checkEditExactX and the plain lookup with
			// checkEditX, so the permission check matches the way the entry was fetched.
			if( target.useExact() ) {
				currentDescriptionEntry = ctx.getJournal().getExactEntry(target.getId(), ctx.createCleanJournalRequest());

				ctx.getSecurityManager().checkEditExactX(target.getId());
			} else {
				currentDescriptionEntry = ctx.getJournal().getEntry(target.getId(), ctx.createCleanJournalRequest());

				ctx.getSecurityManager().checkEditX(target.getId());
			}
		} catch( JournalException e ) {
			Debug.logError(e, "Failed to load edit target "+target);

			throw new TractionRuntimeException("There was an unexpected problem attempting to load the entry "+target+".");
		}

		// Rejects a loaded entry whose class differs from what the form definition expects, so a
		// form cannot be used to edit an entry of another type.
		checkExpectedEntryClassX(formDef, currentDescriptionEntry);

		return currentDescriptionEntry;
	}

	private static final void checkExpectedEntryClassX(FormDefinition formDef, Entry currentDescriptionEntry)
	{
		// The expected class is resolved in the entry's own context, and Objects.equals treats two
		// nulls as a match.
		EntryClass entryClassFromDefintion = formDef.getExpectedEntryClass(currentDescriptionEntry.getContext());
		EntryClass entryClassFromEntry = currentDescriptionEntry.getEntryClass();
		if( !Objects.equals(entryClassFromDefintion, entryClassFromEntry) ) {
			throw new ConfigurationException("Can't edit this entry ("+entryClassFromEntry+") with this data source (expecting "+entryClassFromDefintion+").");
		}
	}

	private static final Entry getProxyEntry(Entry currentDescriptionEntry)
		throws AuthenticationException
	{
		Context ctx = currentDescriptionEntry.getContext();

		// Only the first entry yielded by the "describes" references is used; any further targets
		// are ignored.
		EntryIterator descriptionTargets = currentDescriptionEntry.getReferences().getReferences("describes", 2)
																				  .toEntryIterator(ctx.createCleanJournalRequest());

		// A description entry with no "describes" target is reported as access denied for the
		// current user, not as a configuration error.
		if( !descriptionTargets.hasNext() ) {
			throw SecurityExceptionUtil.accessDeniedException(ctx.getUser());
		}

		Entry proxyEntry = descriptionTargets.next();

		if( !proxyEntry.isProxy() ) {
			throw new MessageException(currentDescriptionEntry+" does not seem to describe a file resource.");
		}

		return proxyEntry;
	}

	private static final Entry getProxyEntry(File targetFile)
		throws AuthenticationException
	{
		Context ctx = targetFile.getContext();

		Proxy proxy = targetFile.getProxy();

		// The cast requires the file's project to be a Project_; a null id means no proxy entry
		// exists yet for this file.
		TractionId proxyEntryId = ProxyEntryUtil.findProxyEntry(ctx, proxy, (Project_)targetFile.getProject());

		if( proxyEntryId == null ) {
			return null;
		}

		try {
			return ctx.getJournal().getEntry(proxyEntryId, ctx.createCleanJournalRequest());
		} catch( JournalException e ) {
			Debug.logError(e, "Failed to load proxy entry "+proxyEntryId);

			throw new TractionRuntimeException("There was an unexpected problem attempting to load the entry "+proxyEntryId+" required for this file/folder description.");
		}
	}

	private static final File getFileFromDescriptionEntry(Entry currentDescriptionEntry, Entry proxyEntry)
		throws AuthenticationException
	{
		Proxy proxy = proxyEntry.getProxy();

		// Only proxies whose type name is "traction" count as file resources; any other type gets
		// the same message as an entry that is not a proxy.
		if( !"traction".equals(proxy.getType().getName()) ) {
			throw new MessageException(currentDescriptionEntry+" does not seem to describe a file resource.");
		}

		// trimToNull turns a whitespace-only URL into null, which isBlank then rejects, so
		// charAt(0) below never runs on an empty string.
		String fileUrl = StringUtils.trimToNull(proxy.getUrl());

		if( StringUtils.isBlank(fileUrl) ) {
			throw new MessageException("The target file could not be identified.");
		}

		// The URL must be a path beginning with '/'; a value such as "http:..." fails here.
		if( fileUrl.charAt(0) != '/' ) {
			throw new MessageException(currentDescriptionEntry+" does not seem to describe a file resource.");
		}

		// The URL is decoded before lookup so that escapes such as %20 match the stored file path.
		return getFile(proxyEntry.getContext(), UrlUtil.getUrlDecoded(fileUrl));
	}

	private static final File getFileFromFormProperties(Context ctx, FormDefinition formDef)
		throws AuthenticationException
	{
		// The URL is read from a read-only view of the form properties, so this lookup cannot
		// change them.
		String fileUrl = SimpleProperties.loadString(formDef.getFormProperties().toReadOnly(),
                                                     DescribeFile.FORM_PROP_NAME_FILE_URL);

		if( StringUtils.isBlank(fileUrl) ) {
			throw new MessageException("No file URL was specified.");
		}

		return getFile(ctx, UrlUtil.getUrlDecoded(fileUrl));
	}

	private static final Entry getCurrentDescriptionEntry(FormDefinition formDef, File file)
		throws AuthenticationException
	{
		Context ctx = file.getContext();

		TractionId descriptionEntryId;

		try {
			// A null id means the file has not been described yet, so the operation starts with no
			// description entry.
			descriptionEntryId = ProxyEntryUtil.getDescriptionEntryId(file);
		} catch( EntryOutOfRangeException e ) {
			Debug.logError(e, "Failed to retrieve description entry ID for "+file);

			throw new TractionRuntimeException("There was an unexpected problem attempting to retrieve the description entry for "+file+".");
		}

		if( descriptionEntryId == null ) {
			return null;
		}

		Entry currentDescriptionEntry;

		try {
			currentDescriptionEntry = ctx.getJournal().getEntry(descriptionEntryId, ctx.createCleanJournalRequest());
		} catch( JournalException e ) {
			Debug.logError(e, "Failed to load effective edit target "+descriptionEntryId+" (description entry for "+file+")");

			throw new TractionRuntimeException("There was an unexpected problem attempting to load the entry "+descriptionEntryId+".");
		}

		// The edit permission and entry class checks run only after the entry has loaded, and
		// either one throws to abort creation.
		ctx.getSecurityManager().checkEditX(descriptionEntryId);

		checkExpectedEntryClassX(formDef, currentDescriptionEntry);

		return currentDescriptionEntry;
	}

	private static final File getFile(Context ctx, String filePath)
		throws AuthenticationException
	{
		File file;

		try {
			// The file is loaded with the default journal request, whereas entry loads in this
			// class use a clean request.
			file = ctx.getJournal().getFile(filePath, ctx.getDefaultJournalRequest());
		} catch( DocumentLoadFailedException e ) {
			Debug.logError(e, "Failed to load "+filePath);

			throw new TractionRuntimeException("There was an unexpected problem attempting to load the file "+filePath+".");
		}

		// Every File returned from here has passed DescribeFilePermission.checkX, which needs the
		// context to be a Context_.
		DescribeFilePermission.checkX((Context_)ctx, file);

		return file;
	}

	private final Context context;
	private final Entry proxyEntry;
	private final Entry currentDescriptionEntry;
	private final File targetFile;

	private DescribeFileOperation(Context context,
								  Entry proxyEntry,
								  File targetFile,
								  Entry currentDescriptionEntry)
	{
		this.context = context;
		this.proxyEntry = proxyEntry;
		this.targetFile = targetFile;
		this.currentDescriptionEntry = currentDescriptionEntry;
	}

	/**
	 * Equality uses only the proxy entry, the file and the description entry and ignores the
	 * context, so operations built in different contexts for the same resources are equal;
	 * hashCode hashes the same three fields to stay consistent.
	 */
	@Override
	public final boolean equals(Object other)
	{
		if( other instanceof DescribeFileOperation ) {
			DescribeFileOperation otherOp = (DescribeFileOperation)other;

			if( !Objects.equals(this.proxyEntry, otherOp.proxyEntry)
			 || !Objects.equals(this.targetFile, otherOp.targetFile)
			 || !Objects.equals(this.currentDescriptionEntry, otherOp.currentDescriptionEntry)
			) {
				return false;
			}

			return true;
		}

		return false;
	}

	@Override
	public final int hashCode()
	{
		return Objects.hash(this.proxyEntry,
							this.targetFile,
							this.currentDescriptionEntry);
	}

	@Override
	public final String toString()
	{
		StringBuilder buff = new StringBuilder(75);

		buff.append("DescribeFileOperation: ").append(this.targetFile.getDisplayURL(null));

		buff.append("; proxy: ");

		// The proxy and description entries may be null on the requested-file path, so they are
		// printed as "-" and "no description".
		if( this.proxyEntry == null ) {
			buff.append("-");
		} else {
			buff.append(this.proxyEntry);
		}

		if( this.currentDescriptionEntry == null ) {
			buff.append("; no description");
		} else {
			buff.append("; described by ").append(this.currentDescriptionEntry);
		}

		return buff.toString();
	}

	public final Entry getProxyEntry()
	{
		return this.proxyEntry;
	}

	public final File getFile()
	{
		return this.targetFile;
	}

	public final Entry getDescriptionEntry()
	{
		return this.currentDescriptionEntry;
	}

	/**
	 * Writes the file's proxy details (id, display URL, thumbnail image URL, description and verb)
	 * into the proxy property namespace of values, and puts a project default into
	 * formPropertyDefaults.
	 */
	public final void setBaseFormValues(GetPutProperty values, GetPutProperty formPropertyDefaults)
	{
		GetPutProperty proxyValues = values.getNamespace(ProxyEntrySource.FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY);

		SimpleProperties.saveString(proxyValues,
									"id",
									this.targetFile.getProxy().getId());

		String displayUrl = this.targetFile.getDisplayURL(null);

		SimpleProperties.saveString(proxyValues,
									"url",
									displayUrl);

		SimpleProperties.saveString(proxyValues,
									"img",
									this.targetFile.getIconThumbnail(context.getDefaultJournalRequest()).getImageURL(null));

		// The title reuses the display URL, so title and url always hold the same string.
		SimpleProperties.saveString(proxyValues,
									"title",
									displayUrl);

		SimpleProperties.saveString(proxyValues,
									"desc",
									this.targetFile.getDescription());

		// The verb pairs the RESPONSE label name with "describes", the same reference name that
		// getProxyEntry(Entry) follows back from a description entry.
		SimpleProperties.saveString(proxyValues,
									"verb",
									LabelType.RESPONSE.name + ":describes");

		Project fileProj = this.targetFile.getProject();

		// The project default is written only for a non-null, valid project; otherwise
		// formPropertyDefaults is left untouched.
		if( fileProj != null && fileProj.isValid() ) {
			SimpleProperties.saveInt(formPropertyDefaults, "projid", fileProj.getId());
		}
	}
}
