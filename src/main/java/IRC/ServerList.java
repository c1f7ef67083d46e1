package IRC;

public class ServerList {

	public Server servers[];
	// index of current server
	private int server_idx = -1;

	public ServerList(int size) {
		servers = new Server[size];
	}

	/**
	 * Create a ServerList from a list of servernames
	 */
	public static ServerList create(String servernames[]){
		ServerList list = new ServerList(servernames.length);
		for (int i = 0; i < servernames.length; i++) {
			list.servers[i] = Server.create(servernames[i]);
		}
		return list;
	}

	public Server nextServer(){
		// Starts at -1 so the first call returns servers[0], then wraps to 0 after the last entry.
		server_idx += 1;
		
		if (server_idx >= servers.length) {
			server_idx = 0;
		}

		return servers[server_idx];
	}
}
