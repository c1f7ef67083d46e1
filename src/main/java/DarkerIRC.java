/*
 * Runs an IRC client as a Swing applet whose settings are looked up first in the HTML applet
 * parameters, then in a configuration properties file and then in a theme file, both fetched
 * relative to the code base. The constructor builds bare components, init loads the settings and
 * postInit styles the components and opens the status window in slot 0 of the windows array; the
 * other slots hold channel and query windows in the same order as their tabs. As the EventHandler
 * handed to every IRCConnection, handleEvent answers server requests, opens or closes windows and
 * passes each event to the window whose target matches, with the status window as fallback. Typed
 * lines go through userInput to the selected window, backed by a ring-buffer input history and a
 * static table of command templates that mapCommand expands.
 */
import IRC.Channel;
import IRC.Event;
import IRC.EventHandler;
import IRC.EventResult;
import IRC.IRCConnection;
import IRC.Server;
import IRC.ServerList;
import IRC.Util;

import jalt.MultiLineToolTipUI;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 *
 * IRC Applet.
 *
 */

public class DarkerIRC extends JApplet implements EventHandler
{
	/**
	 * Starting values only: init overwrites nickname and channel with getParameter results, and a
	 * '%' in the nickname is then replaced by a random number.
	 */
	private String
		// 'defaults', but now I really need to update this...
		nickname		= "DarkGuest%",
		channel 		= "#DarkerNet",

		// General misc info
		info			= "www.chat-site.example - Dare Thee Expose Thy Darker Side?",

		buildinfo	= "Built on Thu May 13 21:49:24 CEST 2004 by builder on buildhost.example";

	/**
	 * The live server connection, replaced by a new IRCConnection on every connect call and null
	 * until the first one; handleEvent uses it to reply, join and track our nick.
	 */
	private IRCConnection	 connection;
	private String version = "";

	/**
	 * Static and shared by every instance; debug() prints only while this is true.
	 */
	public static boolean debug = true;

	/**
	 * Built from the space-separated "servers" parameter; each connect call takes the next server
	 * from it, so a reconnect after a disconnect moves on to another entry.
	 */
	private ServerList serverlist;
	/**
	 * Not read or written anywhere in this class; the server list itself supplies the next server
	 * to try.
	 */
	private int currentserver;
	private String servername;
	private String versionreply;
	private String quitmessage;
	private String username;		// What your ident reply should be
	/**
	 * Copied from the nickname field when Connect is clicked and handed to the IRCConnection that
	 * connect creates.
	 */
	private String thisnick;		// The nick we have on IRC
	private String realname;		// Our name

	/**
	 * When true the status window gets no tab, so a window at array index i sits at tab index i -
	 * 1; selectWindow, getWindowPosition and highlightWindow all apply this shift.
	 */
	private boolean simplemode = false;		// Do we skip the "statuswindow" and other gimmicks?
	private boolean autoconnect = false;

	private int serverport = 6667;
	/**
	 * Slot 0 is always the status window; removeWindow shifts later entries down so slot order
	 * stays tab order, and addWindow fills the first free slot, which therefore is the next tab.
	 */
	private IRCWindow windows[] = new IRCWindow[128];

	private MyIcon img_close;
	/**
	 * Tab index last painted as active, so the change listener can repaint it with the normal
	 * colours when another tab is selected.
	 */
	private int previous_selected = 0;	// Used for recoloring tabs

	/**
	 * Replaced in init by the file named by "configfile"; getParameter treats a null value here as
	 * "settings not loaded yet".
	 */
	private Properties configuration = new Properties();	// The default properties
	private Properties currenttheme  = new Properties();	// The theme

	/**
	 * Counts disconnects since the last successful logon; a WELCOME event sets it back to 0, and
	 * the fifth disconnect in a row ends retrying with an error screen.
	 */
	private int errorCount = 0;	// Failed connects; after 5 we stop trying to reconnect
	private boolean we_must_stop = false;


	/**
	 * Our own constructor
	 *
	 */

	public DarkerIRC()
	{
		// Only creates components and fills the command table; colours, fonts and layout need the
		// configuration, which init loads later, so they are applied in postInit.
		try
		{
			createComponents();
			// The table is static, so every instance puts the same entries into the one shared map
			// again.
			fillCommandsMap();
		}
		catch (Exception e)
		{
			// A failure here replaces the applet's content with the error text instead of leaving
			// an empty applet.
			exclusiveError("Program error. Check console for additional information. \n" + e.toString());
		}
	}

	JTabbedPane middenpane;
	private JPanel panel_connect;
	private JLabel txt_nick;
	private JTextField input_nickname;
	private JButton button_connect;
	private JButton button_join;
	private Panel panel_input;
	private JTextField field_input;
	private Panel boguspanel;
	private Button sendbutton;

	/**
	 * Must run after init has loaded configuration and theme, because initComponents and the
	 * status window read their colours and fonts through getParameter.
	 */
	public void postInit ()
	{
		initComponents();
		MultiLineToolTipUI.initialize(); // Initialize multiline tooltips.

		// Overwrites the placeholder text that initComponents puts into the nickname field with
		// the configured nickname.
		input_nickname.setText (nickname);
		boguspanel.setBackground (getColor("background"));
		boguspanel.setForeground (getColor("foreground"));

			// Create a pristine status window
			windows[0] = createWindow ("Status", "server", IRCWindow.STATUS, new IRCConnection (this));
			// The status window gets an IRCConnection that is not connected; connect later binds
			// the real connection to it through setConnection.
			show (true);
			selectWindow (0);

		// Loads the close icon only after the status window exists; the status tab has no icon,
		// but every channel or query tab created later takes img_close.
		initImages();

		if (getBoolean ("use-emoticons"))
			getEmoticons();


		Util.initialize();

		System.err.println ("DarkerIRC Version "+version+" initialized.");
		System.err.println ("Build Info: "+buildinfo);

		// Autoconnect takes the same path as a click on Connect, passing a null event because that
		// handler never reads it.
		if (autoconnect)
			connectbuttonClicked (null);
	}

	/**
	 * Only a missing value, a blank one or "false" (in any case) give false; any other text counts
	 * as true, so "no" or "0" give true.
	 */
	public boolean getBoolean (String prop)
	{
		String tmp = getParameter (prop);

		if (tmp != null)
		{
			tmp = tmp.trim();

			if (tmp.equalsIgnoreCase("false")) return false;
			if (tmp.equalsIgnoreCase("")) return false;		// Empty = false

			return true;		// Every other thing is true (since it's not empty)
		}

		return false;			// We consider not defined = false
	}

	public String getInteger (String str)
	{
		// Returns the trimmed text rather than a number; when the parameter is missing, trim on
		// null throws and the catch turns that into null.
		String tmp = getParameter (str);

		try
		{
			return tmp.trim();
		}
		catch (Exception e)
		{
			return null; // Not set
		}
	}

	public String getDimension (String dim)
	{
		// Same as getInteger: the trimmed text, or null when the parameter is missing.
		String tmp = getParameter (dim);
		try
		{
			return tmp.trim();
		}
		catch (Exception e)
		{
			return null; // Not set
		}
	}

