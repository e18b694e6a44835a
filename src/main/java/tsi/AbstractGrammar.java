package tsi;

import java.io.IOException;

import tsi.datamgr.datamgr;
import tsi.sdk.ReferenceType_;

/**
 * Interface and base implementation class for grammars.
 */
public abstract class AbstractGrammar<G extends AbstractGrammar<G>> implements meta.HasGrammarProperties, Comparable<G> {

  /**
   * Grammar verb codes.
   */

  public static final short VERB_RESERVED = 0x00; // Reserved.
  /**
   * Verb codes fit in 16 bits and each is the bit index of the matching VERB_BITMASK_* constant,
   * so a new code needs a new mask bit at 1 << code.
   */
  public static final short VERB_CATEGORIZE = 0x01;
  public static final short VERB_EMAILS = 0x02;
  public static final short VERB_CORRECTS = 0x03;
  public static final short VERB_DECATEGORIZE = 0x04;
  public static final short VERB_SEMANTIC = 0x05;
  public static final short VERB_SUMMARIZES = 0x06;
  public static final short VERB_TREF = 0x07;
  public static final short VERB_COMMENT = 0x08;
  public static final short VERB_ATTACH = 0x09;
  public static final short VERB_EFFECTIVITY = 0x0A;
  public static final short VERB_TRACKBACK = 0x0B;
  public static final short VERB_PING = 0x0C;
  public static final short VERB_PAGENAMES = 0x0D;
  public static final short VERB_FLAG = 0x0E;
  public static final short VERB_PARENTS = 0x0F;
  public static final short VERB_PUBLISH = 0x10;
  public static final short VERB_LOCKED = 0x11;
  public static final short VERB_HIDE = 0x12;
  
  // Decoding details about flags.

  public static final int FLAG_TYPE_PUBLISH = 1;
  public static final int FLAG_TYPE_LOCKED = 2;
  public static final int FLAG_TYPE_HIDE = 3;
  
  /**
   * Used elsewhere; no code in this file reads it.
   */
  public static final int FLAG_MISC_SHIFT = 16;
  
  public static final int FLAG_PUB_ACTIVE = 1;
  public static final int FLAG_PUB_SELFPUB = 2;

  /**
   * Verb type bitmask corresponding to the VERB_* constants of AbstractGrammar with the same names.
   */
  public static final int VERB_BITMASK_RESERVED = 0x0001;
  public static final int VERB_BITMASK_CATEGORIZE = 0x0002;
  public static final int VERB_BITMASK_EMAILS = 0x0004;
  public static final int VERB_BITMASK_CORRECTS = 0x0008;
  public static final int VERB_BITMASK_DECATEGORIZE = 0x0010;
  public static final int VERB_BITMASK_SEMANTIC = 0x0020;
  public static final int VERB_BITMASK_SUMMARIZES = 0x0040;
  public static final int VERB_BITMASK_TREF = 0x0080;
  public static final int VERB_BITMASK_COMMENT = 0x0100;
  public static final int VERB_BITMASK_ATTACH = 0x0200;
  public static final int VERB_BITMASK_EFFECTIVITY = 0x0400;
  public static final int VERB_BITMASK_TRACKBACK = 0x0800;
  public static final int VERB_BITMASK_PING = 0x1000;
  public static final int VERB_BITMASK_PAGENAMES = 0x2000;
  public static final int VERB_BITMASK_FLAG = 0x4000;
  public static final int VERB_BITMASK_PUBLISH = 0x10000;
  public static final int VERB_BITMASK_LOCKED = 0x20000;
  public static final int VERB_BITMASK_HIDE =   0x40000;
  public static final int VERB_BITMASK_PARENTS = 0x8000;
  
  /**
   * Bitmask of the significant reference types, converted to grammar verb bits.
   */
  public static final short VERB_BITMASK_SIGNIFICANT_VERBS = (short) ReferenceType_.convertTypeMask( 8681 );
  
  public static final int MAX_VERBS = 16;

  /**
   * Bitmask with the bits of all verbs set.
   */
  public static final int VERB_BITMASK_ALL_VERBS = 0x7FFFF;

  /**
   * Returns the grammar type that corresponds to a given SDK reference type.
   * 
   * @param sdkVerbType Reference type to convert
   * @return Grammar type that corresponds, or -1 if there is none.
   */
  public static final short fromStandardSdkVerbType ( final int sdkVerbType ) {
    // Only single-bit SDK types map to a verb. A combined mask such as 6, or 1, gives -1.
    short result = -1;
    switch( sdkVerbType ) {
        case 2:      result = VERB_CORRECTS      ; break;
        case 4:      result = VERB_CATEGORIZE    ; break;
        case 8:      result = VERB_TREF          ; break;
        case 16:     result = VERB_SUMMARIZES    ; break;
        case 32:     result = VERB_EMAILS        ; break;
        case 64:     result = VERB_COMMENT       ; break;
        case 128:    result = VERB_TRACKBACK     ; break;
        case 256:    result = VERB_PING          ; break;
        case 512:    result = VERB_PAGENAMES     ; break;
        case 1024:   result = VERB_LOCKED        ; break;
        case 2048:   result = VERB_PUBLISH       ; break;
        case 4096:   result = VERB_HIDE          ; break;
        case 8192:   result = VERB_PARENTS       ; break;
    }
    return result;
  }

