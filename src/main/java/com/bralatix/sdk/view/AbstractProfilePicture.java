/*
 * Wraps a ProfilePictureFile as a ProfilePicture: display type, ownership and filename come from
 * that file. getImage builds an inner icon that forwards to a SimpleIcon over the same file. That
 * icon sends URL requests to the subclass's getURL. Rescaling either forces dimensions directly
 * (EDIT pictures) or switches to another display-type version obtained through getOtherVersion.
 * The icon's file view is a second inner wrapper whose URL and image methods point back to the
 * icon, so picture, icon and file view stay linked.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.ForwardingIcon;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.SimpleIcon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ForwardingProfilePictureFile;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Objects;

/**
 * A foundation for {@link ProfilePicture} implementations.
 */
public abstract class AbstractProfilePicture implements ProfilePicture {

	/**
	 * The {@link Icon} used for {@link ProfilePicture} instances.
	 */
	private final class SimpleProfilePictureIcon extends ForwardingIcon {
		/**
		 * Handles every Icon call not overridden here.
		 */
		private final Icon icon;

		/**
		 * getImage() passes null for maxDimensions, and the SimpleIcon is built over the owning
		 * picture's file.
		 */
		private SimpleProfilePictureIcon(Dimensions<Integer> maxDimensions) {
			this(new SimpleIcon(AbstractProfilePicture.this.pictureFile, maxDimensions));
		}
		
		private SimpleProfilePictureIcon(Icon icon) {
			this.icon = icon;
		}

		@Override
		public final boolean equals(Object other) {
			final SimpleProfilePictureIcon otherIcon;
			
			if (other instanceof SimpleProfilePictureIcon) {
				otherIcon = (SimpleProfilePictureIcon)other;
			}
			else {
				return false;
			}
			
			// Icons over equal wrapped icons still differ when they belong to different pictures.
			return Objects.equals(this.icon, otherIcon.icon) && Objects.equals(this.profilePicture(), otherIcon.profilePicture());
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.icon, this.profilePicture());
		}

		private final AbstractProfilePicture profilePicture() {
			return AbstractProfilePicture.this;
		}

		private final class SimpleProfilePictureFile extends ForwardingProfilePictureFile {

