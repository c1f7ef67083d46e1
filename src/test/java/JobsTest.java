/*
 * Checks the applet's everyday jobs end to end through Harness: its first screen and theme,
 * connecting with automodes, moving to the next server when one fails, recovering from a nick in
 * use, joining through a dialog, nick lists and topic tooltips, talking, private tabs, typed
 * commands, server replies, CTCP, the nick-list menu, tab colours and closing, emoticons, links,
 * mIRC formatting and disconnecting. Each test builds its own Harness, starts the applet and
 * usually connects as tester, then scripts server lines and reads the applet's lines. Waits go
 * through Harness's polling helpers because the applet's windows change after the test's calls
 * have returned.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import IRC.Channel;
import IRC.Util;

import jalt.MultiLineToolTipUI;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.After;
import org.junit.Test;

/** One test for each job of the applet, run as its host and its IRC server run it. */
public class JobsTest {
    Harness h;

    @After
    public void close() throws Exception {
        h.close();
    }

    /**
     * The buttons are private fields of the applet, read by name through reflection.
     */
    JButton button(String name) {
        return (JButton) Harness.get(h.applet, name);
    }

    static int freePort() throws Exception {
        // Binds a free port and closes it at once, leaving a port where nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void start() throws Exception {
        h = new Harness().start();
        // Before connecting: a Status tab, a DarkGuest nickname with digits, and Join Channel
        // disabled.
        assertEquals("Status", h.applet.middenpane.getTitleAt(0));
        assertTrue(((JTextField) Harness.get(h.applet, "input_nickname")).getText().matches("DarkGuest\\d+"));
        assertEquals("Connect", button("button_connect").getText());
        assertEquals("Join Channel", button("button_join").getText());
        assertFalse(button("button_join").isEnabled());
        // colours of the theme that darkerirc.conf names, both read over http
        assertEquals(new Color(0x1A1A1A), h.applet.getContentPane().getBackground());
        // The input field has its own theme colour, distinct from the background.
        assertEquals(new Color(0x101010), ((JTextField) Harness.get(h.applet, "field_input")).getBackground());
    }

    @Test
    public void connect() throws Exception {
        // automodes +i makes the applet send MODE for its own nick once registered.
        h = new Harness("automodes", "+i").start().connect("tester");
        h.expect("MODE tester +i");
        // 372 message-of-the-day text is shown in the server window.
        h.send(":srv 372 tester :- Message of the day");
        h.shows("server", "Message of the day");
        // Once connected, joining is enabled and the connect button switches to Disconnect.
        assertTrue(button("button_join").isEnabled());
        assertEquals("Disconnect", button("button_connect").getText());
    }

    @Test
    public void failover() throws Exception {
        h = new Harness();
        int closed = freePort();
        // The servers parameter lists the dead port first and the harness port second, separated
        // by a space; the applet reports the failure and moves on to the next one, which accept()
        // then takes.
        h.params.put("servers", "127.0.0.1:" + closed + " 127.0.0.1:" + h.irc.getLocalPort());
        h.start().applet.connectbuttonClicked(null);
        h.accept();
        h.expect("NICK DarkGuest");
        h.shows("server", "Disconnected: Connect to 127.0.0.1:" + closed + " failed");
        h.shows("server", "Connecting to next server");
    }

    @Test
    public void nickInUse() throws Exception {
        h = new Harness().start();
        ((JTextField) Harness.get(h.applet, "input_nickname")).setText("tester");
        h.applet.connectbuttonClicked(null);
        h.accept();
        h.expect("NICK tester");
        h.send(":srv 433 * tester :Nickname is already in use");
        // A 433 reply makes the applet retry with an underscore appended, tester becoming tester_;
        // since expect matches the prefix "nick", the command is checked in lower case.
        assertEquals("nick tester_", h.expect("nick"));
        h.shows("server", "Nick 'tester' is in use.");
    }

    @Test
    public void joinChannel() throws Exception {
        h = new Harness().start();
        h.applet.joinbuttonClicked(null);
        // Before connecting, Join only warns.
        h.shows("server", "You're not connected yet");
        h.connect("tester");
        // on the event thread, as a click: the dialog's modal loop runs there
        SwingUtilities.invokeLater(() -> h.applet.joinbuttonClicked(null));
        JDialog dialog = Harness.dialog();
        // The channel chooser is an editable combo box; index 3 is its fourth entry.
        JComboBox box = Harness.find(dialog.getContentPane(), JComboBox.class);
        assertTrue(box.isEditable());
        assertEquals("#lobby", box.getItemAt(3));
        // Selecting and confirming happen together on the event thread, so the dialog closes with
        // #help chosen.
        SwingUtilities.invokeAndWait(() -> {
            box.setSelectedItem("#help");
            Harness.find(dialog.getContentPane(), JOptionPane.class).setValue(JOptionPane.OK_OPTION);
        });
        h.expect("JOIN #help");
    }