  /** 
   * Returns a short string naming the given verb, for debugging.
   * 
   * @param verbCode Verb code as a long; verbs themselves fit in 16 bits so casting down happens here.
   * @return Human readable verb code.
   */
  public static final String vc2s ( final long verbCode ) {
    String s;
    // Bits above 16 are dropped before matching, so 0x10001 prints as "cat".
    switch( (short)verbCode ) {
      case VERB_RESERVED:           s = "reserved";   break;
      case VERB_CATEGORIZE:         s = "cat";        break;
      case VERB_EMAILS:             s = "email";      break;
      case VERB_CORRECTS:           s = "correct";    break;
      case VERB_DECATEGORIZE:       s = "decat";      break;
      case VERB_SEMANTIC:           s = "semantic";   break;
      case VERB_SUMMARIZES:         s = "summary";    break;
      case VERB_TREF:               s = "tref";       break;
      case VERB_COMMENT:            s = "comment";    break;
      case VERB_ATTACH:             s = "attach";     break;
      case VERB_EFFECTIVITY:        s = "eff";        break;
      case VERB_TRACKBACK:          s = "trackback";  break;
      case VERB_PING:               s = "ping";       break;
      case VERB_PAGENAMES:          s = "pagename";   break;
      case VERB_FLAG:              s = "flag";       break;
      case VERB_PARENTS:            s = "parent";     break;
      case VERB_LOCKED:             s = "lock";       break;
      case VERB_HIDE:               s = "hide";       break;
      case VERB_PUBLISH:            s = "publish";       break;
      
      default:                      s = "(unknown)";  break;
    }
    return s;
  }

  /**
   * Packing: fqid 5 with item 3 is stored as 0x50003. Item IDs are masked to 16 bits, so a
   * negative short keeps only its low 16 bits.
   */
  private long subject; // Source fqid in the upper bits, item ID in the low 16 bits.
  private short verb;
  private long do0_fqid; // Direct object fqid in the upper bits, item ID in the low 16 bits.
  private int misc;

  /**
   * Constructs a new grammar with all of the details.
   * 
   * @param sourceFqid Source fully-qualified record ID.
   * @param sourceItem Source item ID.
   * @param verb Grammar type.
   * @param do0_rec_id Direct object fully-qualified record ID.
   * @param do0_item_id Direct object item ID.
   * @param misc Additional integer.
   */
  protected AbstractGrammar ( final long sourceFqid, final short sourceItem, final short verb, final long do0_rec_id, final short do0_item_id, final int misc ) {
    // Masking first stops a negative short from sign-extending over the fqid bits.
    this.subject = (sourceFqid << 16) | (sourceItem & 0x0000FFFF);
    this.verb = verb;
    this.do0_fqid = (do0_rec_id << 16) | (do0_item_id & 0x0000FFFF);
    this.misc = misc;
  }
  
  protected AbstractGrammar ( AbstractGrammar<?> g ) {
    this.subject = g.subject;
    this.verb = g.verb;
    this.do0_fqid = g.do0_fqid;
    this.misc = g.misc;
  }

  /**
   * For subclasses.
   */
  protected AbstractGrammar ( ) {
    // Leave defaults.
  }
  
  @Override
  public String toString ( ) {
    final long sofqid = this.getSourceFqid();
    final long dofqid = this.getDOFqid();

    return "----------\n" +
          "subject="        + entry.projid(sofqid) + "-" + entry.recid(sofqid) + ".0" + this.getSourceItemId() + "\n" +
          "verb="           + this.verb + "\n" +
          "do0_rec_id="     + entry.projid(dofqid) + "-" + entry.recid(dofqid) + ".0" + this.getDOItemId() + "\n" +
          "misc="           + this.misc + "\n" +
          "----------\n";
  }
  
  public String toSingleLineString ( ) {
    final long sofqid = this.getSourceFqid();
    final long dofqid = this.getDOFqid();
    return "subject="        + entry.projid(sofqid) + "-" + entry.recid(sofqid) + ".0" + this.getSourceItemId() +
          "verb="           + this.verb +
          "do0_rec_id="     + entry.projid(dofqid) + "-" + entry.recid(dofqid) + ".0" + this.getDOItemId() +
          "misc="           + this.misc;
  }
  
  @Override
  public final boolean isIdentical ( final meta.HasGrammarProperties g ) {
    // Compares all four fields with item IDs included; isSame ignores item IDs and misc.
    if( (this.verb != g.getVerb()) || (this.misc != g.getMisc()) ) return false;
      
    // Now check the 64-bit properties. 
    final boolean not_identical = (this.subject != g.getSource()) || (this.do0_fqid != g.getDO());
    return (!not_identical); 
  }

  /**
   * Returns the verb code of the grammar rec type.
   * 
   * @return Verb code.
   */
  @Override
  public final short getVerb ( ) {
    return this.verb;
  }

