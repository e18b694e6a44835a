/*
 * An identifier whose id, name and uuid are fixed at construction and returned unchanged. The
 * factories give preset negative ids and names for visitor, owner, super and invalid identities,
 * each with the caller's uuid except the invalid one.
 */
package core.traction.journal.atom;

import java.util.UUID;

/**
 * An identifier with a fixed id, name and uuid.
 */
public final class SimpleStaticUniqueUserIdentifier
extends AbstractUniqueUserIdentifier
{
  private final int id;
  private final String name;
  private final UUID uuid;


  public static final SimpleStaticUniqueUserIdentifier forVisitor(UUID uuid)
  {
    return new SimpleStaticUniqueUserIdentifier(-1, "Visitor", uuid);
  }

  public static final SimpleStaticUniqueUserIdentifier forOwner(UUID uuid)
  {
    return new SimpleStaticUniqueUserIdentifier(-69, "Owner", uuid);
  }

  public static final SimpleStaticUniqueUserIdentifier forSuper(UUID uuid)
  {
    return new SimpleStaticUniqueUserIdentifier(-126, "(super)", uuid);
  }


  public static final SimpleStaticUniqueUserIdentifier forInvalid()
  {
    // Shares the name "Visitor" with forVisitor but has a different id and a null uuid.
    return new SimpleStaticUniqueUserIdentifier(-102, "Visitor", null);
  }

  public SimpleStaticUniqueUserIdentifier(int id, String name, UUID uuid)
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
