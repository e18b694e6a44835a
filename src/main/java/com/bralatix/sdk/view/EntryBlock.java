package com.bralatix.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.util.meter.Meter;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.Set;

/**
 * A ConfiguredElement used to determine the blocks displayed per entry. This
 * class is abstract and concrete implementations must implement
 * {@link EntryBlock#render(CJournalRequest, Entry, GetProperty, PrintWriter)}.
 */
public abstract class EntryBlock extends ConfiguredElement
{
  public static final String PROP_PROPERTIES = "properties";

  public static final String PROP_TYPES = "customentrytypes";

  public static final String PROP_ENTRY_CLASSES = "entryclasses";

  public static final String PROP_NAMESPACE_DISPLAY_FOR_VOLUME = "show_for_volume";

  public static final String PROP_NAMESPACE_DISPLAY_FOR_RENDERER = "show_for_renderer";

  private final Set<String> properties;

  private final Set<String> types;

  private final Set<String> classes;

  /**
   * Defers rendering until output time, with each render timed and given the entry's properties
   * stored under this block's name.
   */
  private final class EntryBlockPseudoToken extends PseudoToken
  {
    private final Entry entry;

    private final CJournalRequest itemJreq;

    private EntryBlockPseudoToken(Entry entry, CJournalRequest itemJreq)
    {
      Objects.requireNonNull(entry, "Entry");
      Objects.requireNonNull(itemJreq, "journal request");
      this.entry = entry;
      this.itemJreq = itemJreq;
    }

    @Override
    public final void render(PrintWriter out)
    {
      try (Resource runningTimer = Meter.contentRenderEntryBlock.getTimer().start())
      {
        EntryBlock.this.render(itemJreq, entry, entry.getBlockProperties(EntryBlock.this.getName()), out);
      }
    }
  }

  public EntryBlock(Configuration config)
  {
    super(config);
    // Unset keys yield empty sets, which match nothing; such a block displays only if one of the
    // other two lists matches.
    this.properties = ImmutableSet.copyOf(SimpleProperties.loadSet(config, PROP_PROPERTIES));
    this.types = ImmutableSet.copyOf(SimpleProperties.loadSet(config, PROP_TYPES));
    this.classes = ImmutableSet.copyOf(SimpleProperties.loadSet(config, PROP_ENTRY_CLASSES));
  }

  /**
   * Returns true if a block should be displayed and false if it should not.
   *
   * @param jreq
   *          JournalRequest used to read the entry
   * @param entry
   *          Entry object for this block
   * @param blockProperties
   *          BlockProperties for this block
   * @return true if this block should be displayed, false otherwise
   */
  public boolean shouldDisplay(CJournalRequest jreq, Entry entry, GetProperty blockProperties)
  {
    // All three checks must pass; the volume and renderer checks default to true when
    // unconfigured.
    if (shouldDisplayForTypeClassOrProperties(jreq, entry, blockProperties) && shouldDisplayForVolume(jreq)
        && shouldDisplayForRenderer(jreq)) return true;
    else
      return false;
  }

  protected boolean shouldDisplayForTypeClassOrProperties(CJournalRequest jreq, Entry entry,
      GetProperty blockProperties)
  {
    // The checks are ordered custom entry type, then entry class name, then any listed block
    // property; the first match wins.
    if (types.contains(entry.getCustomEntryType()))
      return true;
    else if (classes.contains(entry.getEntryClass().getName())) return true;
    else
    {
      for (String property : properties)
      {
        if (blockProperties.hasProperty(property))
          return true;
      }
    }
    return false;
  }

  protected boolean shouldDisplayForVolume(CJournalRequest jrequest)
  {
    // The key is namespaced by the volume character, so each volume can be hidden separately;
    // absent keys show the block.
    if (SimpleProperties.loadBoolean(this.getConfiguration(),
        SimplePropertyNameMapper.ns(PROP_NAMESPACE_DISPLAY_FOR_VOLUME, Character.toString(jrequest.getVolume())),
        true)) return true;
    else
      return false;
  }

  protected boolean shouldDisplayForRenderer(CJournalRequest jrequest)
  {
    // The key is namespaced by the renderer name; a block is hidden for a renderer only if set
    // false explicitly.
    if (SimpleProperties.loadBoolean(this.getConfiguration(),
        SimplePropertyNameMapper.ns(PROP_NAMESPACE_DISPLAY_FOR_RENDERER, jrequest.getRenderer()), true)) return true;
    else
      return false;
  }

  /**
   * Renders the block within the context of the entry.
   *
   * @param jreq
   *          JournalRequest used to read the entry
   * @param entry
   *          Entry object for this block
   * @param blockProperties
   *          BlockProperties for this block
   * @param out
   *          Writer to send the Block's output
   */
  public abstract void render(CJournalRequest jreq, Entry entry, GetProperty blockProperties, PrintWriter out);

  @Override
  protected int getDefaultPriority()
  {
    // Used when the configuration gives no priority.
    return 50;
  }

  public final PseudoToken asPseudoToken(Entry entry, CJournalRequest itemJreq)
  {
    return new EntryBlockPseudoToken(entry, itemJreq);
  }
}
