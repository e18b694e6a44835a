package core.traction.journal.admin.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import core.traction.journal.admin.JournalInfo;

import org.junit.jupiter.api.Test;

class AbstractJournalEventManagerTest
{
  @Test
  void listenerWithoutPropertyNamesIsKnownForNullNameChanges()
  {
    assertTrue( hasNullNameListenerAfterAddingOneWithoutNames() );
  }

  private static <J extends JournalInfo<J>> boolean hasNullNameListenerAfterAddingOneWithoutNames()
  {
    final AbstractJournalEventManager<Object, J> manager = new AbstractJournalEventManager<>();
    manager.addJournalChangeListener( null, ( source, event ) -> { } );
    return manager.hasPropertyChangeListener( null );
  }
}
