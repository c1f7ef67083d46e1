/*
 * Holds one mode change: whether it is added or removed, its mode letter, and an optional
 * argument.
 */
package IRC;

public class Mode {
	public boolean add = false;
	public char token;
	public String args;

	public Mode(boolean toAdd, char type) {
		this.add = toAdd;
		this.token = type;
	}

	public Mode(boolean toAdd, char type, String args) {
		this.add = toAdd;
		this.token = type;
		this.args  = args;
	}

}