    @Test
    public void channelTab() throws Exception {
        h = new Harness().start().connect("tester");
        IRCWindow window = h.window("#DarkerNet");
        Channel list = Harness.nicks(window);
        // The names carry mode prefixes, and the list sorts them with the prefixes before letters:
        // %half, +voice, @op, tester, zed.
        h.send(":srv 353 tester = #DarkerNet :tester @op zed +voice %half");
        Harness.waitFor(() -> list.getItemCount() == 5);
        assertArrayEquals(new String[] { "%half", "+voice", "@op", "tester", "zed" }, list.getItems());
        h.send(":amy!a@h JOIN :#DarkerNet");
        h.send(":op!o@h MODE #DarkerNet +v amy");
        h.shows("#DarkerNet", "*** Joins: amy [a@h] has joined #DarkerNet");
        h.shows("#DarkerNet", "*** Mode change on #DarkerNet by op: +v amy");
        // The +v mode change lists amy again, now with the voice prefix.
        Harness.waitFor(() -> list.getItemPos("+amy") > -1);
        // Long enough to need wrapping at the tooltip's width of at most 40 characters.
        String topic = "A topic long enough to be wrapped over a few lines in its tooltip";
        h.send(":srv 332 tester #DarkerNet :" + topic);
        JLabel label = (JLabel) Harness.get(window, "topic");
        Harness.waitFor(() -> label.getToolTipText() != null);
        assertEquals(topic, label.getText());
        String[] lines = label.getToolTipText().split("\n");
        assertTrue(lines.length > 1);
        for (String line : lines)
            assertTrue(line.length() <= 40);
        // Joining the lines with single spaces gives back the topic, so the wrap only turned
        // spaces into line breaks.
        assertEquals(topic, String.join(" ", lines));
        JToolTip tip = label.createToolTip();
        tip.setTipText(label.getToolTipText());
        assertTrue(tip.getUI() instanceof MultiLineToolTipUI);
        // The tooltip takes the installed MultiLineToolTipUI, whose preferred height is the insets
        // plus one font height per line, so it covers every wrapped line.
        assertTrue(tip.getPreferredSize().height >= lines.length * tip.getFontMetrics(tip.getFont()).getHeight());
    }

    @Test
    public void talk() throws Exception {
        h = new Harness().start().connect("tester");
        h.type("hello there");
        // Our own line goes out as a PRIVMSG to the current channel and is echoed locally.
        assertEquals("PRIVMSG #DarkerNet :hello there", h.expect("PRIVMSG"));
        h.shows("#DarkerNet", "<tester> hello there");
        h.send(":amy!a@h PRIVMSG #DarkerNet :hi all");
        h.shows("#DarkerNet", "<amy> hi all");
    }

    @Test
    public void privateMessages() throws Exception {
        h = new Harness().start().connect("tester");
        h.send(":amy!a@h PRIVMSG tester :psst");
        h.shows("amy", "<amy> psst");
        // A private message to our nick opens a window named amy in a tab titled "Priv: amy",
        // which is highlighted.
        int amy = h.tab("Priv: amy");
        h.highlights("Priv: amy");
        h.type("/query bob");
        int bob = h.tab("Priv: bob");
        assertEquals(bob, h.applet.middenpane.getSelectedIndex());
        h.type("/query amy");
        assertEquals(amy, h.applet.middenpane.getSelectedIndex());
        // Querying an already open nick selects its tab instead of adding one: Status, #DarkerNet
        // and the two private tabs make four.
        assertEquals(4, h.applet.middenpane.getTabCount());
        h.type("/query");
        // A bare /query closes the selected private tab, here amy's.
        Harness.waitFor(() -> h.applet.middenpane.indexOfTab("Priv: amy") < 0);
    }