  /**
   * Changes the verb of a grammar.
   * 
   * @param newVerb New verb.
   */
  @Override
  public final void setVerb ( final short newVerb ) {
    this.verb = newVerb;
  }

  @Override
  public final long getSource ( ) {
    return this.subject;
  }

  @Override
  public final long getSourceFqid() {
    // Arithmetic shift, so the fqid keeps the sign of the top bit of the packed value.
    return this.subject >> 16;
  }

  @Override
  public final short getSourceItemId() {
    // The cast back to short makes item 0xFFFF read as -1.
    return (short)(this.subject & 0x0000FFFFL);
  }
  
  @Override
  public final long getDO() {
    return this.do0_fqid;
  }

  @Override
  public final long getDOFqid() {
    return this.do0_fqid >> 16;
  }

  @Override
  public final short getDOItemId() {
    return (short)(this.do0_fqid & 0x0000FFFFL);
  }

  /**
   * Gets the miscellaneous property associated with this grammar.
   * 
   * @return Misc data tied to this grammar. 
   */
  @Override
  public final int getMisc ( ) {
    return this.misc;
  }

  @Override
  public final void setMisc ( int newMisc ) {
    this.misc = newMisc;
  }

  @Override
  public final void setSourceItemId ( final int sourceItemId ) {
    // The mask clears the old item ID before the new one is ORed in.
    this.subject = this.subject & 0xFFFFFFFFFFFF0000L | ((long)sourceItemId & 0x000000000000FFFFL);
  }

  @Override
  public final void setDOItemId ( final short do0ItemId ) {
    this.do0_fqid = this.do0_fqid & 0xFFFFFFFFFFFF0000L | ((long)do0ItemId & 0x000000000000FFFFL);
  }

  @Override
  public final void setSourceFqid ( final long sourceFqid ) {
    // Replaces the fqid bits and keeps the current item ID.
    this.subject = sourceFqid << 16 | (this.subject & 0x000000000000ffffL);
  }

  @Override
  public final void setSource ( final long fqidAnd8_8_8_8 ) {
    // Takes an already-packed value; the caller shifts and masks it, as setDO(long, int) does.
    this.subject = fqidAnd8_8_8_8;
  }

  @Override
  public final void setDOFqid ( final long do0Fqid ) {
    this.do0_fqid = do0Fqid << 16 | (this.do0_fqid & 0x000000000000ffffL);
  }

  @Override
  public final void setDO ( final long fqidAnd8_8_8_8 ) {
    this.do0_fqid = fqidAnd8_8_8_8;
  }

  /**
   * Updates the direct object pointer for this grammar rec from a fqid and an item ID.
   */
  @Override
  public void setDO(long do0Fqid, int do0DBId) {
    setDO(do0Fqid << 16 | (do0DBId & 0x0000FFFF)); 
  }

  /**
   * Tells if the verb, source fqid and direct object fqid match.
   * 
   * @param g Grammar to test.
   * @return True if they all match; false otherwise.
   */
  @Override
  public final boolean isSame ( final meta.HasGrammarProperties g ) {
    // Quick test on verb.
    if( this.verb != g.getVerb() ) return false;

    // Item IDs are not compared, so grammars that differ only by item count as the same.
    return (this.getSourceFqid() == g.getSourceFqid() &&
            this.getDOFqid() == g.getDOFqid());
  }

  /**
   * Orders by direct object fqid, verb, source fqid and then direct object item ID.
   */
  @Override
  public final int compareToGrammar ( final meta.HasGrammarProperties msg ) {
    // Order of keys: direct object fqid, verb, source fqid, then direct object item. The source
    // item and misc never decide the order.
    if( this.getDOFqid() < msg.getDOFqid() ) return -1;
    if( this.getDOFqid() > msg.getDOFqid() ) return 1;

    if( this.getVerb() < msg.getVerb() ) return -1;
    if( this.getVerb() > msg.getVerb() ) return 1;

    if( this.getSourceFqid() < msg.getSourceFqid() ) return -1;
    if( this.getSourceFqid() > msg.getSourceFqid() ) return 1;

    if( this.getDOItemId() < msg.getDOItemId() ) return -1;
    if( this.getDOItemId() > msg.getDOItemId() ) return 1;

    return 0;
  }
  
  abstract public AbstractGrammar<?> copy ( );

  /**
   * Field order and widths must match writeOut byte for byte; GRAMMAR_SIZE depends on them.
   */
  final void readIn ( final datamgr from ) throws IOException {
    this.subject = from.getLong();
    this.verb = from.getShort();
    this.do0_fqid  = from.getLong();
    this.misc = from.getInt();
  }

  final void writeOut ( final datamgr to ) throws IOException {
    to.putLong( this.subject );
    to.putShort( this.verb );
    to.putLong( this.do0_fqid );
    to.putInt( this.misc );
  }

  /**
   * Serialized size in bytes of subject, verb, direct object and misc.
   */
  public static final int GRAMMAR_SIZE = 22;
}
