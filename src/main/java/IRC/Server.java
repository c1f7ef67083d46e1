package IRC;

/**
 * One entry of the servers parameter: "host" or "host:port".
 */
public class Server {
	private String name;
	private int port;

	private Server(String name, int port) {
		this.name = name;
		this.port = port;
	}

	/**
	 * Without a port the IRC default, 6667, is used. A null word gives null.
	 */
	public static Server create(String word) {
		if (word == null)
			return null;
		int pos = word.indexOf(':');
		if (pos < 0)
			return new Server(word, 6667);
		return new Server(word.substring(0, pos), Integer.parseInt(word.substring(pos + 1)));
	}

	public String getName() { return name; }
	public int getPort() { return port; }
}
