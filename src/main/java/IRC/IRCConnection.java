/*
 * Runs one IRC client connection on its own thread. run connects if needed, registers with NICK
 * and USER, then reads lines until the stream ends. Each line becomes an Event through
 * Event.fromString and goes to the EventHandler. Every outgoing command is a raw protocol line
 * sent through writeLine, which reports an ERROR event instead of sending when there is no
 * connection and drops JOIN lines for channels outside the allow list. Status messages, failures
 * and local actions reach the same handler through handleEvent, from the reader thread and from
 * whatever thread calls the sending methods.
 */
package IRC;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.AccessControlException;

public class IRCConnection extends Thread {
	private String hostname;
	/**
	 * The minimal constructor keeps this default; the full constructor overwrites it.
	 */
	private int port = 6667;
	
	public boolean debug = false;
	/**
	 * initial_nickname is sent at registration. nickname is separate and only setNick changes it,
	 * so getNick returns null until then.
	 */
	private String initial_nickname, nickname, username, channel, quitmsg, info;
	private EventHandler mainclass;
	public String error;
	private String[] allowed_channels;
	
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;
	
	/**
	 * Set true by connect and false only by a disconnect that completes without an exception.
	 */
	private boolean connected = false;
	
	
	// Minimal constructor. Might be useful in some situation.
	public IRCConnection(EventHandler mainclass) {
		this.mainclass = mainclass;
	}
	
	public IRCConnection(
		EventHandler mainclass, String hostname, int port, 
			String nickname, String channel, String username,
				String info, String quitmsg) {
		this.mainclass = mainclass;
		this.hostname = hostname;
		this.port = port;
		this.initial_nickname = nickname;
		this.channel = channel;
		this.info = info;
		this.username = username;
		this.quitmsg = quitmsg;
	}
	
	public void fireEvent(Event event) { this.mainclass.handleEvent(event); }
	public void startQuery(Object source, String target) {
	    this.mainclass.handleEvent(new Event(Event.USER_QUERY, source, target, null));
	}
	public void startQuery(String target) { 
	    this.mainclass.handleEvent(new Event(Event.USER_QUERY, null, target, null));
	}
	
	/**
	 * connect is skipped when already connected, so connect may be called before the thread
	 * starts.
	 */
	public void run() {
		if(!connected) {
			if(!connect()) {
				System.err.println("Initial connected failed. ");
				return;
			}
		}

		// NICK then USER registers the client; this thread sends nothing else.
		nick(this.initial_nickname);
		user(this.username, this.info);
		String msg = "";
		debug("Going into read-loop");
		// readLine returns null on end of stream and on read errors alike; both end the loop
		// without calling disconnect, so connected stays true until the user disconnects, but the
		// socket is closed.
		while (msg != null) {
			msg = readLine();
			if (msg != null) {
                Event event;
				// A line that makes fromString throw is logged and still handed to the handler, as
				// a null event.
				try {
					event = Event.fromString(msg);
				} catch (RuntimeException e) {
					System.err.println("Malformed event (length="+msg.length()+
										"): "+msg);
					event = null;
				}
				// The handler also receives null for lines that fromString ignores. Any result
				// other than OK is logged with the event dump or the raw line.
				EventResult res = mainclass.handleEvent(event);
				if(res != EventResult.OK) {
					System.err.println("Event Delivery Failed with code "+
										res.getValue()+". Event follows.");
					if (event != null) {
						event.dump();
					} else {
						System.err.println("Event was null. Source: "+msg);
					}
				}
			}
		}
		try { socket.close(); } catch (Exception e) { }
	}
	
	

	public void debug(String msg) {
		if(this.debug) { System.out.println("DEBUG: "+msg); }
	}

	public boolean isConnected() { return connected; }

	/**
	 * On failure the handler gets a DISCONNECTED event with the exception text. If socket creation
	 * is refused with an AccessControlException, it instead gets a SECURITYERROR event carrying
	 * only host:port. error keeps the same text.
	 */
	public boolean connect() {
		int code = -1;
		try {
			socket = new Socket(hostname, port);
			in = new BufferedReader(new InputStreamReader(
								socket.getInputStream()));
			
			// Auto-flush
			out = new PrintWriter(new OutputStreamWriter(
							socket.getOutputStream()), true);

			this.connected = true;
            this.mainclass.handleEvent(
                new Event(Event.STATUS, null, null, 
                            "Connected to "+hostname));
			return true;
		} catch (Exception e) {
			code = Event.DISCONNECTED;
			error = "Connect to "+hostname+":"+port+" failed: ";
			
			// Check if this was the ole' "no socket connection" exception
			if (e instanceof AccessControlException) {
				error = hostname+":"+port;
				code = Event.SECURITYERROR;
			} else {
				error += e.toString();
			}

			this.mainclass.handleEvent(new Event(code, null,
											   null, error));
			
			return false;
		}
	}
	