    @Test
    public void commands() throws Exception {
        h = new Harness().start().connect("tester");
        h.type("/me waves");
        // /me goes out as a CTCP ACTION framed by \001 and is shown locally as an action line.
        h.expect("PRIVMSG #DarkerNet :\001ACTION waves\001");
        h.shows("#DarkerNet", "* tester waves");
        // Channel commands given no channel use #DarkerNet; /dvoice sends the same as /devoice.
        String[][] typedAndSent = {
            { "/msg amy Hello There", "privmsg amy :Hello There" },
            { "/topic Welcome all", "topic #DarkerNet :Welcome all" },
            { "/kick amy go away", "kick #DarkerNet amy :go away" },
            { "/deop amy", "mode #DarkerNet -o amy" },
            { "/voice amy", "mode #DarkerNet +v amy" },
            { "/devoice amy", "mode #DarkerNet -v amy" },
            { "/dvoice amy", "mode #DarkerNet -v amy" },
            { "/join #help", "join #help" },
            { "/whois amy", "whois amy" },
            { "/kill amy spam", "kill amy :spam" },
            { "/version amy", "privmsg amy :\001VERSION\001" },
            { "/away back soon", "away back soon" },
            { "/quit See You", "quit :See You" },
        };
        h.typeAndExpect(typedAndSent);
        h.type("/ping amy");
        // The ping carries the current time, so only its shape is checked.
        assertTrue(h.in.readLine().matches("privmsg amy :\001PING \\d+\001"));
    }

    @Test
    public void serverReplies() throws Exception {
        h = new Harness().start().connect("tester");
        h.send("PING :srv.example");
        // PING is answered with PONG and the same token, without the colon.
        assertEquals("PONG srv.example", h.expect("PONG"));
        h.send(":srv 311 tester amy a h * :Amy A");
        h.shows("#DarkerNet", "[amy] is a@h (Amy A)");
        h.send(":srv 401 tester nobody :No such nick/channel");
        h.shows("#DarkerNet", "No such nick/channel nobody");
        h.send("ERROR :Closing Link");
        // An ERROR line ends the connection: channel tabs close, leaving only Status, and the
        // button goes back to Connect.
        Harness.waitFor(() -> h.applet.middenpane.getTabCount() == 1);
        h.shows("server", "Error: :Closing Link");
        Harness.waitFor(() -> "Connect".equals(button("button_connect").getText()));
    }

    @Test
    public void ctcp() throws Exception {
        h = new Harness().start().connect("tester");
        h.send(":amy!a@h PRIVMSG tester :\001PING 123\001");
        // A CTCP PING is returned unchanged in a NOTICE.
        assertEquals("NOTICE amy :\001PING 123\001", h.expect("NOTICE"));
        h.send(":amy!a@h PRIVMSG tester :\001VERSION\001");
        assertEquals("NOTICE amy :\001VERSION  - DarkerIRC applet\001", h.expect("NOTICE"));
        h.shows("#DarkerNet", "CTCP Version request from amy");
        h.send(":amy!a@h NOTICE tester :\001PING " + (Util.unixtime() - 2) + "\001");
        // The reply carries a send time two seconds old, which gives 2, or 3 when a second
        // boundary passes before it is handled, hence [23].
        Harness.waitFor(() -> Harness.text(h.window("#DarkerNet")).matches("(?s).*PING reply from amy: [23] seconds.*"));
        h.send(":amy!a@h PRIVMSG #DarkerNet :\001ACTION waves\001");
        h.shows("#DarkerNet", "* amy waves");
        h.send(":amy!a@h PRIVMSG tester :\001FINGER\001");
        // CTCP types the applet doesn't handle are reported by name.
        h.shows("#DarkerNet", "*** Unknown CTCP from amy: FINGER");
    }

