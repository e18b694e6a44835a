package tsi.config;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.view.EntryBlock;
import com.bralatix.sdk.view.SimpleEntryBlock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This loads and manages entry blocks.
 * 
 */
public final class EntryBlockFactory extends AbstractConfiguredElementFactory {

	public static final EntryBlockFactory createInstance(String configDirectoryPath) {
		return new EntryBlockFactory(configDirectoryPath);
	}

	private EntryBlockFactory(String configDirectoryPath) {
		super(configDirectoryPath);
		init(configDirectoryPath);
	}

	public static final String ENTRY_DIR = "entry";
	private static final String BLOCKS_DIR = "blocks";
	
	/**
	 * Returns the path to the configuration directory containing the entry-related configuration files,
	 * below the provided root of all of the configuration files.
	 * @param configDir the path to the configuration files directory.
	 */
	public static final String getEntryBaseDirectoryPath(final String configDir) {
		return configDir + File.separator + ENTRY_DIR;
	}

	private static final String getBlocksDirectoryPath(final String configurationDirectoryPath) {
		return getEntryBaseDirectoryPath(configurationDirectoryPath) + File.separator + BLOCKS_DIR;
	}

	
	private final Map<String,EntryBlock> name2block = new HashMap<String,EntryBlock>();
	/**
	 * Holds the same blocks as name2block, in descending priority order, for getBlocks.
	 */
	private final List<EntryBlock> all = new ArrayList<EntryBlock>();
	
	public final void init(final String configDir) {
		loader().createConfiguredElements(
				getBlocksDirectoryPath(configDir),
				EntryBlock.class, SimpleEntryBlock.class,
				name2block
			);
		// The list is filled once at init; calling init again would add the blocks a second time.
		all.addAll(name2block.values());
		// Sorted once here so getBlocks can return copies without sorting again.
		all.sort(ConfiguredElement.getDescendingPriorityOrderComparator());
	}
	
	public final EntryBlock getBlock(String name) {
		return name2block.get(name);
	}

	public final EntryBlock[] getBlocks() {
		// Returns a new array each time, so callers cannot change the stored order.
		final EntryBlock[] ret = new EntryBlock[all.size()];
		all.toArray(ret);
		return ret;
	}

}
