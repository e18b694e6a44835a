package core.traction.db.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * An entity which stores an image.
 * 
 * This must be an image file, stored as raw content bytes.
 * The image should not be scaled or modified in any way.
 *
 */

@Entity
@Table(name = "TSI_IMAGE")
@DiscriminatorValue("IMAGE")
public class JpaImage extends JpaTractionObject implements Serializable
{
	@Basic(fetch=FetchType.LAZY)
	@Lob
	@Column(name = "image")
	private byte[] image;

	/**
	 * Construct an empty image.
	 */
	public JpaImage()
	{
	}

	/**
	 * Construct a new image from the given data.
	 */
	private JpaImage(byte[] image)
	{
		// Each image gets its own new base stamped with the time of creation.
		super(JpaBase.newBase(new Date()), "IMAGE");
		this.image = image;
	}

	/**
	 * Return the image data.
	 */
	public byte[] getImage()
	{
		return image;
	}

	/**
	 * Set the image data.
	 */
	public void setImage(byte[] image)
	{
		this.image = image;
	}

	/**
	 * The only way to build a stored image; the array is kept as given, with no copy or scaling.
	 */
	public static JpaImage newImage(byte[] img)
	{
		JpaImage image = new JpaImage(img);
		return image;
	}
}
