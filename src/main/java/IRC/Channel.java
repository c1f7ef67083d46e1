/*
 * Shows the members of one IRC channel in an AWT list and keeps the matching User objects in a
 * fixed array of 2048 slots. Each list entry is the user's nameWithModes text, and addUser and
 * removeUser keep the list and the array in step. The mode and nick setters change a user only
 * between a remove and a re-add. Mouse handling opens a popup of commands or, on a double click,
 * starts a private query. Both strip a leading mode sign from the selected entry and send requests
 * through conn.
 */
package IRC;

import java.awt.Color;
import java.awt.Component;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class Channel extends List implements MouseListener, ActionListener {

    private String name;
    /**
     * Slots are filled at the first null index and set back to null on removal, so gaps are normal
     * and every loop over the array skips null entries.
     */
    public User[] users = new User[2048];
    /**
     * Set from outside after construction; the double-click query does nothing while it is null.
     */
    public IRCConnection conn;
    PopupMenu commandMenu;
    Component selectedComponent;

    public Channel(String name) {
        this.name = name;

        commandMenu = new PopupMenu("Commands");
        commandMenu.add(makeMenuItem("Private Message"));
        commandMenu.add(makeMenuItem("Whois"));
        commandMenu.add(makeMenuItem("Ping"));
        commandMenu.add(makeMenuItem("Slap"));

        // The popup is added to this list so that show can be called with this list as the origin.
        add(commandMenu);
        addMouseListener(this);
        // This may be a problem since we're leaking a reference
        // from inside constructor. Hope for the best. 
    }

    public String getName() { return this.name; }
    public void setName(String newname) { this.name = newname; }

    /**
     * Duplicates are found by nick alone, ignoring case, so adding a nick that is already stored
     * does nothing even if its modes differ. If the same display text is already listed,
     * getInsertPosition gives -1 and only the array gets the user. If all 2048 slots are taken,
     * the entry is listed but not stored.
     */
    public void addUser(User u) {
        if (getUser(u) != null)
            return;
        
        int insert_pos = getInsertPosition(u);
        if(insert_pos > -1) {
            addItem(u.nameWithModes(), insert_pos);
        }
        for(int i=0; i < users.length; i++) {
            if(users[i] == null) {
                users[i] = u;
                break;
            }
        }
    }
    
    /**
     * Returns the index of the first item for which Util.compare gives -1, or -1 as soon as an
     * item compares 0. Otherwise it returns getItemCount()+1. java.awt.List appends an item whose
     * index is at or past the item count, so that last value puts the entry at the end. Example:
     * with two items and neither compare giving -1 or 0, the result is 3 and the entry is
     * appended.
     */
    public int getInsertPosition(User u) {
        String[] items = this.getItems();
        for(int i=0; i < items.length; i++) {
            if(items[i] != null) {
                int result = Util.compare(u.nameWithModes(), items[i]);

                if(result == -1)
                    return i;
                else if (result == 0) {
                    // Already exists
                    return -1;
                }
            }
            
        }
        return this.getItemCount()+1;
    }
    
    /**
     * Exact, case-sensitive match on the displayed text, mode signs included; -1 when no item
     * matches.
     */
    public int getItemPos(String s) {
        int i;
        String[] items = this.getItems();
        for(i=0; i < items.length; i++) {
            if(items[i] != null) {
                if (items[i].equals(s)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Rebuilds the list from what Util.sortItemsAlphabetically returns for the array. Any item
     * without a stored User disappears, and null slots add nothing.
     */
    public void sortList() {
        
        // Alphabetize!
        User[] sorted = Util.sortItemsAlphabetically(users);
        clear();
        // From the last to the first, each one goes in front of those added before it
        for(int i=sorted.length-1; i >=0; i--) {
            if(sorted[i] != null) {
                addItem(sorted[i].nameWithModes(), 0);
            }
        }
    }

    /**
     * Prints each occupied slot index with the plain nick and the displayed text to standard
     * error.
     */
    public void dumpUsers() {
        System.err.println("===== Dumping Users for "+name+" ====");
        for(int i=0; i < users.length; i++) {
            if(users[i] != null) {
                System.err.println("["+i+"] "+users[i].getName()+
                                   "("+users[i].nameWithModes()+")");
            }
        }
        System.err.println("===== END Users for "+name+" ====");
    }

    /**
     * Only the argument's name is used, and the stored instance is returned rather than the
     * argument. The setters below build a throwaway User just to look up the stored one this way.
     */
    public User getUser(User u) {
        String name = u.getName();
        int i;
        for(i=0; i < users.length; i++) {
            if(users[i] != null) {
                if(users[i].getName().equalsIgnoreCase(name)) {
                    return users[i];
                }
            }
        }
        return null;
    }

    /**
     * The list item is removed by the user's current nameWithModes text, so the user must still
     * carry the modes it was listed with. When no item has that text, java.awt.List throws and the
     * exception is ignored, so the slot is still cleared. Only the first matching slot is cleared.
     */
    public void removeUser(User u) {
        if (u == null)
            return;

        int i;
        for(i=0; i < users.length; i++) {
            if(users[i] != null) {
                if(users[i].getName().equalsIgnoreCase(u.getName())) {
                    try {
                       remove(users[i].nameWithModes());
                    } catch (Exception e) {}
                    users[i] = null;
                    return;
                }
            }
        }
        return;
    }

    public void setHalfOps(String user_name, boolean status) {
        if (user_name == null)
            return;
        User u = User.create(user_name);
        u = getUser(u);
        if (u != null) {
            // Removal must come before the flag changes, because removeUser finds the list item by
            // the text the old modes produce. Re-adding then places the new text through
            // getInsertPosition.
            this.removeUser(u);
            u.halfops = status;
            this.addUser(u);
        }
    }
    
        
    public void setVoice(String user_name, boolean status) {
        if (user_name == null)
            return;
        User u = User.create(user_name);
        u = getUser(u);
        if (u != null) {
            // Same remove, change and re-add order as setHalfOps, for the same reason.
            this.removeUser(u);
            u.voice = status;
            this.addUser(u);
        }
    }
    
    public void setOps(String user_name, boolean status) {
        if (user_name == null)
            return;
        User u = User.create(user_name);
        u = getUser(u);
        if (u != null) {
            // Same remove, change and re-add order as setHalfOps.
            this.removeUser(u);
            u.ops = status;
            this.addUser(u);
        }
    }

    public void changeName(String oldname, String newname) {
        if (oldname == null || newname == null) return;

        User u = User.create(oldname);
        u = getUser(u);
        if (u != null) {
            // The entry is removed under the old nick before setName, so the item with the old
            // text is the one taken out of the list.
            this.removeUser(u);
            u.setName(newname);
            this.addUser(u);
        } else {
            System.err.println("Warning: Tried to remove '"+oldname+
                               "' but user not found.");
        }
    }
    
    // ######################################################## DOUBLE-CLICK AND POPUP MENUS
    public void mouseClicked(MouseEvent e) {
        // The popup trigger is checked on press, release and click because platforms differ in
        // which of these events reports it.
        if(e.isPopupTrigger()) {
            showPopupMenu(e);
        } else if(e.getClickCount()==2) {
            String[] items = this.getSelectedItems();
            if (items.length > 0 && items[0] != null && conn != null ) {
                // Only one leading sign is stripped, so "@bob" becomes "bob" before the query
                // starts.
                if(items[0].startsWith("+") || items[0].startsWith("@") ||
                   items[0].startsWith("%") || items[0].startsWith("~")) {
                   items[0] = items[0].substring(1);
                }
                conn.startQuery(items[0]);
            }
        }
    }
    
    public void mouseReleased(MouseEvent e) {
        if(e.isPopupTrigger())
            showPopupMenu(e);
    }
    
    public void mouseEntered(MouseEvent e) {}
    
    public void mousePressed(MouseEvent e) {
        if(e.isPopupTrigger())
            showPopupMenu(e);
    }
    
    public void mouseExited(MouseEvent e) {
    }
    
    /**
     * A menu item's action command defaults to its label, which actionPerformed compares against,
     * so a label change must be matched there.
     */
    private MenuItem makeMenuItem(String title) {
        MenuItem item = new MenuItem(title);
        item.addActionListener(this);
        return item;
    }
    
    public void showPopupMenu(MouseEvent e) {
        selectedComponent = e.getComponent();
        // The x and y come from the mouse event and are taken relative to this list.
        commandMenu.show(this, e.getX(), e.getY());
    }
    
    /**
     * Acts on the first selected entry only, after stripping one leading mode sign from every
     * selected entry. conn must be set before a menu command is chosen.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        
        String[] items = this.getSelectedItems();
        
        for(int i=0; i < items.length; i++) {
            if ( ((items[i] != null && items[i].startsWith("+")) ||
                  items[i].startsWith("%")) ||
                  items[i].startsWith("~") || items[i].startsWith("@") ) {
                items[i] = items[i].substring(1);
            }
        }
        
        if(command.equals("Private Message")) {
            if (items.length > 0 && items[0] != null)
                conn.startQuery(items[0]);
        } else if (command.equals("Whois")) {
            if (items.length > 0 && items[0] != null)
                conn.whois(items[0]);
        } else if(command.equals("Ping")) {
            if (items.length > 0 && items[0] != null)
                conn.ping(items[0]);
        } else if(command.equals("Slap")) {
            if (items.length > 0 && items[0] != null) {
                String reason = "slaps "+items[0]+" around a bit with a pair of "+
                                "steelcapped Doc Martens";
                // Sends the action to this channel as a CTCP ACTION. It then fires a matching
                // CTCP_ACTION event locally, with conn.getNick() as source, so the handler can
                // show the user's own action.
                conn.ctcp("ACTION", name, reason);
        
                conn.fireEvent(new Event(Event.CTCP_ACTION, conn.getNick(), 
                                name, reason));
            } else {
                // With nothing selected, Slap only resets the list background to white.
                setBackground(Color.white);
            }
        }
        
    }
    
}