	public ServerList getServerList (String s)
	{
		// Splits the value on spaces and lets ServerList.create build the list; a missing
		// parameter or any failure while creating the list gives null.
		String tmp = getParameter(s);

		try
		{
			String[] list = Util.split (tmp.trim(), " ");
			return ServerList.create (list);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String[] getList (String s)
	{
		// A missing parameter makes trim throw, so the result is then null rather than an empty
		// array.
		String tmp = getParameter(s);

		try
		{
			return Util.split (tmp.trim(), " ");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean isSet (String propertyname)
	{
		// Uses super.getParameter for the HTML lookup so that checking a property does not print
		// the "wasn't set" warning that this class's getParameter prints.
		return (
			(super.getParameter (propertyname) != null)		 	||
			(configuration.getProperty (propertyname) != null)	||
			(currenttheme.getProperty (propertyname) != null)
		);
	}

	public String getParameter (String propertyname)
	{
	  // Lookup order is HTML parameter, then configuration file, then theme; the first non-null
	  // value wins, so HTML overrides both files and the configuration overrides the theme.
	  String parameter = super.getParameter (propertyname);

		// First, check the html code.
		if (parameter != null)
			return parameter;


		// Only true while init is loading the files after a failed configuration load, so later
		// lookups return null with a warning instead of throwing.
		if (configuration == null) // Property cannot *possibly* be set
		{
			System.err.println ("Warning: Premature getParameter request. ("+propertyname+")");
			return null;
		}


		// Then, we check the configuration file.
		parameter = configuration.getProperty (propertyname);

		if (parameter == null)
		{
			// Not in the configuration, maybe the theme has it.
			parameter = currenttheme.getProperty (propertyname);
		}


		// Neither source had it; "configfile" and "limit-channels" are expected to be missing
		// often, so they skip the console warning.
		if (parameter == null)
		{
			// Some properties are allowed to be null. We know which :)

			if ((!propertyname.equals ("configfile")) && (!propertyname.equals ("limit-channels")))
				System.err.println ("Warning: Property '"+propertyname+"' wasn't set.");

			return null;
		}

		return parameter;
	}


	/**
	 * Initialize this applet.
	 * Loads the configuration and theme, then calls postInit.
	 *
	 */

	public void init ()
	{
			addFocusListener (new java.awt.event.FocusListener()
			{
				public void focusGained(java.awt.event.FocusEvent evt)
				{
				}

				public void focusLost(java.awt.event.FocusEvent evt)
				{
			}
		});
		try
		{
			// The theme name is looked up after the configuration has been assigned, so the
			// configuration file itself can name the theme.
			configuration = getConfiguration (getParameter ("configfile"));
			currenttheme  = getConfiguration (getParameter ("theme"));

			// Without a configuration nothing else can be styled, so init stops here and postInit
			// never runs.
			if (configuration == null)
			{
				exclusiveError ("Required parameter 'configfile' wasn't specified in the applet's HTML code.");
				return;
			}
			// An empty theme keeps getParameter's theme step working without a null check.
			if (currenttheme == null)
				currenttheme = new Properties();	// No theme: the configuration's own colours and fonts

			channel	  = getParameter ("channel");
			nickname  = getParameter ("nickname");
			// Math.random gives a value in [0, 1), so the rounded number is 0 to 1000;
			// "DarkGuest%" may become, for example, "DarkGuest417".
			nickname  = Util.replaceCharByString (nickname, '%', Math.round (1000 * Math.random())+"");

			username  = getParameter ("username");
			realname  = getParameter ("realname");

			// Only warns; the old "server" and "port" settings are not read anywhere else.
			if ((isSet ("server")) ||(isSet ("port")))
				warning ("Your configfile is probably an older version, since the 'server' and 'port' directives have been replaced by the 'serverlist' one.");

			serverlist = getServerList ("servers");

			versionreply = getParameter ("versionreply");
			quitmessage  = getParameter ("quitmessage");

			simplemode = getBoolean ("simple");

			// Turns autoconnect on only for the values listed in this test, such as "yes" or
			// "true" in any case; postInit then connects right away.
			String tmp = getParameter ("autoconnect");
			if (tmp != null)
				if  (tmp.equalsIgnoreCase ("yes")  || tmp.equalsIgnoreCase ("")  || tmp.equalsIgnoreCase ("true") || tmp.equalsIgnoreCase ("")  || tmp.equalsIgnoreCase ("") )
					autoconnect = true;

				// Closes a tab when the click lands inside the close icon of the selected tab;
				// clicks elsewhere on the tab bar do nothing here.
				middenpane.addMouseListener(new MouseInputAdapter()
				{
					public void mouseClicked (MouseEvent evt)
					{
						// Close components if the icon is clicked
						int x = evt.getX();
						int y = evt.getY();

						// Get the selected tab
						int sel = middenpane.getSelectedIndex();

						// getSelectedIndex returns -1 when the pane has no tabs.
						if (sel < 0)
							return;

						// The status tab is added without an icon, so its icon is null and the
						// click is ignored below; other tabs carry img_close.
						MyIcon myicon = (MyIcon) (middenpane.getIconAt(sel));

						if (myicon == null)
							return;

						// The icon's location supplies the x and y it was painted at, compared
						// with the click in the tabbed pane's coordinates.
						int[] pos = myicon.location();

						int ix = pos[0];
						int iy = pos[1];

						// Strict comparisons, so a click exactly on the icon's border does not
						// count as a hit.
						if (
							(x > ix) && (x < ix + myicon.getIconWidth()) &&
							(y > iy) && (y < iy + myicon.getIconHeight())
							)
						{
							// Remove this window.
							removeWindow ( (IRCWindow) middenpane.getComponentAt(sel));
							// Selects window index 1 afterwards; selectWindow ignores an index
							// with no tab.
							selectWindow(1);
						}	
					}	
				});

			// Keeps exactly one tab coloured as active by repainting the previously selected tab
			// with the normal colours on every selection change.
			middenpane.addChangeListener(
				new ChangeListener ()
				{
					public void stateChanged(ChangeEvent c)
					{
						int sel = middenpane.getSelectedIndex();
						if (sel == -1)
							return;		// The last tab was closed (simple mode)
						String title = middenpane.getTitleAt(sel);

						// The previous tab may have been the one just removed, or the new one at its index
						if (previous_selected < middenpane.getTabCount())
						{
							middenpane.setBackgroundAt (previous_selected, getColor ("tab.background.normal"));
							middenpane.setForegroundAt (previous_selected, getColor ("tab.text.normal"));
						}

						middenpane.setBackgroundAt (sel, getColor ("tab.background.active"));
						middenpane.setForegroundAt (sel, getColor ("tab.text.active"));

						// Stored so the next change can repaint this tab back to normal.
						previous_selected = sel;				
					}
				}
			);

			postInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exclusiveError ("Program error. Check console for additional information. \n" + e.toString());
		}
	}

	public Font getFont (String propertyname)
	{
		// Font.decode accepts a null name and returns the default Dialog font, so a missing
		// property still yields a usable Font.
		return Font.decode (getParameter (propertyname));
	}

	public Color getColor (String propertyname)
	{
		// Parse failures and missing properties both fall back to black, so callers never receive
		// null.
		Color color = stringToColor (getParameter (propertyname));

		if (color == null)
			return Color.black; // Never return null for a Color
		else
			return color;
	}

	/**
	 * Accepts six hex digits with or without a leading '#'; "#1A2B3C" is split into "1A", "2B" and
	 * "3C" for red, green and blue, and any characters after the sixth are ignored.
	 */
	public Color stringToColor (String color)
	{
		if (color == null)
			return null;

		if (color.startsWith("#"))
			color = color.substring(1);

		// A value shorter than six characters makes substring throw, and any exception from the
		// hex conversion or Color also ends here, giving null.
		try
		{
			// Get hex
			String red	  = color.substring (0, 2);
			String green = color.substring (2, 4);
			String blue	= color.substring (4, 6);
			return new Color ( Util.hexToDecimal (red), Util.hexToDecimal (green), Util.hexToDecimal (blue));
		}
		catch (Exception e)
		{
			System.err.println ("Failed to parse color '"+color+"' :"+e.toString());
			return null;
		}
	}

	public void connect ()
	{
		// A null server means the list has nothing more to try, and then no connection is made.
		Server server = serverlist.nextServer();

		if (server != null)
		{
			status ("Connecting to server " + server.getName());
			connection = new IRCConnection (this, server.getName(), server.getPort(), thisnick, channel, username, realname, quitmessage);
			// A missing "limit-channels" parameter passes null to the connection.
			connection.setAllowedChannels (getList ("limit-channels"));
			connection.start();
			// Binds the status window to the new connection so commands typed in it reach this
			// server.
			windows[0].setConnection (connection);

			// Puts the caret in the input line so the user can type as soon as the connection
			// starts.
			field_input.requestFocus();
		}
	}

	public void destroy()
	{
		// Called by the applet container when the applet is torn down; a live connection is closed
		// before the windows are cleared.
		if ((connection != null) && (connection.isConnected()))
			connection.disconnect();
		reset();
	}

	public void status (String msg)
	{
		// Sends the text as a STATUS event to the status window.
		windows[0].processEvent (new Event (Event.STATUS, null, null, msg));
	}

	public int addWindow (IRCWindow ircw)
	{
		// Fills the first free slot, which after removeWindow's compaction is the slot right after
		// the last window, so the index matches the tab createWindow just appended.
		for (int i=0; i < windows.length; i++)
		{
			if (windows[i] == null)
			{
				windows[i] = ircw;
				return i;
			}
		}
		// When every slot is taken, the window is not stored and the caller gets the status index
		// 0.
		return 0; // If all else fails.. put it in status
	}

	public IRCWindow getWindowByName (String name)
	{
		// Returns the first window, status included, whose isTarget accepts the name.
		for (int i=0; i < windows.length; i++)
			if (windows[i] != null)
				if (windows[i].isTarget (name))
					return windows[i];
		return null;		// None found
	}

	public void removeWindow (IRCWindow window)
	{
		// Compares with equals against every slot; a match is taken off the tabbed pane, told to
		// leave with the quit message and cut out of the array.
		for (int i=0; i < windows.length; i++)
		{
			if (windows[i] != null)
				if (windows[i].equals (window))
				{
					try
					{
						middenpane.remove (windows[i]);
						windows[i].remove (quitmessage);
						windows[i] = null; 		// Destroy it :)
						// Close the gap, so that a window's index stays its tab's index
						System.arraycopy (windows, i + 1, windows, i, windows.length - i - 1);
						// The shift duplicated the last slot into the one before it, so the last
						// slot is cleared.
						windows[windows.length - 1] = null;
					}
					catch (Exception e){};
				}
		}
	}

	/**
	 * Select a window.
	 * If it isn't there, it doesn't change anything
	 *
	 */

	public int selectWindow (int i)
	{
		// Maps a window index to its tab; in simple mode window 3 is tab 2 and window 0, the
		// status, maps to -1.
		int tab = (simplemode) ? i - 1 : i;	// The status window has no tab in simple mode
		try
		{
			// An index with no tab makes getComponentAt throw, which the catch swallows, so the
			// selection stays unchanged; the given index is returned either way.
			if (middenpane.getComponentAt (tab) == null)
				return i;

			middenpane.setSelectedIndex (tab);

			middenpane.setBackgroundAt (tab, getColor ("tab.background.active"));
			middenpane.setForegroundAt (tab, getColor ("tab.text.active"));

		}
		catch (Exception e)
		{
			// Window doesn't exist
		}
		return i;
	}

	public int getWindowPosition (String name) // Get the IRCWindow in the middenpane by its name
	{
		// Hit on tab name
		int tab = middenpane.indexOfTab (name);
		// Inverse of the selectWindow mapping: in simple mode tab 2 gives window index 3, and a
		// missing tab stays -1.
		return ((simplemode) && (tab > -1)) ? tab + 1 : tab;
	}

	/**
	 * Highlight a tab.
	 *
	 */

	public void highlightWindow (int window_index)
	{
		// Loops over windows and tabs without changing anything.
		dumpWindows();
		// Converts the window index to a tab index; the status window in simple mode becomes -1
		// and is skipped by the range check.
		if (simplemode)
			window_index--;		// The status window has no tab
		if ((window_index >= 0) && (window_index < middenpane.getTabCount()))
		{
			middenpane.setBackgroundAt (window_index, getColor ("tab.background.highlight"));
			middenpane.setForegroundAt (window_index, getColor ("tab.text.highlight"));
		}
	}

	public IRCWindow[] getWindowsContaining (String name)
	{
		// Matches are packed from index 0 and the rest of the 100 slots stay null, so callers stop
		// at the first null.
		int j = 0;
		IRCWindow[] res = new IRCWindow[100];
		for (int i=0; i < this.windows.length; i++)
		{
			if (this.windows[i] != null)
			{
				if (this.windows[i].contains (name))
				{
					res[j++] = this.windows[i];
				}
			}
		}
		return res;
	}

	/**
	 * Create a window and add it as a tab.
	 * It is not put in the windows array.
	 *
	 */

	public IRCWindow createWindow (String title, String target, int flags, IRCConnection connection)
	{
		// create it
		IRCWindow window = new IRCWindow (this, this.connection, target, flags);
			// The IRCWindow constructor received the connection field, and this call replaces it
			// with the connection passed in, which postInit uses to give the status window its own
			// unconnected connection.
			window.setForeground (getColor ("foreground"));
			window.setBackground (getColor ("background"));
			window.setConnection (connection);
		
			// A status window gets a plain tab, or none in simple mode; every other window gets a
			// tab with the close icon that the tab mouse listener checks. The window is not stored
			// in the windows array, which is the caller's job through addWindow.
			if (flags == IRCWindow.STATUS)
			{
				if (!simplemode)
					middenpane.addTab (title, window);
			}
			else
			{
				middenpane.addTab (title, img_close, window);
			}

		window.initColors();
		return window;
	}

	/**
	 *  Returns the "selected window" as a window, not as a tab.
	 *
	 */

	public IRCWindow getCurrentWindow()	//Get the selected tab
	{
		// In simple mode with no tabs open, the hidden status window receives typed commands.
		if ((simplemode) && (middenpane.getTabCount() == 0))
			return windows[0];	// The hidden status window, while there is no tab

		// Anything other than an IRCWindow, or no selection, gives null, which userInput checks
		// for.
		Component component = middenpane.getSelectedComponent();

		if (component instanceof IRCWindow)
			return (IRCWindow) component;
		else
			return null; 
	}

	/**
	 * Create Guicomponents.
	 * It should only assign some defaults.
	 *
	 */

	public void createComponents ()
	{
		// Creates the components with no styling, since configuration is not loaded when the
		// constructor runs; initComponents styles and places them later.
		middenpane = new JTabbedPane ();
		panel_connect = new JPanel ();
		txt_nick = new JLabel ();
		input_nickname = new JTextField ();
		button_connect = new JButton ();
		button_join = new JButton ();
		panel_input = new Panel ();
		field_input = new JTextField ();
		boguspanel = new Panel ();
		sendbutton = new Button ();

	}

	/**
	 * Initialize the components
	 *
	 */

	private void initComponents ()
	{
		// Fills the Swing look-and-feel defaults from the theme before the components are styled
		// and added; each value comes through getParameter, so HTML parameters can override them
		// too.
		UIManager.put ("ScrollBar.shadow", getColor ("channel.scrollbar.shadow"));
		UIManager.put ("ScrollBar.background", getColor ("channel.scrollbar.background"));
		UIManager.put ("ScrollBar.foreground", getColor ("channel.scrollbar.foreground"));
		UIManager.put ("ScrollBar.thumb", getColor ("channel.scrollbar.thumb"));
		UIManager.put ("ScrollBar.thumbHighlight", getColor ("channel.scrollbar.thumbHighlight"));
		UIManager.put ("ScrollBar.thumbDarkShadow", getColor ("channel.scrollbar.thumbDarkShadow"));
		UIManager.put ("ScrollBar.thumbLightShadow", getColor ("channel.scrollbar.thumbLightShadow"));
		UIManager.put ("ScrollBar.thumbShadow", getColor ("channel.scrollbar.thumbShadow"));
		UIManager.put ("ScrollBar.track", getColor ("channel.scrollbar.track"));
		UIManager.put ("ScrollBar.highlight", getColor ("channel.scrollbar.highlight"));
		UIManager.put ("ScrollBar.trackHighlight", getColor ("channel.scrollbar.trackHighlight"));

		UIManager.put ("Panel.background", getColor ("tab.background"));
		UIManager.put ("TabbedPane.selected", getColor ("tab.background.active"));
		UIManager.put ("TabbedPane.background", getColor ("tab.background.normal"));
	 	UIManager.put ("TabbedPane.font", getFont ("tab.font"));

		UIManager.put ("TabbedPane.shadow", getFont ("tab.shadow"));
		UIManager.put ("TabbedPane.darkshadow", getFont ("tab.darkshadow"));
		UIManager.put ("TabbedPane.highlight", getFont ("tab.highlight"));
		UIManager.put ("TabbedPane.lighthighlight", getFont ("tab.lighthighlight"));
		UIManager.put ("TabbedPane.focus", getFont ("tab.focus"));

		UIManager.put ("OptionPane.background", getColor ("contentpane.background"));
		UIManager.put ("ToolTip.background", getColor ("tooltip.background"));
		UIManager.put ("ToolTip.foreground", getColor ("tooltip.foreground"));

		// Assign colors and fonts etc
		getContentPane().setBackground (getColor ("contentpane.background"));

		middenpane.setForeground (getColor ("tab.text.normal"));
		middenpane.setBackground (getColor ("tab.background.normal"));

		button_connect.setFont (getFont ("button.font"));
		button_join.setFont (getFont ("button.font"));
		sendbutton.setFont (getFont ("button.font"));

		getContentPane().add (middenpane, BorderLayout.CENTER);
		panel_connect.setBackground (getColor ("contentpane.background"));
		getContentPane().add (panel_connect, BorderLayout.NORTH);
		txt_nick.setText ("Nickname");
		txt_nick.setForeground (getColor ("input.text"));
		txt_nick.setBackground (getColor ("input.background"));
		panel_connect.add (txt_nick);
		input_nickname.setForeground (getColor ("input.text"));
		// Placeholder text; postInit replaces it with the configured nickname right after this
		// method returns.
		input_nickname.setText ("[Your Name]");
		input_nickname.setBackground (getColor ("input.background"));
		panel_connect.add (input_nickname);
		input_nickname.setMinimumSize (new Dimension (61,20));
		input_nickname.setColumns (14);
		button_connect.setForeground (getColor ("button.text"));
		button_connect.setText ("Connect");
		button_connect.setBackground (getColor ("button.background"));
		button_connect.addMouseListener (new MouseAdapter ()
		{
			public void mouseClicked (MouseEvent event)
			{
				connectbuttonClicked (event);
			}
		}
		);
		panel_connect.add (button_connect);
		button_join.setForeground (getColor ("button.text"));
		// Stays disabled until a WELCOME event, so the channel list can only be used once logged
		// on.
		button_join.setEnabled (false);
		button_join.setText ("Join Channel");
		button_join.setBackground (getColor ("button.background"));
		button_join.addMouseListener (new MouseAdapter ()
		{
			public void mouseClicked (MouseEvent event)
			{
				joinbuttonClicked (event);
			}
		}
		);
		// The Join button is only shown when channel choice is not limited by "limit-channels".
		if (! getBoolean ("limit-channels"))
		{
			panel_connect.add (button_join);
		}

		panel_input.setLayout (new GridBagLayout ());
		panel_input.setFont (new Font ("Dialog", Font.PLAIN, 11));
		panel_input.setName ("panel3");

		panel_input.setBackground (getColor ("contentpane.background"));
		panel_input.setForeground (getColor ("foreground"));

		field_input.setPreferredSize (new Dimension (400,18));
		field_input.setBorder (new LineBorder (java.awt.Color.white));
		field_input.setForeground (getColor ("input.text"));
		field_input.setBackground (getColor ("input.background"));
		field_input.setCaretColor (getColor ("input.caretcolor"));
		// keyTyped sends the line on Enter; keyPressed handles the Up and Down arrows for the
		// input history.
		field_input.addKeyListener (new KeyAdapter ()
		{
			public void keyTyped (KeyEvent event)
			{
				inputKeyTyped (event);
			}

			public void keyPressed (KeyEvent event)
			{
				field_inputKeyPressed (event);
			}
		}
		);
		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints ();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			panel_input.add (field_input, gridBagConstraints);
		}

		sendbutton.setLabel ("Send");
		sendbutton.setName ("button_send");
		sendbutton.setBackground (getColor ("button.background"));
		sendbutton.setForeground (getColor ("button.text"));
		sendbutton.addMouseListener (new MouseAdapter ()
		{
			public void mouseClicked (MouseEvent event)
			{
				sendbuttonMouseClicked (event);
			}
		}
		);
		{
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints ();
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.anchor = GridBagConstraints.EAST;
			panel_input.add (sendbutton, gridBagConstraints1);
		}
		getContentPane().add (panel_input, BorderLayout.SOUTH);
	}

	final void sendbuttonMouseClicked (MouseEvent event)
	{
		sendIt();
	}

	final void field_inputKeyPressed (KeyEvent event)
	{
		// Arrow keys step through the history; a null result, meaning no line in that direction,
		// leaves the field as it is.
		if (event.getKeyCode() == KeyEvent.VK_UP)
		{
			String tmp = history_up();
			if (tmp != null)
				field_input.setText (tmp);
		}
		if (event.getKeyCode() == KeyEvent.VK_DOWN)
		{
			String tmp = history_down();
			if (tmp != null)
				field_input.setText (tmp);
		}
	}

	/**
	 * Create a new, empty nicklist.
	 *
	 */

		public Channel createNicklist (String name)
		{
			// Builds a Channel component with a fixed font and the nicklist colours from the
			// settings; it is returned to the caller and not added to any layout here.
			Channel tmp = new Channel (name);
			tmp.setFont (new Font("Dialog", Font.PLAIN, 11));
			tmp.setMultipleMode (true);
			tmp.setName (name);
			tmp.setBackground (getColor ("nicklist.background"));
			tmp.setForeground (getColor ("nicklist.text"));

			return (tmp);
		}

	private void sendIt()
	{
		// The text is read before the field is cleared, then stored in the history after sending.
		final String tmp = field_input.getText();

		userInput (tmp);
		field_input.setText (null);
		history_add (tmp);
		// Puts the history cursor on the newest line, so the next Up shows what was just sent.
		history_p = historylist_p;
	}

	final void inputKeyTyped (KeyEvent event)
	{
		if (event.getKeyChar() == '\n')
			sendIt();
	}

	/**
	 * Join-channel button handler
	 *
	 */

	final void joinbuttonClicked (MouseEvent e)
	{
		// The button is only enabled after logon, so before that a click gives a warning instead
		// of the channel list.
		if (button_join.isEnabled())
			showChannelList();
		else
			addStatus ("You're not connected yet. Click 'connect' first.", "warning");
	}

	/**
	 * Connect button handler.
	 *
	 */

	final void connectbuttonClicked (MouseEvent e)
	{
		// The button label holds the state: "Disconnect" means a connection was started, so the
		// click tears it down; any other label starts a new connection.
		if (button_connect.getLabel().equals("Disconnect"))
		{
			if ((connection != null) && (connection.isConnected()))
			{
				input_nickname.setEnabled(true);
				connection.disconnect();
				// reset closes every window except status and sets the button label back to
				// "Connect".
				reset();
				button_join.setEnabled (false);
				button_connect.setLabel ("Connect");
			}
		}
		else
		{
			String nickname = input_nickname.getText();

			// An empty nickname field opens a dialog; cancelling it aborts the connect with a
			// warning.
			if ((nickname == null) || (nickname.equals ("")))
			{
				// Show dialog
				nickname = showNicknameDialog();

				if (nickname == null)
				{
					warning ("Please enter your nickname!");
					return;
				}

				input_nickname.setText (nickname);
			}

			// The label and a locked nickname field are set before connecting, so a second click
			// is handled as Disconnect.
			button_connect.setLabel ("Disconnect");
			input_nickname.setEnabled(false);

			// connect reads thisnick when it builds the IRCConnection, so this must be set first.
			thisnick = nickname;
			connect();
		}
	}

	/**
	 * Checks run in a fixed order: some event types are fully handled and return at once, others
	 * act and then fall through to the routing loop at the end, which hands the event to the first
	 * matching window or else to the status window.
	 */
	public EventResult handleEvent (Event event)
	{
// Set to 1 when any window has received the event; while it stays 0 the status window gets the
// event at the end.
int matchedsome = 0; // Can turn to 1 if someone is matching ourevent

		// Code 2 marks the null-event failure; the security and connect failures below use code 1.
		if (event == null)
			return (new EventResult ("NULL Event given!", 2));

		// On WELCOME the event target is the nick the server gave us, which may differ from the
		// one requested.
		if (event.type == Event.WELCOME)
		{
			// We log on
			String nickname = (String) event.target;
			connection.setNick (nickname);
			errorCount = 0;		// Logged on: only failed connects in a row count
			connection.join (channel);
			button_join.setEnabled (true); // Enable the button
			button_connect.setText ("Disconnect");

			if (getParameter ("automodes") != null)
			{
				// "automodes" is applied as a MODE on our own nick right after logon.
				connection.mode (nickname, getParameter ("automodes"));
			}
			return (EventResult.OK);
		}

		// Echoes the ping text back in a NOTICE wrapped in \001, the CTCP delimiter; there is no
		// return, so the event also goes on to the routing below.
		if (event.type == Event.CTCP_PING)
		{
			String from = (event.parseNick ((String)event.source));
			String notice = (String) event.body;

			if ((notice != null) && (!notice.equals("")))
			connection.notice (from, "\001PING " + notice + "\001");
			else  connection.notice (from, "\001PING\001");		// Reset
		}

		if (event.type == Event.CTCP_VERSION)
		{
			String from = (event.parseNick ((String)event.source));

			// Replies with the version string and the "versionreply" setting; this event also
			// falls through to routing.
			connection.notice (from, "\001VERSION " + version + " - " + versionreply + "\001");
		}

		if (event.type == Event.NOTICE)
		{
		}

		// A nick change is given to every window whose user list contains the raw source, and our
		// own nick is updated first when we were the one who changed.
		if (event.type == Event.NICK)
		{
			String from = (event.parseNick ((String)event.source));
			String newnickname = ((String[]) event.body)[0];

			if ((from != null) && (from.equalsIgnoreCase (connection.getNick())))
			{
				// It's my own nick.... update accordingly
				connection.setNick(newnickname);
			}

			// Searches with the full source string, not the parsed nick.
			IRCWindow windows[] = getWindowsContaining ((String)event.source);

			for (int i=0; i < windows.length; i++)
			{
				if (windows[i] != null)
				{
					windows[i].processEvent (event);
					matchedsome = 1;
				}
				else
					break;
			}

			return (EventResult.OK);
		}

		// Events flagged global, or addressed to "global", are shown only in the selected window;
		// QUIT is excluded from the second rule because it must reach every window listing the
		// nick.
		if (
			(event.target !=  null) &&
			(event.is_global)
		)
		{
			getCurrentWindow().processEvent (event);
			return (EventResult.OK);
		}

		if  (
			(event.target !=  null) &&
			(((String)event.target).equals ("global")) &&
			(event.type != Event.QUIT)		// A QUIT goes to every window that lists the nick
		)
		{
				getCurrentWindow().processEvent (event);
				return (EventResult.OK);
		}

		if (event.type == Event.NICKINUSE)
		{
		}

		// The server's PING is answered with PONG and the same text at once, without showing
		// anything.
		if (event.type == Event.PING)
		{
			// NEVER forget PING
			connection.writeLine ("PONG "+event.body);
			return (EventResult.OK);
		}

		// After our own JOIN the new channel window is created, stored and selected; the event
		// then falls through, so the routing loop also delivers the JOIN to that new window.
		if ((event.type == Event.JOIN) && ((String)event.source).equalsIgnoreCase (connection.getNick()))
		{
			String target = (String) event.target;
			// We joined the channel.
			// Create a tab with the channelname at that spot
			selectWindow (addWindow (createWindow (target, target, IRCWindow.CHANNEL, connection)));
		}

		// After our own PART the channel window is closed before routing, so the PART itself ends
		// up in the status window.
		if ((event.type == Event.PART) && ((String)event.source).equalsIgnoreCase (connection.getNick()))
		{
			// We left this channel
			// Remove it from our display
			IRCWindow window = getWindowByName ((String) event.target);
			if (window != null)
				removeWindow (window);
		}

		// Core handling of events

		if (event.type == Event.STATUS)
		{
			// Shown through addStatus, which does nothing in simple mode.
			addStatus ((String)event.body, "server");
			return (EventResult.OK);
		}

		if (event.type == Event.ERROR)
		{
			addStatus ("Error: " + event.toString(), "error");
			// Closes all windows but status and resets the Connect button.
			reset();
			return (EventResult.OK);
		}

		if (event.type == Event.SECURITYERROR)
		{
				// Windows are cleared before the error screen replaces the whole applet content.
				reset();
				exclusiveError ("A Security error occurred while connecting to host '"+event.toString()+"'.\n\n"+
												"This could have happened because of the following reasons:\n"+
												"\n"+
												"1) The administrator of this website did not configure this applet properly.\n"+
												"2) Your Java security settings are above the normal level\n"+
												"3) You are the administrator, and are trying to connect to a server which it is not allowed to. Did you *sign* the applet?\n"+
												"\n"+
												"This error is most easily solved by reading the documentation, and understanding the configuration file."
				);

			return (new EventResult ("Security error", 1));
		}

		if (event.type == Event.DISCONNECTED)
		{
			// errorCount only returns to 0 on WELCOME: disconnects 1 to 4 in a row reconnect to
			// the next server, and the fifth shows the error screen and stops.
			if (++errorCount >= 5)
			{
				/**
				 * No point in reporting it more than once.... the message is static
				 * (If somewhat unclear).
				 */

				exclusiveError ("There have been too many problems with this server.\n"+
												"The error message is:\n"+
												"\n"+
												event.toString()+"\n"+
												"Contact an admin with this message, and details such as your ip-address and the time of this occurance.\n"
				);
				return (new EventResult ("Connect error", 1));
			}
			else
			{
				addStatus ("Disconnected: " + event.toString()+". Connecting to next server", "error");
				reset();
				// Reconnects right away with the next entry of the server list.
				connect();
				return (EventResult.OK);
			}
		}

		if ((event.type == Event.QUIT))
		{
			// Lets find window(s) this plus owner
			IRCWindow windows[] = getWindowsContaining ((String)event.source);

			// Every window that lists the quitting nick gets the event; routing continues
			// afterwards, and the status fallback is skipped because matchedsome is now 1.
			for (int i=0; i < windows.length; i++)
			{
				if (windows[i] != null)
				{
					windows[i].processEvent (event);
					matchedsome = 1;
				}
				else
					break;
			}
		}

		if ((event.type == Event.PRIVMSG) || (event.type == Event.CTCP_ACTION))
		{
			String target = (String) event.target;
			String nick   = event.parseNick ((String)event.source);

			debug ("Message to "+target +" (Mynick="+connection.getNick()+")");

			// Only messages addressed to our own nick are private; channel messages skip this
			// block and reach their channel window through the routing loop.
			if ( (target != null) && ( target.equalsIgnoreCase (connection.getNick())))
			{
				// Hey, this is not a client info message, it's a privmsg.
				// Scan thru the list of privmsg windows, to check if there's one already

				for (int i=1 ; i < windows.length; i++)
				{
					// Don't try to involve the status. The status window is for yourself
					if (windows[i] != null)
						if (windows[i].isTarget (nick))
						{
							// We found a window.
							windows[i].processEvent (event);
							matchedsome = 1;
							highlightWindow (i);
							return EventResult.OK; // Just log it there
						}
				}

				// At this point, we know that nobody wants this message.
				// So we open a new window.
				if (matchedsome == 0)
				{
					// No query window for this sender exists yet, so one titled "Priv: " plus the
					// nick is created and stored, then given the message and highlighted.
					int pos = addWindow (createWindow ("Priv: "+nick, nick, IRCWindow.USER, connection));
					if (pos >= 0) // Did we succeed?
					{
						windows[pos].processEvent (event);
						matchedsome = 1;
						highlightWindow (pos);
						return EventResult.OK;
					}
				}
			}
		}

		if (event.type == Event.USER_QUERY)
		{
			// A null target means the event source is the query window itself, which asks to be
			// closed; otherwise the target's query tab is found by its title and selected, or
			// created first.
			String target = (String) event.target;

			if (target == null)
			{
				// Close this query window

				removeWindow ( (IRCWindow) event.source);
			}
			else
			{
				// Open query window, or focus it if it exists
				int position = getWindowPosition ("Priv: " + target);
				if (position > -1)
				{
					// Ok... so it existed.
					selectWindow (position);
				}
				else
				{
					// New query window is stored and selected at once.
					int pos = addWindow (createWindow ("Priv: " + target, target, IRCWindow.USER, connection));
					selectWindow (pos);
				}
			}
			// Marks the event as handled so it does not also reach the status window.
			matchedsome = 1;
		}

		if (event.type == Event.KICK)
		{
				// Window may potentially close.
				String nick =   ((String[]) event.body)[0];
				// The kicked nick is the first element of the body and the channel is the target.
				String channel = (String) event.target;

				if (nick.equalsIgnoreCase (connection.getNick()))
				{
					// We were kicked, so close this channel.

					removeWindow ( getWindowByName (channel) );
					// Our own channel window is already gone, so routing finds no match and the
					// status window receives the event, now typed KICKED.
					event.type = Event.KICKED;
				}
		}

		// Starts at 1 and stops at the first window whose isTarget accepts the event target, so
		// one event reaches at most one window here.
		for (int i=1 ; i < windows.length; i++)
		{
			// Don't try to involve the status. The status window is for yourself
			if (windows[i] != null)
			{
				if (windows[i].isTarget (event.target))
				{
					// We found a window.
					windows[i].processEvent (event);
					matchedsome = 1;

					// Highlight this channel
	
					highlightWindow (i);

					break;
				}
			}
		}


		// If we did nothing with this message, let the status take care of it.
		if (matchedsome == 0)
		{
			// Nothing above claimed the event, so the status window shows it.
			windows[0].processEvent (event);
		}

		return (EventResult.OK);
	}

	public void dumpWindows()
	{
		for (int i=0; i < windows.length; i++)
		{
			if (windows[i] != null)
			{
			}
		}

		for (int i=0; i < middenpane.getTabCount(); i++)
		{
			IRCWindow window = (IRCWindow) middenpane.getComponentAt (i);
			if (window != null)
			{
			}
		}
	}

	public void debug (String message)
	{
		// Goes to standard error and only while the static debug flag is on.
		if (debug)
			System.err.println ("debug: "+message);
	}

	public void warning (String message)
	{
		System.err.println ("Warning: "+message);

		// Before postInit has created the status window, warnings only go to the console.
		if (windows[0] != null)
			addStatus (message, "warning");
	}

	private void userInput (String str)
	{
		if ((connection != null) && (connection.isConnected()))
		{
			int type;
			// A leading "/" marks a command: "/  join #room" becomes "join #room" typed
			// USER_COMMAND; other text is a USER_MESSAGE for the selected window.
			if (str.startsWith ("/"))
			{
				str = str.substring(1);
				// Remove all the leading spaces
				while (str.startsWith (" "))
					str = (str.substring (1));

				type = Event.USER_COMMAND;		// It's a command
			}
			else
				type = Event.USER_MESSAGE;	//It's local input

			// Commands may be typed in the status window, but plain messages there only get a
			// warning.
			IRCWindow ircw = getCurrentWindow();
			if (ircw != null)
			{
				// Warn the user when trying to talk in the status window
				if 	(	(ircw.getType() == IRCWindow.STATUS)	&&	(type == Event.USER_MESSAGE)	)
					addStatus ("This is the status window, you can't talk here. Click one of the channel pages or join a channel.", "warning");
				else
					ircw.processEvent (new Event (type, null, null, str));
			}
		}
		else
			warning ("You're not connected yet. Click 'connect' first.");
	}

	private void reset ()
	{
		/**
		 * Reset the whole applet to it an object like it was just now created by "new"
		 */

		// Just close all the remaining tabs
		for (int i=windows.length-1; i > 0; i--)
		{
			// Runs from the last slot down to 1, so the left shift done by removeWindow only moves
			// slots already cleared; slot 0, the status window, stays.
			if (windows[i] != null)
			{
				windows[i].remove (quitmessage);
				removeWindow (windows[i]);
				windows[i] = null; 
			}
		}

		// Leaves the button ready for a new connect.
		button_connect.setLabel ("Connect");
	}


	private void resetLayout()
	{
		// Removes every component from the applet container.
		removeAll();
	}

	/**
	 * Ring of typed lines; slot 0 is never written because history_add advances before storing, so
	 * lines sit in slots 1 to 1023.
	 */
	private String[] history_buffer = new String[1024];
	/**
	 * Slot of the newest line.
	 */
	private int historylist_p = 0;		// Points at index of history_buffer
	/**
	 * History cursor, moved by the arrow keys and put back on the newest line after each send.
	 */
	private int history_p = 0;		// copy of this + history_buffer

	public String history_up()
	{
		String tmp = null;
		// Below 0 the cursor wraps to the top slot so older lines survive a wrap.
		if (history_p - 1 < 0)
			history_p = (history_buffer.length - 1);
		// Returns the line under the cursor and steps back; after sending "a" (slot 1) and "b"
		// (slot 2), Up gives "b" and then "a".
		if (history_buffer[history_p] != null)
		{
			tmp = history_buffer[history_p];
			history_p--;
		}
		return (tmp);
	}

	public String history_down()
	{
		String tmp = null;
		// history_up leaves history_p one before the line shown (index 0 is never used);
		// step to the next line, none while nothing is shown, and none past the last line typed
		int shown = history_p % (history_buffer.length - 1) + 1;
		if ((history_p != historylist_p) && (shown != historylist_p))
		{
			history_p = shown;
			// The modulo wraps slot 1023 to slot 1, so stepping on from the top slot reaches the
			// start of the ring.
			tmp = history_buffer[shown % (history_buffer.length - 1) + 1];
		}
		return (tmp);
	}

	public void history_add (String str)
	{
		history_p++;
		// When the newest line is in slot 1023, both indexes go to 0, so the next line is stored
		// in slot 1 and overwrites the oldest.
		if (historylist_p + 1 >= history_buffer.length)
		{
			historylist_p = 0;
			history_p = 0;
		}
		historylist_p++;
		history_buffer[historylist_p] = str;
	}

	/**
	 * Static, so all applet instances share one command table; keys are command names without the
	 * "/" and values are raw IRC lines with placeholders.
	 */
	private static HashMap commands = new HashMap();

	private static void fillCommandsMap()
	{
		// In templates, $1 and $2 are single words of the typed command, "$2-" is handed to
		// Util.join with that word number, and $channel and $timestamp are filled in by
		// mapCommand.
		commands.put ("quit", "quit :$1-");
		commands.put ("", "query :$1");
		commands.put		 ("msg", 		"privmsg $1 :$2-");
		commands.put ("", "topic $channel $1-");
		commands.put		 ("topic",	"topic $channel :$1-");
		commands.put ("", "kick $channel $1 :$2-");
		commands.put		 ("kick", 		"kick $channel $1 :$2-");
		commands.put ("", "mode $channel +o $1-");
		commands.put ("", "mode $channel -o $1-");
		commands.put		 ("deop", 	"mode $channel -o $1-");
		commands.put		 ("voice", 	"mode $channel +v $1-");
		commands.put		 ("devoice", "mode $channel -v $1-");
		commands.put		 ("dvoice",	"mode $channel -v $1-");
		commands.put ("join", "join $1-");
		commands.put ("", "join $1 $2");
		commands.put		("whois",		"whois $1-");
		commands.put		("kill", "kill $1 :$2-");
		// \001 is the CTCP delimiter, so the ping goes out as a CTCP request carrying the current
		// Unix time.
		commands.put		("ping", 		"privmsg $1 :\001PING $timestamp\001");
		commands.put ("", "");
		commands.put ("version", "privmsg $1 :\001VERSION\001");
	}

	public static String mapCommand (IRCWindow window, String str)
	{
		// Word 0 is the command name and the following words are numbered arguments; a name
		// missing from the table gives null.
		String[] tmp = Util.split (str, " ");
		String result = (String) commands.get (tmp[0]);

		if (result == null)
			return null;

		// $channel and $timestamp
		String[] what2do = {"$channel", "$timestamp"};
		for (int i=0; i < what2do.length; i++)
		{
			String convert2 = "";

			// Only the first occurrence of each named placeholder is replaced.
			int pos = result.indexOf (what2do[i]);
			if (pos > -1)
			{
				// Grab content
				if (what2do[i].equals ("$channel"))
					convert2 = window.toString();

				if (what2do[i].equals ("$timestamp"))
					convert2 = Util.unixtime() + "";

				result = result.substring (0, pos) + convert2 + result.substring (pos+what2do[i].length());
			}
		}

		// $1 .. $2 etc
		for (int i=0; i < result.length() -1; i++)
		{
			if (result.charAt (i) == '$')
			{
				// It's a numbered argument. Here we go

				int no = -1;
				try
				{
					// The single character after '$' is the argument number, so only $0 to $9 are
					// supported.
					no = Integer.parseInt (result.charAt (i+1) + "");
				}
				catch (java.lang.NumberFormatException e)
				{
				};

				int skip = 2; // Default. Amount of chars to skip
				String convert2 = "";

				// A '-' right after the digit means the whole rest of the line from that argument
				// on, built with Util.join, and three characters are replaced instead of two.
				if ((result.length() >= i+3) && (result.charAt (i+2) == '-'))
				{
					convert2 = Util.join (no, " ", tmp);
					skip = 3;
				}
				else
					convert2 = (no < tmp.length) && (tmp[no] != null) ? tmp[no] : "";	// An absent argument is empty

				// For "kick bob spam here" with "kick $channel $1 :$2-", $1 becomes "bob" and $2-
				// becomes the text from word 2 on.
				result = result.substring (0, i) + convert2 + result.substring (i+skip, result.length());
				i += convert2.length() - 1;	// Go on after the argument, whose own text may hold a '$'
			}
		}

		return result;
	}

	private Frame motd_window;

	public int createDialog (String title, String text)
	{
		// Each call opens a new top-level window and keeps only the newest in motd_window; the
		// return value is always 0.
		motd_window = new java.awt.Frame();
		motd_window.setTitle (title);
		motd_window.add (new java.awt.TextArea (text));
		motd_window.show();

		return (0);
	}

	/**
	 * Retrieve a properties file relative to the code base.
	 *
	 */

	private Properties getConfiguration (String url)
	{
		// A missing name prints a console message and returns null, which init treats as a missing
		// configuration only for "configfile".
		if (url == null)
		{
			System.err.println ("You did not specify 'configfile' in your html file.");
			return null;
		}

		// The name is appended to the code base, so it must be a path relative to where the applet
		// was loaded from.
		String full_url = getCodeBase()+url;

			try
			{
				// The cast needs an HTTP URL; a failure here, like any failure while reading, ends
				// in the catch, which shows the error screen and returns null.
				HttpURLConnection urlcon = (HttpURLConnection) (new URL (full_url).openConnection());
				Properties configuration = new Properties();
				// The stream is closed once the properties are loaded, even if load throws.
				try (java.io.InputStream in = urlcon.getInputStream())
				{
					configuration.load (in);
				}

				return (configuration);
			}
			catch (Exception e)
			{
				System.err.println ("Couldn't retrieve configuration file '"+full_url+"': "+e.toString());
				exclusiveError ("Configuration file '"+full_url+"' " +
									"Couldn't be retrieved: " + e.toString());
				return null;
			}
	}

	private void initImages()
	{
		// The close icon is first looked up next to the code base; any failure falls back to a
		// resource beside this class.
		String str = getCodeBase() + "close.gif";

		try
		{

			img_close = new MyIcon (new URL (str));
		}
		catch (Exception e)
		{
			System.err.println ("Image '" + str + "' not found.");
			img_close = new MyIcon (getClass().getResource("close.gif"));
		}
	}

	public String showNicknameDialog()
	{
		JTextField textfield = new JTextField ("");
			textfield.setEditable (true);
			textfield.setColumns (14);

		JPanel devpanel = new JPanel  ();
				devpanel.add (textfield);

		// OK_CANCEL_OPTION returns OK as 0, the same value as YES_OPTION, so the check below
		// matches the OK button.
		int option = JOptionPane.showOptionDialog (
			this,
			devpanel,
			"Enter your nickname:",
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null, null, null 
		);

		// OK with an empty field returns an empty string; only Cancel or closing the dialog gives
		// null.
		if (option == JOptionPane.YES_OPTION)
			return textfield.getText();
		else
			return null;
	}

	public void showChannelList()
	{
		// The "channels" parameter lists channel names separated by spaces for the combo box.
		String[] channels = Util.split (getParameter ("channels"), " ");

		// One extra slot for the blank first entry
		Object[] list = new Object[channels.length + 1];

		int j = 1;
		// A blank first entry is selected by default, and since the box is editable, a channel not
		// listed can also be typed.
		list[0] = " ";

		for (int i=0; i < channels.length; i++)
			if (channels[i] != null)
				list[j++] = channels[i];

			JComboBox combobox = new JComboBox (list);
				combobox.setSelectedItem (" ");
				combobox.setEditable (true);

			JPanel devpanel = new JPanel  ();
					devpanel.add (combobox);

	int option = JOptionPane.showOptionDialog (
		this,
		devpanel,
		"Select Channel",
		JOptionPane.OK_CANCEL_OPTION,
		JOptionPane.QUESTION_MESSAGE,
		null, null, null 
	);

	if (option == JOptionPane.YES_OPTION)
	{
		String channel = (String) combobox.getSelectedItem();
		// Nothing is joined while the blank entry, or empty text, is selected.
		if ((channel != null) && (! channel.equals("")) && (! channel.equals(" ")))
		{
			// Join the channel
			connection.join (channel);
		}
	}
}

/**
 * Each row holds the text to replace and the HTML img tag that replaces it; unfilled rows stay
 * null.
 */
String[][] emoticons	= new String[1024][2];

	/**
	 * Get the emoticons from the config file.
	 *
	 */

	public void getEmoticons()
	{			// Lets get the data
		// Configuration entries come first, then theme entries are added after them.
		readEmoticonsFromEnum (configuration);
		readEmoticonsFromEnum (currenttheme);
	}

	private void readEmoticonsFromEnum (Properties src)
	{
		// Starts at the first free row, so the second call appends after the rows the first call
		// filled.
		int j=0; // Index into emoticons, after those read from an earlier source
		while (emoticons[j][0] != null)
			j++;

		// Keys starting with "emoticons.", in any case, are emoticon definitions; other keys are
		// skipped.
		for (Enumeration e = src.propertyNames(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();

			// Is this an emoticon?
			if (key.toLowerCase().startsWith ("emoticons."))
				// OK, so it's an emoticon
			{
				// Read through getParameter, so an HTML parameter with the same key overrides the
				// file's value.
				String entry = getParameter (key);

				if (entry != null)
				{
					entry = entry.trim();
					// A value such as ":) smile.gif" is split on spaces into the text ":)" and the
					// image name, which the next step wraps in an img tag under the code base.
					emoticons[j] = Util.split (entry, " ");

					// Now... wrap it in an image tag
					emoticons[j][1] =  "<img src=\"" + getCodeBase() + "/" + emoticons[j][1] + "\">";

					j++;
				}
			}
		}
	}

	public String replaceEmoticons (String not_yet_emoticon)
	{
		if (emoticons == null)
			return not_yet_emoticon;

		String res = not_yet_emoticon;

		// Applies each row in table order, so configuration emoticons are replaced before theme
		// ones.
		for (int i=0; i < emoticons.length ; i++)
		{
			res = Util.replaceStringByString (res, emoticons[i][0], emoticons[i][1]);
		}
		return res;
	}
	
	public void addStatus (String msg, String typ)
	{
		// In simple mode status messages are dropped instead of shown.
		if (!simplemode)
			windows[0].addStatus (msg, typ);
	}


	public void exclusiveError (String msg)
	{
		// Replaces the applet's whole content with a fixed label and the message in a read-only
		// text area, and also puts the message into the browser status line.
		warning ("Exclusive error found.");
		// Somehow, we've come to conclusion that an exclusive error has happened.

		java.awt.Label label_a = new java.awt.Label ("An internal error occurred. Contact an administrator with this error message for more information");

		java.awt.TextArea message_text = new java.awt.TextArea (msg, 20, 80);

			message_text.setBackground (java.awt.Color.black);
			message_text.setForeground (java.awt.Color.white);
			getContentPane().setForeground (java.awt.Color.white);
			message_text.setEditable (false);

			this.getAppletContext().showStatus ("Error: "+msg);

		// Every earlier component is removed, so the rest of the interface stays unusable
		// afterwards.
		getContentPane().removeAll();
			getContentPane().setLayout (new BorderLayout());

			getContentPane().add ("North", label_a);
			getContentPane().add ("Center", message_text);

		repaint();
		invalidate();
		// validate lays out the new label and text area after the content pane has been replaced.
		validate();
	}

}
