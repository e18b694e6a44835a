package core.traction.event;

/**
 * Denotes daemons being updated
 *
 */
public class DaemonsUpdatedEvent {

}
