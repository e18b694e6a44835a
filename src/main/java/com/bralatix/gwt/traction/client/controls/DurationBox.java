/*
 * Combo box for durations whose suggestions and typed items both come from a DurationOracle. setup
 * configures the oracle and, if a "placeholder_text" value in hours is given, shows it formatted
 * as the input's placeholder. Typed text becomes a single option parsed by the oracle.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.pillbox.client.Pill;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ObviousDisplayValuePairProvider;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.List;

public class DurationBox extends ComboBox<DurationOption, DurationOracle, SimpleSuggestBox<DurationOption, DurationOracle>> {

    /**
     * Used by setup and getTypedItems, so it must be non-null before either is called.
     */
    public DurationOracle oracle;

    private String placeholderText = null;

    public DurationBox (SimpleSuggestBox<DurationOption, DurationOracle> input, DurationOracle oracle) {
        super(input, new ObviousDisplayValuePairProvider<DurationOption>());
        this.oracle = oracle;
    }

    public void setup (GetProperty config) {
        oracle.setup(config);

        this.placeholderText = ParseProperty.asString(config, "placeholder_text", placeholderText);
        if (placeholderText != null) {
            // The placeholder is read as hours and formatted from whole minutes: "1.5" gives 90.
            double timeInHours = GwtUtil.parseFloat(placeholderText);
            String formattedDuration = Global.durationResources.getFormattedDuration((int)(timeInHours * 60));
            input.setPlaceholder(formattedDuration);
        }
    }

    @Override
    public String getEditText(Pill<DurationOption> pill) {
        return pill.getObject().getEditText();
    }

    @Override
    public List<DurationOption> getTypedItems(String text) {
        ArrayList<DurationOption> list = new ArrayList<DurationOption>();
        // Always exactly one item, whatever the text parses to.
        list.add(oracle.fromQuery(text));
        return list;
    }
}
