package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.i18n;

import java.util.Objects;

/**
 * Represents a single property value belonging to an item (object or document) that matched some portion of the query text, 
 * along with the relevancy score of that match.
 */
public final class ScoredHit implements Comparable<ScoredHit> {

	private final int score;
	private final String propName;
	private final String propValue;
	
	/**
	 * Produces an internal/debugging-friendly string representation of this <code>ScoredHit</code> instance
	 */
	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(propName);
		ret.append("=");
		ret.append(propValue);
		ret.append("=>");
		ret.append(score);
		return ret.toString();
	}
	
	/**
	 * Compares the given object against this instance 
	 */
	@Override
	public final boolean equals(final Object other) {
		if (other instanceof ScoredHit) {
			final ScoredHit otherHit = (ScoredHit)other;
			return Objects.equals(propName, otherHit.propName) 
					&& Objects.equals(propValue, otherHit.propValue)
					&& score == otherHit.score;
		}
		else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		return Objects.hash(propName, propValue, score);
	}
	
	@Override
	public final int compareTo(final ScoredHit other) {
		return -Integer.compare(this.score, other.score);	// sort in descending score order
	}

	public ScoredHit(final int score, final String propName, final String propValue) {
		this.score = score;
		this.propName = propName;
		this.propValue = propValue;
	}

	/**
	 * Retrieves the relevancy score of the hit represented by this instance.  A score of 0 
	 * indicates that this instance does not represent an actual search hit.
	 */
	public final int getScore() {
		return score;
	}

	/**
	 * Retrieves the name of the property which matched the search query text.  
	 */
	public final String getHitPropertyName() {
		return propName;
	}

	public final String getHitPropertyValue() {
		return propValue;
	}
	
	/**
	 * Retrieves the name---for display to users---of the property which matched the search query text.  
	 */
	public final String getHitPropertyDisplayName() {
		if (this.propName.startsWith("otheremail") || this.propName.equals("emailnotifier2_address_selector_label")) {
			return i18n.core("emails_textbox_label");
		}
		else if (this.propName.startsWith("name")) {
			return i18n.core("Name");
		}
		else if (this.propName.startsWith("displayname") || this.propName.startsWith("label")) {
			return i18n.core("setting_project_displayname_displayname");
		}
		else if (this.propName.startsWith("description")) {
			return i18n.core("Description");
		}
		else if (propName.startsWith("tip")) {
			final String tip = i18n.core("tip");
			return tip.substring(0, 1).toUpperCase() + tip.substring(1);
		}
		else if (this.propName.startsWith("title")) {
			return i18n.core("Title");
		}
		else if (this.propName.startsWith("queryText")) {
			return i18n.core("metrics_report_tabular_colheading_searchterms");
		}
		else {
			return propName;
		}
	}
	
	public final ScoredHit withNewScore(final int newScore) {
		return new ScoredHit(newScore, propName, propValue);
	}
	
	public final ScoredHit withBoostedScore(final int boost) {
		return new ScoredHit(CommonScoring.getBoostedScore(score, boost), propName, propValue);
	}
	
	public final boolean hasPositiveScore() {
		return score > 0;
	}
	
}
