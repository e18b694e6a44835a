/*
 * Base for tokens that embed an object whose source is one of three kinds: an external URL, an
 * attachment, or an intermediate attachment reference that still waits for its containing entry.
 * The setters choose the kind, and finalizeSource later turns an intermediate reference into an
 * attachment of the given entry. The inner RenderToken reads the outer token's size and source to
 * supply the URL, attachment and properties. It builds rapid selector text as a slash, then the
 * subclass's embedding text, the dimensions and the attributes.
 */
package core.traction.journal.content.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProjectEntryID;
import tsi.rs.RsStringMapper;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class EmbeddedObjectToken extends GenericToken
{

	/**
	 * Width and height default to 0, and RenderToken.getDimensions reports them in pixels.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Must be set through setExternalSource or setAttachment before finalizeSource or any
	 * RenderToken source method runs, since those methods call it directly.
	 */
	private ObjectSource source;

	/**
	 * Subclasses write their own part of the rapid selector text here, between the leading slash
	 * and the dimensions.
	 */
	protected abstract void printEmbeddingRapidSelectorFormat (
			RsStringMapper stringMapper, Appendable formattedOut)
			throws IOException;

	public abstract class RenderToken extends GenericToken.RenderToken implements
			com.bralatix.sdk.token.EmbeddedObjectToken
	{

		public RenderToken (ItemRenderer rend)
		{
			super(rend);
		}

		@Override
		public final Dimensions<Integer> getDimensions ()
		{
			return Dimensions.getInstanceInPixels(EmbeddedObjectToken.this.getWidth(),
					EmbeddedObjectToken.this.getHeight());
		}

		@Override
		public String getURL (TokenContext tokenContext)
		{
			// Result depends on the source kind: an attachment gives its direct URL, an external
			// source gives its mapped URL, and an unfinalized intermediate source gives null. The
			// context argument is not used.
			return EmbeddedObjectToken.this.getRawSource().getSourceUrl(rend);
		}

		@Override
		public TractionId getAttachment ()
		{
			return EmbeddedObjectToken.this.getRawSource().getAttachment();
		}

		@Override
		public String getSpecifiedURL ()
		{
			return EmbeddedObjectToken.this.getRawSource().getSpecifiedURL();
		}

		@Override
		public String getProperty (String id)
		{
			// Maps the known property names to the values above; for example, "width" on a token
			// 300 pixels wide gives "300". A null id returns null before the default case can pass
			// it to the superclass.
			switch (id)
			{
				case "src":
					return getURL(null);
				case "attachment":
					// Objects.toString with a null default returns null when there is no
					// attachment, instead of the string "null".
					return Objects.toString(getAttachment(), null);
				case "width":
					return String.valueOf(getWidth());
				case "height":
					return String.valueOf(getHeight());
				case null:
					return null;
				default:
					return super.getProperty(id);
			}

		}

		@Override
		public final String getRapidSelectorFormat (TokenContext tokenContext)
		{
			return getRapidSelectorFormat();
		}

		@Override
		public final boolean printRapidSelectorFormat (
				TokenContext tokenContext, Appendable out)
		{
			TractionId attachId = getAttachment();
			// An attachment that no longer resolves produces no text and returns false. A null
			// attachment, as with external sources, still prints.
			if (attachId != null && !attachId.isValid())
			{
				return false; // don't generate RS if the attachment is missing.
			}
			// Writes through the context's text format wrapper. The call runs inside
			// IOUtil.runIOOperationSafe because the lambda's method declares IOException.
			IOUtil.runIOOperationSafe(() -> printRapidSelectorFormatImpl(tokenContext, tokenContext.applyOutputTextFormat(out), attachId));
			return true;
		}

		@Override
		public String getRapidSelectorFormat ()
		{
			// Switches the renderer's output to plain text while the buffer is built; closing the
			// returned Resource on exit ends that change.
			try (Resource formatChange = rend
					.changeOutputTextFormat(TextFormat.TEXT_ONLY))
			{
				StringBuilder buff = new StringBuilder();
				if (printRapidSelectorFormat(rend, buff))
				{
					return buff.toString();
				}
				// For a missing attachment, returns '#' followed by the subclass's comment text
				// instead.
				return '#'
						+ getDeletedProjectAttachmentReferenceComment();
			}
		}

		private final void printRapidSelectorFormatImpl (
				TokenContext tokenContext, Appendable formattedOut,
				TractionId attachId) throws IOException
		{
			// The order is fixed: slash, embedding text, dimensions, then attributes, leaving out
			// the names from getOmitPropertiesForRapidSelectorFormat.
			formattedOut.append("/");
			EmbeddedObjectToken.this.printEmbeddingRapidSelectorFormat(rend.getStringMapper(), formattedOut);
			EmbeddedObjectToken.this.printDimensions(formattedOut);
			EmbeddedObjectToken.this.printTokenAttributesForRapidSelectorFormat(formattedOut,
					EmbeddedObjectToken.this.getOmitPropertiesForRapidSelectorFormat());
		}

		public abstract String getDeletedProjectAttachmentReferenceComment ();
	}
	
	protected abstract void printDimensions(Appendable out) throws IOException;
	
	/**
	 * Empty by default, so every attribute is printed; subclasses return the names to leave out.
	 */
	public Collection<String> getOmitPropertiesForRapidSelectorFormat()
	{
		return ImmutableSet.of();
	}

	/**
	 * Replaces an intermediate source with the final attachment source for the containing entry.
	 *
	 * @param containingEntry
	 */
	public void finalizeSource (TractionId containingEntry)
	{
		// Only an intermediate source is replaced; external and attachment sources come back
		// unchanged.
		source = source.getFinalSource(containingEntry);
	}

	public void setExternalSource (String src)
	{
		source = ObjectSource.externalSource(src);
	}

	public void setAttachment (RsProjectEntryID pei)
	{
		source = getSource(pei);
	}

	public void setAttachment (TractionId target)
	{
		source = ObjectSource.attachedSource(AttachmentId.getInstance(target));
	}

	/**
	 * An entry of -1 means the attachment belongs to an entry not known yet, so the reference
	 * stays intermediate until finalizeSource. Otherwise it is resolved now through Engine.atoms.
	 */
	protected final ObjectSource getSource (RsProjectEntryID pei)
	{
		if (pei.entry == -1)
		{
			return ObjectSource.intermediateAttachedSource(pei);
		} else
		{
			return ObjectSource.attachedSource(AttachmentId.getInstance(Engine.atoms.getId(pei)));
		}
	}

	protected ObjectSource getRawSource ()
	{
		return source;
	}

	public int getWidth ()
	{
		return width;
	}

	public void setWidth (int width)
	{
		this.width = width;
	}

	public int getHeight ()
	{
		return height;
	}

	public void setHeight (int height)
	{
		this.height = height;
	}

	@XmlType
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ObjectSource
	{
		/**
		 * Source kind: 0 is an external URL in src, 1 an intermediate reference in intermediateId,
		 * 2 an attachment in id. Each factory method sets only the field for its kind.
		 */
		protected int type = 0;
		protected String src;
		/**
		 * Transient for JAXB, so only kinds 0 and 2 keep their data through serialization.
		 */
		@XmlTransient protected IntermediateTractionId intermediateId;
		protected AttachmentId id;

		public ObjectSource ()
		{
			// no-op
		}

		public static final ObjectSource externalSource (String src)
		{
			ObjectSource ret = new ObjectSource();
			ret.src = src;
			ret.type = 0;
			return ret;
		}

		public static final ObjectSource intermediateAttachedSource (
				RsProjectEntryID pei)
		{
			ObjectSource ret = new ObjectSource();
			ret.intermediateId = new IntermediateTractionId(pei);
			ret.type = 1;
			return ret;
		}

		public static final ObjectSource attachedSource (AttachmentId id)
		{
			ObjectSource ret = new ObjectSource();
			ret.id = id;
			ret.type = 2;
			return ret;
		}

		public String getSourceUrl (ItemRenderer rend)
		{
			switch (type)
			{
				case 2:
					return getDirectURL(rend, getAttachment());
				case 0:
					return rend.getStringMapper().getSpecificUrl(src);
				default:
					return null;
			}
		}

		private final String getDirectURL (ItemRenderer rend,
				TractionId attachmentId)
		{
			// An authentication failure is logged at info level and returns null. Load failures
			// and runtime errors are logged as warnings and fall back to the attachment's name
			// while its id is still valid.
			try
			{
				return rend
						.getContext()
						.getJournal()
						.getAttachment(attachmentId,
								rend.getContext().createCleanJournalRequest())
						.getDirectURL(rend.getUrlGenerator());
			} catch (AuthenticationException e)
			{
				Debug.logInfo(Debug.render, e,
						"Failed to retrieve attachment " + attachmentId);
				return null;
			} catch (DocumentLoadFailedException | RuntimeException e)
			{
				Debug.logWarning(Debug.render, e,
						"Failed to retrieve attachment " + attachmentId);
				if (attachmentId.isValid())
				{
					return attachmentId.getName();
				} else
				{
					return null;
				}
			}
		}

		public TractionId getAttachment ()
		{
			// Only kind 2 has an attachment; every other kind returns null, which
			// printRapidSelectorFormat treats as no attachment.
			switch (type)
			{
				case 2:
					return id.getTractionId();
				default:
					return null;
			}
		}

		public String getSpecifiedURL ()
		{
			switch (type)
			{
				case 0:
					return src;
				default:
					return null;
			}
		}

		public final void printRapidSelectorFragment (Appendable formattedOut,
				boolean urlsRequireUrlKeyword)
		{
			IOUtil.runIOOperationSafe(() -> printRapidSelectorFragmentImpl(formattedOut, urlsRequireUrlKeyword));
		}

		private final void printRapidSelectorFragmentImpl (
				Appendable formattedOut, boolean urlsRequireUrlKeyword)
				throws IOException
		{
			// Writes nothing for an empty external URL, or for an attachment whose id is invalid
			// or not positive. Other kinds, including an unfinalized kind 1, are logged and
			// skipped.
			switch (type)
			{
				case 0:
					if (StringUtils.isNotEmpty(src))
					{
						if (urlsRequireUrlKeyword)
						{
							formattedOut.append("url");
							formattedOut.append(' ');
						}
						UrlUtil.printSelectivelyEncodedUrlForRSTokenAttribute(
								formattedOut, src);
					}
					break;
				case 2:
					TractionId target = getAttachment();
					if (target.isValid() && target.getId() > 0)
					{
						formattedOut.append(id.getTractionId().toString());
					}
					break;
				default:
					Debug.render
							.println("Ignoring incorrectly stored EmbeddedObjectToken.");
					break;
			}
		}

		protected ObjectSource getFinalSource (TractionId containingEntry)
		{
			switch (type)
			{
				case 1:
					RsProjectEntryID pei = intermediateId.getRsProjectEntryID();
					// Example: pei with entry -1 and id 4, inside an entry with fqid 10, becomes
					// an attachment with fqid 10, id 4 and the containing entry's preview.
					if (pei.entry == -1)
					{
						return ObjectSource.attachedSource(new AttachmentId(
								containingEntry.getFqid(), pei.id,
								Preview.fromTractionId(containingEntry)));
					} else
					{
						return ObjectSource.attachedSource(AttachmentId
								.getInstance(Engine.atoms.getId(pei)));
					}
				default:
					return this;
			}
		}

	}
}
