package com.bralatix.tom.view.listener;

import com.google.common.collect.ImmutableList;
import com.bralatix.csvattachmentdata.CsvAttachmentDataManager;
import com.bralatix.csvattachmentdata.view.listener.CsvAttachmentDataSynchronizer;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.tom.TomUtil;

/**
 * CsvAttachmentDataSynchronizer for the risk matrix and standard
 * CsvAttachmentDataManagers provided by TomUtil.
 */
public final class TomCsvAttachmentDataSynchronizer extends CsvAttachmentDataSynchronizer {

    public TomCsvAttachmentDataSynchronizer(ViewAssembly assembly) {
        super(assembly);
    }

    /**
     * Runs once before the first initialization, which is what makes the managers exist before
     * getManagers reads them.
     */
    @Override
    protected final void onBeforeFirstInit() {
        // Create the CsvAttachmentDataManagers so that getManagers() below
        // can return them.
        TomUtil.createCsvAttachmentDataManagers();
    }

    @Override
    protected final Iterable<? extends CsvAttachmentDataManager<?>> getManagers() {
        // The list is rebuilt on each call from the TomUtil getters, so it relies on
        // onBeforeFirstInit having created the managers first. Order here is risk matrix, then
        // standard.
        return ImmutableList.of(TomUtil.getRiskMatrixManager(),
                                TomUtil.getStandardManager());
    }
}
