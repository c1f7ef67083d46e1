/*
 * Parses a raw user string into a name, host and privilege flags, and rebuilds a prefixed name for
 * display. create takes the host from after the first '!' and sets one flag from a leading prefix
 * character; nameWithModes puts back one prefix.
 */
package IRC;

public class User {
	// The user's name
	private String name;
	// The user's host
	private String host;

	// operator
	public boolean ops    = false;
	// irc operator
	public boolean oper   = false;

	// half-operator
	public boolean halfops = false;
	// voice
	public boolean voice   = false;

	public User(String name){
		this.name = name;
	}

	public User(){
	};

	public static User create(String raw) {
		User user = new User();
		// Only the part before the first '!' is read for a prefix, so "@bob!b@h" gives host "b@h",
		// name "bob" and ops set.
		int idx = raw.indexOf('!');
		if (idx > -1) {
			// parse out hostname
			user.setHost(raw.substring(idx+1));
			raw = raw.substring(0, idx);
		}

		char ch = raw.charAt(0);
		String val = raw.substring(1);
		switch (ch) {
			// Operator
			case '@':
				user.setName(val);
				user.ops    = true;
				break;
			// Voice
			case '+':
				user.setName(val);
				user.voice = true;
				break;
			// irc Operator
			case '*':
				user.setName(val);
				user.oper = true;
				break;
			// half operator
			case '%':
				user.setName(val);
				user.halfops = true;
				break;
			// else - just a regular ole username.
			default:
				user.setName(raw);
		}
		return user;
	}

	public String getName(){
		return this.name;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setName(String name){
		this.name = name;
	}

	public String nameWithModes(){
		String username = this.name;
		if (this.oper) {
			username = "*"+username;
		} else if (this.ops) {
			username = "@"+username;
		} else if (this.halfops) {
			username = "%"+username;
		} else if (this.voice) {
			username = "+"+username;
		}
		return username;		
	}

	public String toString(){
		return getName();
	}
}
