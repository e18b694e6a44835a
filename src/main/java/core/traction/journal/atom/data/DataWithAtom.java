package core.traction.journal.atom.data;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.HasBasicProperties;

/**
 * Utility class, contains both some handy info and the associated atom, loading whichever one
 * is missing on demand. Note that there is no {@link #equals(Object)} or {@link #hashCode()}
 * implemented here, but just inherits from Object.
 * <p>
 * Note: This is marked as {@link Beta}.
 * 
 */
@Beta
public abstract class DataWithAtom<D extends NamedAtomData<?>, A extends HasBasicProperties> {

  /**
   * Whichever of data or atom is missing is loaded on the first get and then kept, so each is
   * loaded at most once per instance; there is no synchronization.
   */
  private D data;
  private A atom;

  public DataWithAtom(D data) { this(data, null); }
  
  public DataWithAtom(A atom) { this(null, atom); }

  public DataWithAtom(D data, A atom) {
    // At least one side must be present, since each is loaded from the other.
    if (data == null && atom == null) {
      throw new IllegalArgumentException("At least one of the data or atom object must not be null.");
    }
    this.data = data;
    this.atom = atom;
  }

  public final D getData() {
    if (data == null) {
      data = loadData(atom);
    }
    return data;
  }

  public final A getAtom() {
    if (atom == null) {
      atom = loadAtom(data);
    }
    return atom;
  }

  protected abstract D loadData(A atom);
  
  protected abstract A loadAtom(D data);
}
