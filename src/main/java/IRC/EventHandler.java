package IRC;

/**
 * EventHandler as an interface
 * (No default methods)
 */
public interface EventHandler {
	/**
	 * Also receives null for lines that could not be parsed. run() logs any result other than OK.
	 */
	public EventResult handleEvent(Event event); 
}
