package IRC;

/**
 * What an EventHandler tells the connection about one event. OK is shared and compared by
 * identity; any other result carries a message and a code.
 */
public class EventResult {
	public static final EventResult OK = new EventResult("OK", 0);

	private String message;
	private int value;

	public EventResult(String message, int value) {
		this.message = message;
		this.value = value;
	}

	public int getValue() { return value; }
}
