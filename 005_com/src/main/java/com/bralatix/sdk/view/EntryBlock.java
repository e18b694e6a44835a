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
 * Represents a named item that is displayed within blocks. These blocks are
 * displayed below the entry renderer and offer general-purpose display assist.
 */
public abstract class EntryBlock extends ConfiguredElement {

  public static final String PROP_PROPERTIES = "properties";
  public static final String PROP_TYPES = "customentrytypes";
  public static final String PROP_ENTRY_CLASSES = "entryclasses";
  public static final String PROP_NAMESPACE_DISPLAY_FOR_VOLUME = "show_for_volume";
  public static final String PROP_NAMESPACE_DISPLAY_FOR_RENDERER = "show_for_renderer";
  
  /**
   * Volatile so that sets swapped in by setConfiguration are seen by rendering threads. Each set
   * is an immutable copy and is replaced whole, never changed in place.
   */
  private volatile Set<String> properties = ImmutableSet.of();
  private volatile Set<String> types = ImmutableSet.of();
  private volatile Set<String> classes = ImmutableSet.of();

  @Override
  public void setConfiguration(Configuration config) {
    super.setConfiguration(config);
    
    // The three sets are reloaded from the new configuration each time, so any key left out of it
    // clears the matching set.
    properties = ImmutableSet.copyOf(SimpleProperties.loadSet(config, PROP_PROPERTIES));
    types = ImmutableSet.copyOf(SimpleProperties.loadSet(config, PROP_TYPES));
    classes = ImmutableSet.copyOf(SimpleProperties.loadSet(config, PROP_ENTRY_CLASSES));
  }

  /**
   * Returns true if and only if the supplied entry is of a type or class
   * that should always be displayed for this entry details block.
   * 
   * @param jreq the current request, not {@code null}
   * @param entry the entry to possibly display, not {@code null}
   * @param blockProperties the "block specific" properties bound to the current
   *        entry and block name, not {@code null}
   * 
   * @return true if this implementation should be displayed given the arguments
   */
  protected boolean shouldDisplayForTypeClassOrProperties(CJournalRequest jreq,
      Entry entry, GetProperty blockProperties) {
    
    // These checks are an OR: matching any listed type, class or property is enough. If all three
    // sets are empty, this always returns false.
    if(types.contains(entry.getCustomEntryType())) return true;
    if(classes.contains(entry.getEntryClass().getName())) return true;
    
    for(String property : properties) {
      if(blockProperties.hasProperty(property)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Given the supplied journal request, returns true if and only if this 
   * entry detail block should display for the request volume.
   * 
   * @param jrequest the request, not {@code null}
   * 
   * @return true if this entry details block should display for this volume
   */
  protected boolean shouldDisplayForVolume(CJournalRequest jrequest) {
    // The key is namespaced by the volume character. A volume with no entry defaults to true, so a
    // block is only hidden for a volume that is explicitly configured false.
    if (SimpleProperties.loadBoolean(getConfiguration(),
        SimplePropertyNameMapper.ns(
              PROP_NAMESPACE_DISPLAY_FOR_VOLUME,
              Character.toString(jrequest.getVolume())),
          true)) return true;
    
    return false;
  }
  
  /**
   * Given the supplied journal request, returns true if and only if this
   * entry details block should be displayed for the request renderer.
   * 
   * @param jrequest the request, not {@code null}
   * 
   * @return true if this entry details block should be displayed for this 
   *         renderer
   */
  protected boolean shouldDisplayForRenderer(CJournalRequest jrequest) {
    // The key is namespaced by the renderer name. As with volumes, a missing entry defaults to
    // shown.
    if (SimpleProperties.loadBoolean(getConfiguration(),
        SimplePropertyNameMapper.ns(
              PROP_NAMESPACE_DISPLAY_FOR_RENDERER,
              jrequest.getRenderer()),
          true)) return true;
    
    return false;
  }
  
  /**
   * Returns true if and only if the supplied journal request and entry should
   * display this entry block.
   * <p>
   * The default implementation delegates to the method
   * {@link #shouldDisplayForTypeClassOrProperties(CJournalRequest, Entry, GetProperty)}
   * unless the volume or renderer reject its display.
   * 
   * @param jreq the current request, not {@code null}
   * @param entry the entry to possibly display, not {@code null}
   * @param blockProperties the "block specific" properties bound to the current
   *        entry and block name, not {@code null}
   * 
   * @return true if this implementation should be displayed given the arguments
   */
  public boolean shouldDisplay(CJournalRequest jreq, Entry entry,
      GetProperty blockProperties) {
    // All three checks must pass. Type, class or property matching opts the block in, and volume
    // and renderer can only veto it.
    if (shouldDisplayForTypeClassOrProperties(jreq, entry, blockProperties) &&
        shouldDisplayForVolume(jreq) &&
        shouldDisplayForRenderer(jreq)) {
      return true;
    }
    return false;
  }
  
  /**
   * Performs actual rendering of the supplied entry and request.
   * 
   * @param jreq the current request
   * @param entry the entry to render
   * @param blockProperties the "block specific" properties bound to the current
   *        entry and block name, not {@code null}
   * @param out the output to write to
   */
  public abstract void render(CJournalRequest jreq, Entry entry,
      GetProperty blockProperties, PrintWriter out);

  @Override
  protected int getDefaultPriority() {
    return 50;
  }

  /**
   * Returns a pseudo-token that renders this block for the supplied entry.
   * 
   * @param entry the entry that may need to display this block
   * @param itemJreq the appropriate journal request for the entry
   * @return the pseudo-token representing this block given the supplied entry.
   */
  public final PseudoToken asPseudoToken(Entry entry, CJournalRequest itemJreq) {
    return new EntryBlockPseudoToken(entry, itemJreq);
  }
  
  /**
   * Represents this entry block that should display for a specific entry.
   */
  private final class EntryBlockPseudoToken extends PseudoToken {
    
    private final Entry entry;
    private final CJournalRequest itemJreq;
    
    private EntryBlockPseudoToken(Entry entry, CJournalRequest itemJreq) {
      Objects.requireNonNull(entry, "Entry");
      Objects.requireNonNull(itemJreq, "journal request");
      
      this.entry = entry;
      this.itemJreq = itemJreq;
    }
    
    @Override
    public final void render(PrintWriter out) { try( final Resource _r = Meter.contentRenderEntryBlock.getTimer().start() ) {
      EntryBlock.this.render(itemJreq, entry,
          entry.getBlockProperties(EntryBlock.this.getName()), out);
    }}

  }

}
