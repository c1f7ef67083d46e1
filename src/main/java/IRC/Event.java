package IRC;

/**
 * Class to handle passing of IRC events between objects
 */

public class Event {
    
    /**
     * What these hold depends on type. For NAMES the body is a String[] of names; for JOIN it is
     * {user, host}.
     */
    public Object body, source, target;
    public int type;
    
    /*
     * Methods related to channels.
     * 
     * Signature depends on sub-type
     */
    public static final int CHANNELMODE = 0;
    
    
    /*
     * Methods related to users.
     * 
     * Signature depends on sub-type
     */
    public static final int USERMODE = 1;
    
    
    public static final int SERVERMODE = 2;
    public static final int JOIN = 3;
    public static final int PART = 4;
    public static final int QUIT = 5;
    public static final int ERROR = 6;
    public static final int KICK = 7;
    
    /*
     * The PRIVMSG event
     */
    public static final int PRIVMSG = 8;
    
    /*
     * The TOPIC event
     */
    public static final int TOPIC = 9;
    
    /*
     * The NOTICE event
     */
    public static final int NOTICE = 10;
    
    
    /*
     * The NICK event
     */
    public static final int NICK = 11;

    /*
     * Welcome message (001)
     */
    public static final int WELCOME = 12;
    
    
    /*
     * Names message (353)
     */
    public static final int NAMES = 13;
    
    /*
     * Nick in use message
     */
    public static final int NICKINUSE = 14;
    
    /*
     * The Connection is PINGed
     */
    public static final int PING = 15;
    
    /*
     * A CTCP Message that isn't recognized (anything other than ACTION,
     * VERSION or PING)
     */
    public static final int CTCP_UNKNOWN = 16;
    
    /*
     * A CTCP ACTION event
     */
    public static final int CTCP_ACTION = 17;
    
    /*
     * A CTCP Notice
     */
    public static final int CTCP_NOTICE = 18;
    
    /*
     * We have been KICK'ed
     */
    public static final int KICKED = 19;
    
    /*
     * Server has closed the link for some reason
     */
    public static final int CLOSING = 20;
    
    /*
     * Connection-related stuff: General information
     */
    public static final int STATUS = 21;

	/*
	* We have joined a channel!
	*/
	public static final int SELF_JOIN = 22;

	/*
	* We have parted a channel.
	*/
	public static final int SELF_PART = 23;

	/*
	* We have become receptive people's CTCP Pings
	*/
	public static final int CTCP_PING = 24;
	
	/*
	* Starting a user command
	*/
	public static final int USER_COMMAND = 25;
	
	public static final int USER_MESSAGE = 26;
	public static final int NOSUCHTARGET = 27;
	public static final int USER_QUERY = 28;
	
	public static final int WALLOPS = 29;
	public static final int WHOISINFO = 30;
	public static final int OTHERINFO = 31;
    public static final int CTCP_VERSION = 32;
    public static final int CMD_ERROR = 33;
    
     public static final int INVITE = 34;
     
     /*
     * Gets sent if the connection attempt fails
     */
     public static final int DISCONNECTED = 35;
     public static final int KILL = 36;
     
    /* 
     * Gets sent if we don't have permissions to
     * open a socket connection.
     */
     public static final int SECURITYERROR = 37;
	 
    
    /**
     * Only the five-argument constructor sets this. fromString uses it for NICKINUSE, INVITE and
     * the CTCP VERSION, PING and unknown events.
     */
    public boolean is_global=false;
    
    public Event(int type, Object source, Object target, Object body) {
        this.type = type;
        this.source = source;
        this.target = target;
        this.body = body;
    }
    public Event(int type, Object source, Object target, Object body, boolean is_global) {
        this.type = type;
        this.source = source;
        this.target = target;
        this.body = body;
        this.is_global = is_global;
    }

    /**
     * body must be non-null here; NICKINUSE events carry a null body.
     */
    public String toString() {
        return body.toString();
    }
    
