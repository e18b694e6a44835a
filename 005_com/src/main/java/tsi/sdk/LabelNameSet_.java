/*
 * Supplies the label names of one type within a project to the base set class. Three raw queries
 * ask the metadata store for all, active and inactive names of that type in the project. A
 * provider function then turns each raw string into a label name object by looking it up in the
 * project under a type prefix. The constructor computes that prefix once.
 */
package tsi.sdk;

import com.bralatix.sdk.LabelType;

import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.sdk.AbstractSimpleLabelNameSet;

import java.util.function.Function;

import tsi.tsiDb;

public class LabelNameSet_ extends AbstractSimpleLabelNameSet<String> {

	/**
	 * Returns an empty prefix for a null or topic type, and otherwise "type:". For example,
	 * typePrefix "x" gives "x:", so the name "foo" is looked up as "x:foo".
	 */
	final private static String getLabelNameLookupPrefix(final String typePrefix) {
		return(typePrefix == null || typePrefix.equals(LabelType.TOPIC.name) ? "" : typePrefix + ":");
	}
	
	/**
	 * Reads labelNameLookupPrefix when it is called, not when it is created, so each lookup uses
	 * the value the constructor assigned.
	 */
	final private Function<String, LabelName_> provider = new Function<String, LabelName_>() {
		public final LabelName_ apply(final String nameStr) {
			return(project.getLabelName(labelNameLookupPrefix + nameStr));
		}
	};
	
	final private String labelNameLookupPrefix;
	
	public LabelNameSet_(final Context_ ctx, final Project_ proj, final String typePrefix) {
		super(ctx, proj, typePrefix);
		labelNameLookupPrefix = getLabelNameLookupPrefix(typePrefix);
	}

	@Override
	final protected Iterable<String> getAllLabelNamesRaw() {
		return(tsiDb.Meta.getListAll(typePrefix, project.getId(), 0));
	}

	@Override
	final protected Iterable<String> getActiveLabelNamesRaw() {
		// The final flag selects state: false here returns active names, and true in the next
		// method returns inactive ones.
		return(tsiDb.Meta.getList(typePrefix, project.getId(), 0, false));
	}

	@Override
	final protected Iterable<String> getInactiveLabelNamesRaw() {
		return(tsiDb.Meta.getList(typePrefix, project.getId(), 0, true));
	}

	@Override
	final protected Function<String, LabelName_> getLabelNameProvider() {
		return(provider);
	}

}