			@Override
			public final boolean equals(Object other) {
				// Equal either to a ProfilePictureFile equal to the underlying file, or to another
				// such wrapper whose delegate equals it.
				if (other instanceof ProfilePictureFile) {
					if (AbstractProfilePicture.this.pictureFile.equals(other)) {
						return true;
					}
					else if (other instanceof SimpleProfilePictureFile) {
						final SimpleProfilePictureFile otherFwd = (SimpleProfilePictureFile)other;
						if (AbstractProfilePicture.this.pictureFile.equals(otherFwd.delegate())) {
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public final int hashCode() {
				// Hashes the same underlying file that equality compares.
				return Objects.hashCode(AbstractProfilePicture.this.pictureFile);
			}

			@Override
			protected final ProfilePictureFile delegate() {
				return AbstractProfilePicture.this.pictureFile;
			}

			/**
			 * Goes through the owning icon, so the subclass's getURL and the icon's scaling rules
			 * apply instead of the delegate's.
			 */
			@Override
			public final String getDirectURL(TractionUrlGenerator urlgen) {
				return SimpleProfilePictureIcon.this.getImageURL(urlgen);
			}
			
			@Override
			public final Icon getImage() {
				return SimpleProfilePictureIcon.this;
			}
	
			@Override
			public final Icon getImage(Dimensions<Integer> maxDimensions) {
				return SimpleProfilePictureIcon.this.getScaled(maxDimensions);
			}
		}

		@Override
		protected final Icon delegate() {
			return this.icon;
		}

		@Override
		public final String getImageURL(TractionUrlGenerator urlgen) {
			return AbstractProfilePicture.this.getURL(urlgen);
		}
		
		@Override
		public final Icon getScaled(Dimensions<Integer> newMaxDimensions) {
			//EDIT versions are scaled directly; other types switch to the version matching the requested dimensions
			if (AbstractProfilePicture.this.getDisplayType() == ProfilePicture.DisplayType.EDIT) {
				// A null maximum returns this icon unchanged.
				if (newMaxDimensions == null) {
					return this;
				}

				// ImageUtil derives the fitted size from the current dimensions and the maximum,
				// and that size is then forced onto this same icon.
				final Dimensions<Integer> scaledDimensions = ImageUtil.getScaledDimensions(getDimensions(), newMaxDimensions);
				return ForwardingIcon.wrapWithForcedDimensions(this, scaledDimensions);
			}
			else {
				// Picks the display type matching the requested maximum. If it equals this
				// picture's type, the wrapped icon scales itself. Otherwise the other version
				// builds its own icon at that maximum. If fetching it throws IOException, the
				// error is logged and this icon is scaled instead.
				final ProfilePicture.DisplayType displayType = ProfilePicture.DisplayType.fromMaximumDimensions(newMaxDimensions);
				if (displayType == AbstractProfilePicture.this.getDisplayType()) {
					return super.getScaled(newMaxDimensions);
				}
				else {
					try {
						return AbstractProfilePicture.this.getOtherVersion(displayType).getImage(newMaxDimensions);
					}
					catch (IOException e) {
						Debug.logError(e, "Failed to retrieve the alternative version " + displayType + " of " + this + " for scaling to " + newMaxDimensions);
						return super.getScaled(newMaxDimensions);
					}
				}
			}
		}

		@Override
		public final Icon withDimensions(Dimensions<Integer> newDimensions) {
			// Scales first, and wraps with forced dimensions only when the result's size differs
			// from the requested one.
			final Icon scaled = getScaled(newDimensions);
			final Dimensions<Integer> scaledDimensions = scaled.getDimensions();
			if (scaledDimensions.equals(newDimensions)) {
				return scaled;
			}

			return ForwardingIcon.wrapWithForcedDimensions(scaled, newDimensions);
		}

		@Override
		public final ProfilePictureFile getImageFileInfo() {
			// A new wrapper is returned on each call; instances compare equal by the underlying
			// file.
			return new SimpleProfilePictureFile();
		}

		@Override
		public final Icon.ImageResourceType getImageResourceType() {
			return Icon.ImageResourceType.PROFILE_PICTURE;
		}
	}

	/**
	 * Shared by this picture, its icons and their file views; type, ownership and filename all
	 * derive from it.
	 */
	protected final ProfilePictureFile pictureFile;
	
	public AbstractProfilePicture(ProfilePictureFile pictureFile) {
		this.pictureFile = pictureFile;
	}

	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(this.getClass().getSimpleName());
		ret.append(":{");
		ret.append(pictureFile);
		ret.append("}");
		return ret.toString();
	}

	/**
	 * A string used for debugging purposes.
	 */
	public String toDebugString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(this.getClass().getSimpleName());
		ret.append(":{");
		// Debug form adds the file's debug string and the derived filename to the short toString
		// form.
		ret.append(pictureFile.toDebugString());
		ret.append(", ");
		ret.append(getFilename());
		ret.append("}");
		return ret.toString();
	}
	
	@Override
	public final ProfilePicture.DisplayType getDisplayType() {
		return pictureFile.getDisplayType();
	}

	@Override
	public final ProfilePicture.OwnershipScope getOwnershipScope() {
		return pictureFile.getOwnershipScope();
	}

	@Override
	public final Icon getImage() {
		return getImage(null);
	}
	
	/**
	 * Returns the friendly name of the file.
	 */
	protected String getFilename() {
		final String suffix;
		// Only SMALL, MEDIUM, LARGE, TINY, MICRO and BANNER get a suffix, so other types, EDIT
		// among them, return the stored filename unchanged.
		switch (getDisplayType()) {
			case SMALL:
			case MEDIUM:
			case LARGE:
			case TINY:
			case MICRO:
			case BANNER:
				suffix = getDisplayType().getName();
				break;
			default:
				suffix = null;
		}
		
		final String fileName = pictureFile.getFilename();

		if (suffix == null) {
			return fileName;
		}

		// The suffix goes before the extension: prefix photo with extension png gives
		// photo-<name>.png, and with no extension (null) no dot is added.
		final String filePre = JavaFileUtil.stripExtension(fileName);
		final String fileExt = JavaFileUtil.getExtension(fileName, null);
		return filePre + "-" + suffix + ((fileExt == null) ? "" : ("." + fileExt));
	}
	
	/**
	 * Returns the same profile picture, but with the given display type.
	 */
	protected abstract AbstractProfilePicture getOtherVersion(ProfilePicture.DisplayType type)
			throws IOException;

	/**
	 * Returns the URL that can be used to navigate to the picture.
	 */
	protected abstract String getURL(TractionUrlGenerator urlgen);

	/**
	 * Returns an icon for the picture, scaled to fit within the given maximum dimensions.
	 */
	protected final Icon getImage(Dimensions<Integer> maxDimensions) {
		// Each call builds a new icon.
		return new SimpleProfilePictureIcon(maxDimensions);
	}
}