	/**
	 * QUIT is written before the streams close, since writeLine needs out. If any step throws, the
	 * handler gets an ERROR event and connected stays true.
	 */
	public boolean disconnect() {
		try {
			quit(this.quitmsg);
			in.close();
			out.close();
			socket.close();
			
			this.connected = false;
			return true;
		} catch (Exception e) {
			error = "Disconnect failed: "+e.toString();
			this.mainclass.handleEvent(new Event(Event.ERROR, null, 
											   null, error));
			return false;
		}
	}
	
	/**
	 * Folds read failures into a null return, which run treats like end of stream; the reason is
	 * kept in error.
	 */
	public String readLine() {
		try {
			return in.readLine();
		} catch (Exception e) {
			error = "Read Error: "+e.toString();
			return null;
		}	
	}
	
	/**
	 * The allow check uses all text after "join ". For example, "JOIN #a key" is checked as "#a
	 * key" and "join #a,#b" as "#a,#b", so each passes only if that exact text is allowed or no
	 * list is set. A null line throws in toLowerCase and is reported as a Write Error event.
	 */
	public void writeLine(String s) {
		if (out == null) {
			this.mainclass.handleEvent(new Event(Event.ERROR, null,
							null,"Not Connected - Click 'Connect' first."));
			return;
		}
		try {
			// Only join channels that are allowed
			if (s.toLowerCase().startsWith("join ")) {
				if(!this.isAllowedChannel(s.substring(5))) {
					return;
				}
			}
			out.println(s);
		} catch (Exception e) {
			error = "Write Error: "+e.toString();
			this.mainclass.handleEvent(new Event(Event.ERROR, null,
											   null, error));
			
		}
	}


	/**
	 * A channel that is not allowed is skipped silently, with no event.
	 */
	public void join(String channel) {
		if(this.isAllowedChannel(channel)) {
			writeLine("JOIN "+channel);
		}
	}
	
	public void quit(String msg) {
		writeLine("QUIT :"+msg);
	}
	
	/**
	 * Example: ctcp("action", "#c", "waves") writes PRIVMSG #c : followed by char 1, "ACTION
	 * waves" and char 1. The two char 1 marks delimit a CTCP request.
	 */
	public void ctcp(String command, String target, String targetMsg) {
		command = command.toUpperCase();
		writeLine("PRIVMSG "+target+" :"+(char)1+command+" "+targetMsg+(char)1);
	}
	
	public void say(String target, String message) {
		writeLine("PRIVMSG "+target+" :"+message);
	}
	
	public void notice(String target, String message) {
		writeLine("NOTICE "+target+" :"+message);
	}

	public void mode(String target, String modes) {
		writeLine("MODE "+target + " " + modes);
	}

	public void whois(String nick) {
		writeLine("WHOIS "+nick);
	}
	public void nick(String nick) { writeLine("NICK "+nick); }
	
	public void user(String username, String info) {
		// The two dots fill the USER command's middle parameters; the text after the colon is the
		// real-name field.
		writeLine("USER "+username+" . . :"+info);
	}

	public void op(String channel, String nick) {
		writeLine("MODE "+channel+" +o "+nick);
	}

    /**
     * The CTCP PING payload is Util.unixtime() at the time of sending.
     */
    public void ping(String target) {
        writeLine("PRIVMSG "+target+" :"+(char)1+"PING "+
                                    Util.unixtime()+(char)1);
    }

	public String getNick() {return nickname;}
	public void setNick(String nick) { this.nickname = nick; }
	
	// If allowed_channels == null, _everything_ is allowed to be
	// joined. Is true for empty arrays.
	public void setAllowedChannels(String[] channels) {
		this.allowed_channels = channels;
	}
	
	/**
	 * Matching ignores case and skips null entries; the whole argument must equal one entry.
	 */
	public boolean isAllowedChannel(String channel) {
		int i;
		if(this.allowed_channels == null || 
				this.allowed_channels.length == 0) return true;
		
		for(i = 0; i < this.allowed_channels.length; i++) {
			if(this.allowed_channels[i] != null && 
					this.allowed_channels[i].equalsIgnoreCase(channel)) {
				return true;
			}
		}
		return false;
	}
 }