    @Test
    public void nickListMenu() throws Exception {
        h = new Harness().start().connect("tester");
        Channel list = Harness.nicks(h.window("#DarkerNet"));
        h.send(":srv 353 tester = #DarkerNet :tester @amy zed");
        Harness.waitFor(() -> list.getItemCount() == 3);
        list.select(list.getItemPos("@amy"));
        // Menu commands act on the selected nick, and the @ prefix is left out of what is sent.
        list.actionPerformed(new ActionEvent(list, 0, "Whois"));
        h.expect("WHOIS amy");
        list.actionPerformed(new ActionEvent(list, 0, "Ping"));
        h.expect("PRIVMSG amy :\001PING ");
        list.actionPerformed(new ActionEvent(list, 0, "Slap"));
        h.expect("PRIVMSG #DarkerNet :\001ACTION slaps amy around a bit with a pair of steelcapped Doc Martens\001");
        h.shows("#DarkerNet", "* tester slaps amy around");
        list.actionPerformed(new ActionEvent(list, 0, "Private Message"));
        h.tab("Priv: amy");
        list.select(list.getItemPos("zed"));
        // A click count of 2 makes this a double click, which opens a private tab for the selected
        // nick.
        list.mouseClicked(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        h.tab("Priv: zed");
    }

    @Test
    public void tabs() throws Exception {
        h = new Harness().start().connect("tester");
        JTabbedPane tabs = h.applet.middenpane;
        h.send(":tester!u@h JOIN :#help");
        int help = h.tab("#help");
        // our own join line highlights the new, selected tab
        Harness.waitFor(() -> tabs.getSelectedIndex() == help && new Color(0x603030).equals(tabs.getBackgroundAt(help)));
        int channel = h.tab("#DarkerNet");
        tabs.setSelectedIndex(channel);
        // The selected tab's colour and a plain tab's colour, set apart from the highlight colour
        // 0x603030.
        assertEquals(new Color(0x404060), tabs.getBackgroundAt(channel));
        assertEquals(new Color(0x303030), tabs.getBackgroundAt(help));
        h.send(":amy!a@h PRIVMSG #help :hi");
        h.highlights("#help");
        // the close icon of the last, selected tab
        tabs.setSelectedIndex(help);
        // Painting synchronously first means the close icon has been drawn in place before
        // location() is read.
        SwingUtilities.invokeAndWait(() -> tabs.paintImmediately(0, 0, tabs.getWidth(), tabs.getHeight()));
        int[] icon = ((MyIcon) tabs.getIconAt(help)).location();
        // A click two pixels inside the icon's corner closes the tab and parts the channel.
        SwingUtilities.invokeAndWait(() -> tabs.dispatchEvent(new MouseEvent(tabs,
                MouseEvent.MOUSE_CLICKED, 0, 0, icon[0] + 2, icon[1] + 2, 1, false)));
        h.expect("PART #help :Leaving DarkerIRC");
        assertEquals(-1, tabs.indexOfTab("#help"));
    }

    @Test
    public void emoticons() throws Exception {
        h = new Harness().start().connect("tester");
        h.send(":amy!a@h PRIVMSG #DarkerNet :hi :)");
        JTextPane pane = (JTextPane) Harness.get(h.window("#DarkerNet"), "outfield");
        // The smiley becomes an img whose src is the code base followed by /smile.gif; the code
        // base already ends in a slash, so the expected URL holds a double slash.
        Harness.waitFor(() -> pane.getText().contains("<img src=\"" + h.getCodeBase() + "/smile.gif\">"));
    }

    @Test
    public void links() throws Exception {
        h = new Harness().start().connect("tester");
        h.send(":amy!a@h PRIVMSG #DarkerNet :see http://example.com/page?a=1 now");
        // The pane's plain text keeps the address exactly as written.
        h.shows("#DarkerNet", "see http://example.com/page?a=1 now");
        JTextPane pane = (JTextPane) Harness.get(h.window("#DarkerNet"), "outfield");
        // The address becomes an anchor in the HTML document; its href is read from the first A
        // tag.
        Harness.waitFor(() -> ((HTMLDocument) pane.getDocument()).getIterator(HTML.Tag.A).isValid());
        HTMLDocument.Iterator link = ((HTMLDocument) pane.getDocument()).getIterator(HTML.Tag.A);
        URL url = new URL((String) link.getAttributes().getAttribute(HTML.Attribute.HREF));
        // An ACTIVATED hyperlink event plays the click; the applet opens the page with target
        // _blank, which Harness records.
        pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, url));
        assertEquals(Arrays.asList("http://example.com/page?a=1 _blank"), h.shown);
    }

    @Test
    public void formatting() throws Exception {
        h = new Harness().start().connect("tester");
        // Bold, colour with foreground and background digits, plain, underline and reverse codes
        // are stripped, while the literal <b> tag stays visible as text; the 3 after reverse is no
        // colour digit and survives.
        h.send(":amy!a@h PRIVMSG #DarkerNet :\002bold\002 <b>tag</b> \00304,01red\017 \037under\037 \0263");
        h.shows("#DarkerNet", "<amy> bold <b>tag</b> red under 3");
    }

    @Test
    public void disconnect() throws Exception {
        h = new Harness().start().connect("tester");
        // The button press runs on another thread so the test thread can read the QUIT.
        new Thread(() -> h.applet.connectbuttonClicked(null)).start();
        assertEquals("QUIT :Leaving DarkerIRC", h.expect("QUIT"));
        // Closing the server side of the socket ends the link, and the applet falls back to its
        // Status tab and Connect button.
        h.client.close(); // as a server closes the link after QUIT
        Harness.waitFor(() -> h.applet.middenpane.getTabCount() == 1);
        Harness.waitFor(() -> "Connect".equals(button("button_connect").getText()));
    }
}