    public Object getBody() { return this.body; }
    
    /**
     * Parses one raw line, without its line terminator, into an Event. Returns null for empty
     * input, for numerics 366 and 333, and for lines it does not recognize. Malformed lines can
     * throw a RuntimeException, which IRCConnection.run catches.
     */
    public static Event fromString(String msg) {
	
		int i;
        if(msg == null || msg.length() <= 0)
			return null;
        
        // Unprefixed PING and NOTICE are handled before prefix parsing. For PING, the text after
        // the colon becomes the body.
        if (msg.startsWith("PING")) {
			String[] parts = Util.split(msg, ":");
			return new Event(Event.PING, "server", null, parts[1].trim());
		}
		
		if(msg.startsWith("NOTICE")) {
			// 7 skips "NOTICE" and the following space.
			return new Event(Event.NOTICE, "server", null, msg.substring(7));
		}
		
		String prefix="", user="", host="", nick="", name="", target="", body="";
		
		
		
		int input_length = msg.length();
		if(msg.startsWith(":")) {
			String parts[];
			
			// The first colon after a space starts the trailing parameter; the prefix's host may
			// hold colons. For ":n!u@h PRIVMSG #c :hi there", name becomes "n!u@h PRIVMSG #c "
			// and body becomes "hi there".
			int colon_pos = msg.indexOf(" :", 1) + 1;
		
			int max_body = (colon_pos == 0) ? input_length : colon_pos;
		
			// body (suffix) may be blank
			name = msg.substring(1, max_body);
			if(max_body != msg.length())
				body = msg.substring(max_body+1);
				
			// parts[0] is the prefix, parts[1] the command or numeric, and parts[2] the first
			// parameter: the target, or our nick for numerics.
			parts = Util.split(name, " ");
			
			prefix = parts[0];
			name = parts[1];
			target = parts[2];
			
			nick = "server";
			// nick is assigned before user and host. A server prefix with no '!' makes substring
			// throw, leaving nick as "server" and user and host empty.
			try {
				int pos = prefix.indexOf("!"); int pos2 = prefix.indexOf("@");
				nick = prefix.substring(0, pos);
				user = prefix.substring(pos+1, pos2);
				host = prefix.substring(pos2+1);
			} catch (Exception e) { }
			
			// Holds the middle parameters after the target, then the body, then the raw line.
			String[] parse = new String[parts.length+1];
			int k=0;
			
			// Start after prefix, command and target
			for(i=3; i < parts.length; i++) {
				if(parts[i] != null) {
					parse[i-3] = parts[i];
					k++;
				}
			}
			
			if (body == null || body.equals("")) {
				body = Util.join(" ", parse);
			}
			
			// With no middle parameters beyond the target, parse[0] is the body. PRIVMSG, JOIN,
			// TOPIC and NICK read it from there.
			parse[k] = body;
			parse[k+1] = msg;
			
			if (name.equals("001")) {
				// parts[2] is the nick the server registered for us.
				return new Event(Event.WELCOME, "server", parts[2], body);
			}
			
			// End of NAMES list and topic info are ignored
			if (name.equals("366") || name.equals("333"))
				return null;
			
			if (name.equals("321"))
				return new Event(Event.OTHERINFO, null, "global",
                            "Start of channel listing");
			
			// parts[3] is the channel and parts[4] its user count.
			if (name.equals("322"))
				return new Event(Event.OTHERINFO, null, "global",
                    "Channel "+parts[3]+" has "+parts[4]+" users. "+
                    "Topic: "+body);
            
            if (name.equals("323"))
                return new Event(Event.OTHERINFO, null, "global",
                            "End of channel listing");
			
			// Numerics passed through as plain status text.
			if (name.equals("372") || name.equals("002") || name.equals("003") || 
				name.equals("004") || name.equals("005") || name.equals("251") || 
				name.equals("252") || name.equals("253") || name.equals("254") ||
				name.equals("255") || name.equals("265") || name.equals("266") ||
				name.equals("275") || name.equals("375") || name.equals("376") ||
				name.equals("381") || name.equals("442")) {
				
				return new Event(Event.STATUS, "server", target, body);
			}

			if (name.equals("301")) {
				return new Event(Event.OTHERINFO, parts[3], "global", 
					parts[3]+" is away: "+body);
			}
			if(name.equals("307") || name.equals("313")) {
				return new Event(Event.OTHERINFO, parts[3], "global", 
					 parts[3]+": "+body);
			}
			if(name.equals("332")) {
				return new Event(Event.TOPIC, "server", parts[3], body);
			}
			
			if(name.equals("482")) {
				return new Event(Event.OTHERINFO, parts[3], "global", 
						parts[3]+": "+body);
			}
			
			if (name.equals("318")) {
				return new Event(Event.WHOISINFO, parts[3], "global", body);
			}
			if(name.equals("319")) {
				return new Event(Event.WHOISINFO, parts[3], "global", 
							"On Channels: "+body);
			}
			// parts[4] is idle seconds; parts[5] is the signon time in unix seconds.
			if (name.equals("317")) {
				return new Event(Event.WHOISINFO, parts[3], "global", 
						"Seconds Idle: "+parts[4]+
						" (Signon at: "+Util.unixtimeToString(parts[5])+")");	
			}
			if (name.equals("312")) {
				return new Event(Event.WHOISINFO, parts[3], "global", 
							"Using server "+parts[4]+": "+body);
			}
			if (name.equals("311")) {
				return new Event(Event.WHOISINFO, parts[3], "global", 
							"is "+parts[4]+"@"+parts[5]+
							" ("+body+")");
			}
        
            
			if (name.equals("421")) {
				return new Event(Event.CMD_ERROR, 
							parts[3], "global", "Unknown Command");
			}
            
            if (name.equals("431")) {
				return new Event(Event.CMD_ERROR, 
							parts[3], "global", body);
			}
            
            if(name.equals("461")) {
                return new Event(Event.CMD_ERROR, parts[3], "global", 
                        "Not enough parameters");
            }
            
            if (name.equals("464")) {
                return new Event(Event.CMD_ERROR, "Try Again", "global",
                            "Password Incorrect");
            }

			// Nick or channel doesn't exist
			if (name.equals("401") || name.equals("403")) {
				return new Event(Event.NOSUCHTARGET, 
					 						parts[3], "global", body);
			}
			
			// For ":srv 353 me = #c :a @b", parts[4] is "#c" and the names keep their mode
			// prefixes. The source is the numeric "353".
			if (name.equals("353")) {
				String[] names = Util.split(body, " ");
				return new Event(Event.NAMES, parts[1], parts[4], names);
			}
			
			// Nick is in use
			if (name.equals("433")) {
				// true = global
				return new Event(Event.NICKINUSE, null, parts[3], null, true);
			}
			
			
			// Keep the important-but-not-numerics-till-later stuff here.
			
			if (name.equalsIgnoreCase("PRIVMSG")) {
				
				/*
				 * We check for a leading \001 to see if this is
				 * a CTCP event.
				 */
				if (body.charAt(0) == (char)1) {
					// remove leading and closing \001
					String ctcp_body = body.substring(1,body.length()-1);

					/*
					 * Check for ACTION.
					 */
					if (ctcp_body.startsWith("ACTION")) {
						// 7 skips "ACTION" and the following space; a bare ACTION has no text.
						String action = ctcp_body.substring(Math.min(7, ctcp_body.length()));
						return new Event(Event.CTCP_ACTION, prefix, target,
							action);
					}
					
					if (ctcp_body.startsWith("VERSION")) {
						return new Event(Event.CTCP_VERSION, prefix, target,
							ctcp_body, true);
					}
					
					/* PING REQUEST */
					if (ctcp_body.startsWith("PING")) {
						if (ctcp_body.length() > 4)
							ctcp_body = ctcp_body.substring(5);
						
						return new Event(Event.CTCP_PING, prefix, target, 
								ctcp_body, true);
					}
					
					// Fall through
					return new Event(Event.CTCP_UNKNOWN, prefix, target, 
						ctcp_body, true);
				} 
                /* Regular PRIVMSG: Non-CTCP */
                else {
					
					return new Event(Event.PRIVMSG, prefix, target,
                                    parse[0]);
				}
			}
			
			if(name.equalsIgnoreCase("INVITE")) {
			    // We just return it direct, info is in 'body'
			    return new Event(Event.INVITE, prefix, target, body, true);
			}
			
			if (name.equalsIgnoreCase("NOTICE")) {
				return new Event(Event.NOTICE, prefix, "global", body);
			}
			
			if (name.equalsIgnoreCase("JOIN")) {
				// For ":n!u@h JOIN :#c", the channel is the body and so lands in parse[0].
				return new Event(Event.JOIN, nick, 
							parse[0], new String[] {user, host});
			}
			
			if (name.equalsIgnoreCase("PART")) {
				return new Event(Event.PART, nick, parts[2],
								   new String[] {user, host, body});
			}
			if (name.equalsIgnoreCase("MODE")) {
				return new Event(Event.CHANNELMODE, nick, target,body.trim());
			}
			
			if (name.equalsIgnoreCase("TOPIC")) {
				return new Event(Event.TOPIC, nick, target, parse[0]);
			}
			
			if (name.equalsIgnoreCase("KICK")) {
				// Parts[2] = Channel
				// Parts[3] = kicked nick
			
				return new Event(Event.KICK, nick, parts[2], 
					new String[] {parts[3], user, host, body});
			}
			
			if (name.equalsIgnoreCase("NICK")) {
				// The source is the full prefix, not the bare nick; the new nick comes from
				// parse[0].
				return new Event(Event.NICK, prefix, "global", 
					 new String[] {parse[0], user, host});
			}
			
			if (name.equalsIgnoreCase("QUIT")) {
				return new Event(Event.QUIT, nick, "global", 
                        new String[] {user, host, body});
			}
			if (name.equalsIgnoreCase("KILL")) {
			    // parts[2] is the killed user
				return new Event(Event.KILL, nick, "global", 
                        new String[] {parts[2], user, host, body});
			}
			
			if (name.equalsIgnoreCase("WALLOPS")) {
				return new Event(Event.WALLOPS, nick, "global", body);
			}
			
		} 
		
		// 6 skips "ERROR" and the following space.
		if (msg.startsWith("ERROR")) {
			return new Event(Event.ERROR, prefix, target, msg.substring(6));
        }
		// 8 removes only ":Closing", so the body starts with " Link:".
		if (msg.startsWith(":Closing Link:")) {
			return new Event(Event.CLOSING, prefix, target, msg.substring(8));
        }
		
		System.err.println("Unrecognized event (length="+msg.length()+"): "+
													msg);
		return null;
    }
    
    /* 
     * Strips everything that isn't a nick from a 'long' nick (Full JOIN output).
     */
     public String parseNick(String input) {
         // "nick!user@host" becomes "nick".
         int pos = input.indexOf('!');
         if (pos > -1) {
            return input.substring(0, pos);
        }
        // assume it already is just the plain nick
        return input;
     }
     /**
      * Prints the body as a String[] when it is one, otherwise as a String, and otherwise prints
      * "(No body)".
      */
     public void dump() {
         out("IRC.Event(type="+type+")");
         out("\tsource: "+source);
         out("\ttarget: "+target);
         try {
             int i;
             String[] those = (String[])body;
             for(i=0; i < those.length; i++) {
                 if(those[i] != null) {
                     out("\tbody["+i+"]: "+those[i]);
                 }
             }
         } catch (Exception e) {
             try {
                out("\tbody: "+(String)body);
             } catch (Exception e2) {
                 out("\t(No body)");
             }
         }
     }
     
     private void out (String s) { System.out.println(s); }
}
