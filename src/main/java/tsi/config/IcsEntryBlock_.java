package tsi.config;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.view.SimpleEntryBlock;

import tsi.sdk.JournalRequest_;

/**
 * Extension of {@link SimpleEntryBlock} which is hidden for previews and honors the show settings of:
 * <ul>
 * <li>the entry class</li>
 * <li>the skin</li>
 * <li>the token renderer set</li>
 * </ul>
 */
public class IcsEntryBlock_ extends SimpleEntryBlock {

  public IcsEntryBlock_(Configuration config) {
    super(config);
  }
    @Override
    public boolean shouldDisplay(CJournalRequest jreq, Entry entry, GetProperty block) {
        // Previews are always hidden; the remaining checks apply in order, and any one of them can
        // hide the block.
        if (entry.isPreview()) {
            return false;
        }
        else if (!this.getConfiguredElementShowBlock(entry.getEntryClass(), false)) {
            return false;
        }
        else if (!this.getConfiguredElementShowBlock(jreq.getContext().getViewAssembly().getSkin(), true)) {
            return false;
        }
        else if (!this.getConfiguredElementShowBlock(JournalRequest_.getTokenRendererSet(jreq),
                true)) {
            return false;
        }
        return true;
    }
}
