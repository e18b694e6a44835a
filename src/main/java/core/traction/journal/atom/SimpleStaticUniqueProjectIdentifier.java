package core.traction.journal.atom;

import java.util.UUID;

/**
 * A project identifier with a fixed id, name and uuid.
 */
public final class SimpleStaticUniqueProjectIdentifier
extends AbstractUniqueProjectIdentifier
{
  private final int id;
  private final String name;
  private final UUID uuid;

  /**
   * The global project, id -126.
   */
  public static final SimpleStaticUniqueProjectIdentifier forGlobal()
  {
    return new SimpleStaticUniqueProjectIdentifier(-126, "*GLOBAL*", null);
  }

  /**
   * An identifier that is never valid: its id -102 is neither a named project's nor the global
   * project's, and it has no name.
   */
  public static final SimpleStaticUniqueProjectIdentifier forInvalid()
  {
    return new SimpleStaticUniqueProjectIdentifier(-102, null, null);
  }

  public SimpleStaticUniqueProjectIdentifier(int id, String name, UUID uuid)
  {
    super();
    this.id = id;
    this.name = name;
    this.uuid = uuid;
  }

  @Override
  public final int getId()
  {
    return id;
  }

  @Override
  public final String getName()
  {
    return name;
  }

  @Override
  public final UUID getUuid()
  {
    return uuid;
  }
}
