/*
 * Single-valued field for risk entries that reports one attribute of a risk matrix cell. The raw,
 * adjusted and recurrence outcome codes are read from three other entry fields and looked up in
 * the entry's risk matrix, and the three resulting cells are cached together as a Data object in
 * the context's shared data. The configured mode picks which cell is used, and the configured
 * outcome property picks which attribute of that cell is returned as a string.
 */
package com.bralatix.tom.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.tom.TomUtil;
import com.bralatix.tom.csvattachmentdata.RiskMatrix;
import com.bralatix.tom.csvattachmentdata.RiskMatrixCell;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public final class RiskOutcomePropertyEntryField extends EntryField {
	
	private static final String PROP_NAME_MODE = "mode";
	private static final String PROP_NAME_OUTCOME_PROPERTY_NAME = "outcome_property_name";
	
	private final Mode mode;
	private final Property prop;
	
	private enum Mode{
		/**
		 * EFFECTIVE uses the adjusted cell when there is one and otherwise the raw cell; RAW is
		 * served by the default branch in getCell.
		 */
		RAW, ADJUSTED, EFFECTIVE, RECURRENCE;
	}
	private enum Property{
		CODE(RiskMatrixCell::getCode),
		CLASSIFICATION(RiskMatrixCell::getClassification),
		DESCRIPTION(RiskMatrixCell::getDescription),
		SORT(RiskMatrixCell::getSortValue),
		COLOR(RiskMatrixCell::getColor);
		
		private final Function<RiskMatrixCell, Object> function;
		/**
		 * Every constant uses the one-argument constructor, so a missing cell or a null attribute
		 * yields null.
		 */
		private final String defaultValue;
		Property(Function<RiskMatrixCell, Object> function){
			this(function, null);
		}
		Property(Function<RiskMatrixCell, Object> function, String defaultValue){
			this.function = function;
			this.defaultValue = defaultValue;
		}
		public String getValue(RiskMatrixCell cell) {
			if(cell == null) {
				return defaultValue;
			}
			Object raw = function.apply(cell);
			if(raw == null) {
				return defaultValue;
			}
			return raw.toString();
		}
	}
	
	private static final class Data{
		private final RiskMatrixCell raw, adjusted, recurrence;
		
		
		private Data(RiskMatrixCell raw, RiskMatrixCell adjusted, RiskMatrixCell recurrence) {
			this.raw = raw;
			this.adjusted = adjusted;
			this.recurrence = recurrence;
		}
		public final String get(Mode mode, Property prop) {
			return prop.getValue(getCell(mode));
		}
		private final RiskMatrixCell getCell(Mode mode) {
			switch(mode) {
				case ADJUSTED:
					return adjusted;
				case EFFECTIVE:
					// The fallback depends only on the adjusted cell being null, not on whether an
					// adjusted code was entered.
					return adjusted == null? raw : adjusted;
				case RECURRENCE:
					return recurrence;
				default:
					return raw;
			}
		}
	}
	
	public RiskOutcomePropertyEntryField(Configuration config) {
		super(config);
		// Missing or unknown settings fall back to RAW mode and the DESCRIPTION property.
		mode = ObjectsUtil.enumFromString(Mode.class, SimpleProperties.loadString(config, PROP_NAME_MODE), Mode.RAW);
		prop = ObjectsUtil.enumFromString(Property.class, SimpleProperties.loadString(config, PROP_NAME_OUTCOME_PROPERTY_NAME), Property.DESCRIPTION);
	}

	/**
	 * This field only provides a single value.
	 */
	@Override
	public final boolean supportsMultipleValues() {
		return false;
	}

	@Override
	public final ValueSet<String> getValues(Entry entry) {
		return createDefaultValueSetForString(getRawDataValue(entry));
	}
	
	@Override
	protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
		return getDefaultSupportedDifferences(this.getValues(current), this.getValues(previous));
	}

	public final String getRawDataValue(Entry entry) {
		if(!matchesRequiredType(entry)) {
			return null;
		}
		Data data = getData(entry);
		if(data == null) {
			return null;
		}
		return data.get(mode,prop);
	}
	
	
	private final String getKey(Entry entry) {
		// The key combines the field name, the entry's name and the Entry object's identity hash,
		// so different fields and different Entry objects for the same card each get their own
		// cache slot.
		return "_cached_" + getName() + "_" + entry.getTractionId().getName() + "_" + System.identityHashCode(entry);
	}
	
	private final Data getData(Entry entry) {
		// getRawDataValue treats a null Data, which is what createData returns when there is no
		// risk matrix, as no value.
		return entry.getContext().getSharedData().getOrCreateAndPut(getKey(entry), Data.class, ()->createData(entry));
	}
	private final Data createData(Entry entry) {
		RiskMatrix matrix = TomUtil.getRiskMatrix(entry);
		if(matrix == null) {
			return null;
		}
		// All three cells are resolved up front, so one cached Data can serve every mode and
		// property for this field.
		return new Data(matrix.getCell(getRawCode(entry)),
				matrix.getCell(getAdjustedCode(entry)),
				matrix.getCell(getRecurrenceCode(entry)));
	}
	
	private final String getRawCode(Entry entry) {
		return getFieldValue(entry, "tom_risk_outcome_raw" );
	}
	private final String getAdjustedCode(Entry entry) {
		return getFieldValue(entry, "tom_risk_outcome_adjusted");
	}
	private final String getRecurrenceCode(Entry entry) {
		return getFieldValue(entry, "tom_risk_outcome_recurrence");
	}
	private final String getFieldValue(Entry entry, String name) {
		EntryField entryField = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(name);
		if(entryField == null) {
			// A missing outcome field definition gives the empty code, and defaultString turns a
			// null raw value into the empty code as well.
			return "";
		}
		return StringUtils.defaultString(entry.getValues(entryField).getFullRawValue());
	}

}
