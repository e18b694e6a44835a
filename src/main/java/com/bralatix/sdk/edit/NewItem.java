package com.bralatix.sdk.edit;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.iter.LabelIterator;

/**
 * <p>
 * An abstract representation of a <i>new item</i>, or item that has not yet
 * been submitted to the server.
 * 
 * @See NewMultiReclassify
 * 
 */
public interface NewItem {

	/**
	 * Gets unique identifier associated with item.
	 * 
	 * @return unique identifier
	 */
    public int getId();

	/**
	 * Sets unique identifier associated with item.
	 * 
	 * @param id
	 *            unique identifier
	 */
    public void setId(int id);

	/**
	 * Gets content of item.
	 * 
	 * @return content string
	 */
    public String getContent();

	/**
	 * Sets content of item.
	 * 
	 * @param content content string
	 */
    public void setContent(String content);

	/**
	 * Gets collection of labels associated with item.
	 * @return label collection
	 * @see LabelIterator
	 */
    public LabelIterator getLabels();

	/**
	 * Adds label to collection associated with item
	 * 
	 * @param label
	 * @see Label
	 */
    public void addLabel(Label label);

	/**
	 * Removes label from collection
	 * 
	 * @param label
	 * @see Label
	 */
    public void removeLabel(Label label);

}
