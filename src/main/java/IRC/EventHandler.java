package IRC;

/**
 * Receives each event that an IRCConnection reads or makes.
 */
public interface EventHandler {
	/**
	 * Also receives null for lines that could not be parsed. run() logs any result other than OK.
	 */
	public EventResult handleEvent(Event event); 
}
