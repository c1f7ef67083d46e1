/*
 * Builds one chat panel for an IRC target and turns connection events into HTML lines in a
 * read-only text pane. User and status windows show only the scrolling pane. Channel windows add a
 * topic label above it and a nick list to its right. processEvent dispatches on event type and
 * formats each incoming event through add, addStatus or appendSpeech, keeping the nick list and
 * topic label in step. Typed messages and commands take the opposite path and become lines written
 * to the connection. initColors must run after construction so that colors, fonts, emoticons and
 * font attributes are applied to later lines.
 */
import IRC.Channel;
import IRC.Event;
import IRC.IRCConnection;
import IRC.Mode;
import IRC.User;
import IRC.Util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class IRCWindow extends JPanel {
    /**
     * Values for type. Only CHANNEL windows lay out the nick list and topic label, and only they
     * send PART from remove.
     */
    public static final int USER = 1;
    public static final int STATUS = 2;
    public static final int CHANNEL = 0;

    /**
     * Underscores appended to a rejected nick on retry. One more is added for each nick-in-use
     * reply received while the connection has no nick yet.
     */
    private String nick_add_str = "";

    private String target;
    private int type;
    private IRCConnection connection;
    private JTextPane outfield;
    private JLabel topic;
    /**
     * Created for every window type, so it is never null. It is only added to the layout for
     * channels.
     */
    private Channel nicklist = new Channel("");
    private JButton btn_close;
    private JScrollPane pane;
    private JScrollBar bar;
    private DarkerIRC parent;
    private boolean use_emoticons = false;
    /**
     * Stays null until initColors reads it. addFontTags inserts it verbatim into every font tag.
     */
    private String channel_fontattributes = null;

	public void setParent(DarkerIRC parent) {
		this.parent = parent;
	}

    /**
     * Requires parent to be set and the constructor's components to exist. The topic label only
     * exists for channels, which is why the channel-only block guards it. The emoticon flag and
     * font attributes read at the end apply to every line added afterwards.
     */
    public void initColors() {
        outfield.setBackground(parent.getColor("channel.background"));
        pane.setBackground(parent.getColor("background"));
        pane.setForeground(parent.getColor("foreground"));
        if (type == IRCWindow.CHANNEL) {
            nicklist.setBackground(parent.getColor("nicklist.background"));
            nicklist.setForeground(parent.getColor("nicklist.text"));
            nicklist.setFont(parent.getFont("nicklist.font"));
            topic.setForeground(parent.getColor("topic.text"));
            topic.setBackground(parent.getColor("topic.background"));
            topic.setFont(parent.getFont("topic.font"));
	    setBackground(parent.getColor("topic.background"));
        }
        bar.setValue(bar.getMaximum());
        use_emoticons = parent.getBoolean("use-emoticons");
        channel_fontattributes = parent
                .getParameter("channel.fontattributes");
    }

    /**
     * One GridBagConstraints object is reused for every component. Each setConstraints call copies
     * the current values, so each branch must set every field it depends on before that call.
     */
    public IRCWindow(DarkerIRC parent, IRCConnection c, String target, int type) {
        this.parent = parent;
        connection = c;
        this.type = type;
        this.target = target;
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints cn = new GridBagConstraints();
        cn.fill = GridBagConstraints.BOTH;
        setLayout(gb);

        outfield = new JTextPane();
        outfield.setDoubleBuffered(true);
        outfield.setEditable(false);
		outfield.setContentType("text/html");
		// Passing the DarkerIRC parent where a JApplet is expected lets link clicks open through
		// the applet's context.
		outfield.addHyperlinkListener(new HyperActiveListener(parent));
        pane = new JScrollPane(outfield);
		pane.setAutoscrolls(true);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        bar = pane.getVerticalScrollBar();
        bar.setValue(bar.getMaximum());

        // Non-channel windows: the pane alone sits at cell 0,0 and takes all spare space.
        if (this.type != IRCWindow.CHANNEL) {
            cn.anchor = GridBagConstraints.CENTER;
            cn.gridx = 0;
            cn.gridy = 0;
            cn.weightx = 1;
            cn.weighty = 1;
            gb.setConstraints(pane, cn);
        } else {
            // Channel layout: topic at row 0, pane at row 1 column 0, nick list at row 1 column 1.
            // weightx is still 0 at this point, so the nick list gets no extra width, while
            // weighty 1 lets it stretch down.
            nicklist.setFont(parent.getFont("nicklist.font"));
            nicklist.setMultipleMode(false);
            nicklist.setName(target);
            nicklist.conn = connection;

            cn.anchor = GridBagConstraints.EAST;
            cn.gridx = 1;
            cn.gridy = 1;
            cn.weighty = 1;
            gb.setConstraints(nicklist, cn);
            add(nicklist);

            // Placeholder text shown until a TOPIC event replaces it.
            topic = new JLabel("(No Topic is Set)");
            cn.anchor = GridBagConstraints.NORTH;
            cn.gridx = 0;
            cn.gridy = 0;
            cn.weightx = 1;
            cn.weighty = 0;
            topic.setAlignmentX(0.5F);
            gb.setConstraints(topic, cn);
            add(topic);

            cn.fill = GridBagConstraints.BOTH;
            cn.anchor = GridBagConstraints.WEST;
            cn.gridx = 0;
            cn.gridy = 1;
            cn.weightx = 1.0;
            cn.weighty = 1.0;
            cn.ipady = 40; // make this text area be taller

            gb.setConstraints(pane, cn);
        }
        // The pane is added last in both layouts, after its constraints are set.
        add(pane);
    }

    public void setConnection(IRCConnection c) {
        connection = c;
    }

    public void nicklistActionPerformed(ActionEvent evt) {
    }

    /**
     * Null events are ignored. Each branch casts source, target and body to the shape that event
     * type carries. For JOIN, QUIT and PART, the body array holds user and host at 0 and 1, and
     * the reason at 2 for QUIT and PART. For KICK, KICKED and KILL, it holds the affected nick at
     * 0, then the source's user, host and reason.
     */
    public void processEvent(Event e) {
        if (e == null) {
            return;
        }

        if (e.type == Event.PRIVMSG) {
            appendSpeech(e.parseNick((String) e.source), (String) e.body);

        } else if (e.type == Event.JOIN) {
            String[] nh = (String[]) e.body;
            String n = (String) e.source;
            String msg = "*** Joins: " + n + " [" + nh[0] + "@" + nh[1]
                    + "] has joined " + e.target;
            add(msg, "join");
            // Our own join is not added to the list here; the NAMES event supplies
            // the members.
            if (!connection.getNick().equals(n)) {
                nicklist.addUser(User.create(n));
            }

        } else if (e.type == Event.INVITE) {
            addStatus(e.parseNick((String) e.source) + " invites you to join "
                    + e.body, "invite");

        } else if (e.type == Event.WALLOPS) {
            addStatus("Server Message from " + e.source + ": "
                    + e.body, "server");

        } else if (e.type == Event.QUIT) {
            String source = (String) e.source;
            String[] nh = (String[]) e.body;
            add("*** Quits: " + source + " [" + nh[0] + "@" + nh[1]
                    + "] has quit (" + nh[2] + ")", "quit");
            if (nicklist != null)
                nicklist.removeUser(User.create(source));

        } else if (e.type == Event.PART) {
            // Status windows produce no output for parts.
            if (type == IRCWindow.STATUS) {
                return;
            }
            String[] nh = (String[]) e.body;
            String source = (String) e.source;
            // The reason in parentheses appears only when nh[2] is non-null. Otherwise the line
            // ends in a bare trailing space.
            add("*** Parts: " + e.source + " [" + nh[0] + "@"
                    + nh[1] + "] has left " + e.target
                    + " "
                    + (nh[2] != null ? "(" + nh[2] + ")" : ""), "part");
            if (nicklist != null)
                nicklist.removeUser(User.create(source));

        } else if (e.type == Event.KICK || e.type == Event.KICKED) {
            String[] nh = (String[]) e.body;
            String n = nh[0];

            String source = (String) e.source;
            String chan = (String) e.target;

            // KICK removes the kicked nick from the list. KICKED means we were kicked and only
            // prints the line.
            if (e.type == Event.KICK) {
                add("*** " + n + " has been kicked from " + chan + " by "
                        + source + " [" + nh[1] + "@" + nh[2] + "] ("
                        + nh[3] + ")", "kick");
                if (nicklist != null)
                    nicklist.removeUser(User.create(nh[0]));
            } else {
                add("*** You have been kicked from " + chan + " by " + source
                        + " [" + nh[1] + "@" + nh[2] + "] (" + nh[3] + ")",
                        "kick");
            }
        } else if (e.type == Event.KILL) {
            String source = (String) e.source;
            String[] nh = (String[]) e.body;
            add("*** Killed: " + nh[0] + " has been killed by " + source
                    + "[" + nh[1] + "@" + nh[2] + "] for (" + nh[3] + ")",
                    "quit");
            if (nicklist != null)
                nicklist.removeUser(User.create(nh[0]));

        } else if (e.type == Event.WHOISINFO) {
            add("[" + e.source + "] " + e.body, "whois");

        } else if (e.type == Event.CMD_ERROR) {
            add("*** " + e.body + ": " + e.source, "error");

        } else if (e.type == Event.NOTICE) {
            String noticebody = (String) e.body;

            // CTCP replies arrive as notices wrapped in \001 bytes. For example, "\001VERSION foo
            // bar\001" gives reply "VERSION" and rest "foo bar". A body with no space uses the
            // whole body as reply, and rest stays empty.
            if (noticebody.startsWith("\001") // CTCP reply
                    && noticebody.endsWith("\001")) {

                String ctcpbody = noticebody.substring(1,
                        noticebody.length() - 1); // remove \001
                String reply = "UNKNOWN";
                String rest = "";
                int pos = ctcpbody.indexOf(' ');
                if (pos > -1) {
                    reply = ctcpbody.substring(0, pos);
                    rest = ctcpbody.substring(pos + 1);
                } else {
                    reply = ctcpbody;
                }

                // rest should be the time value echoed back by the pinged client, and the elapsed
                // value is the current Util.unixtime minus it. For example, 1000 echoed at 1003
                // reports 3 seconds. A non-numeric rest fails in parseLong and shows the malformed
                // warning.
                if (reply.equals("PING")) {
                    try {
                        long unixtime = Long.parseLong(rest);
                        long pongtime = Util.unixtime() - unixtime;
                        addStatus("PING reply from "
                                + e.parseNick((String) e.source) + ": "
                                + pongtime + " seconds", "ctcp");
                    } catch (Exception ex) {
                        addStatus("Malformed PING reply from "
                                + e.parseNick((String) e.source) + ": "
                                + rest, "warning");
                    }
                } else {
                    addStatus("CTCP " + reply + " REPLY from "
                            + e.parseNick((String) e.source) + ": " + rest,
                            "ctcp");
                }
            } else {
                addStatus("Notice from " + e.parseNick((String) e.source)
                        + ": " + e.body, "notice");
            }
        } else if (e.type == Event.CHANNELMODE) {
            String body = (String) e.body;
            add("*** Mode change on " + e.target + " by "
                    + e.source + ": " + body, "mode");

            // A mode body such as "+ov alice bob" splits into opstr "+ov" and args "alice bob" for
            // Util.modeParser. A body with no space, such as "+m", prints but changes no list
            // entry. Null Mode entries are skipped, and only o, h and v update the nick list.
            int pos = body.indexOf(' ');
            if (pos > -1) {
                String opstr = body.substring(0, pos);
                String args = body.substring(pos + 1);
                Mode[] modes = Util.modeParser(opstr, args);
                for (int i = 0; i < modes.length; i++) {
                    if (modes[i] == null) {
                        continue;
                    }
                    switch (modes[i].token) {
                    case 'o':
                        nicklist.setOps(modes[i].args, modes[i].add);
                        break;
                    case 'h':
                        nicklist.setHalfOps(modes[i].args, modes[i].add);
                        break;
                    case 'v':
                        nicklist.setVoice(modes[i].args, modes[i].add);
                        break;
                    default:
                    }
                }
            }

        } else if (e.type == Event.CTCP_ACTION) {
            add("* " + e.parseNick((String) e.source) + " "
                    + e.body, "action");

        } else if (e.type == Event.CTCP_VERSION) {
            addStatus("CTCP Version request from "
                    + e.parseNick((String) e.source), "ctcp");

        } else if (e.type == Event.CTCP_PING) {
            addStatus("CTCP Ping request from "
                    + e.parseNick((String) e.source) + ": "
                    + e.body, "ctcp");

        } else if (e.type == Event.CTCP_UNKNOWN) {
            add("*** Unknown CTCP from " + e.parseNick((String) e.source)
                    + ": " + e.body, "ctcp");
        } else if (e.type == Event.USER_MESSAGE) {
            // The typed text is sent to this window's target and then echoed locally under our own
            // nick. Null or empty text sends nothing.
            if (e.body != null) {
                String body = (String) e.body;
                if (body != null && !body.equals("")) {
                    connection.say(this.target, body);
                    appendSpeech(connection.getNick(), body);
                }
            }

        } else if (e.type == Event.USER_COMMAND) {
            String raw = "";
            String body = (String) e.body;
            // args[0] is the command word. The trailing space gives a null after the last word, so
            // an absent argument reads as null.
            String[] args = Util.split(body + " ", " ");
            String command = args[0];
            if (command != null) {
                // A non-null mapping from the parent replaces the whole command. It is written as
                // is, and none of the built-in handling below runs.
                String mapping = parent.mapCommand(this, body);
                if (mapping != null) { // the command maps to another command
                    connection.writeLine(mapping);
                    return;
                }
                try {
                    if (is(command, "part")) {
                        // With an argument, the typed line goes out unchanged. A bare part leaves
                        // this window's target.
                        if (args[1] != null)
                            connection.writeLine(body);
                        else
                            connection.writeLine("PART " + this.target);
                        return;
                    } else if (is(command, "t") || is(command, "topic")) {
                        // With two or more words after the command, they all form the new topic of
                        // this window's target. args[0] is blanked so the command word is left out
                        // of the join. With fewer words, args[1] is sent as the only parameter, so
                        // "topic #chan" asks for that channel's topic.
                        if (args[2] != null) {
                            args[0] = "";
                            connection.writeLine("topic " + this.target + " :"
                                    + Util.join(" ", args));
                        } else {
                            connection.writeLine("topic " + args[1]);
                        }
                        return;
                    } else if (is(command, "query") || is(command, "q")) {
                        String nick = args[1];
                        // In a user window the query starts whatever args[1] holds. Elsewhere it
                        // needs a non-empty nick.
                        if (type == USER) {
                            connection.startQuery(this, nick);
                        } else {
                            if (nick != null && !is(nick, "")) {
                                connection.startQuery(this, nick);
                            }
                        }
                    } else if (is(command, "me")) {
                        // Joining from index 1 drops the command word. The text is wrapped in \001
                        // bytes as a CTCP ACTION and is also echoed locally, because nothing here
                        // displays our own outgoing action otherwise.
                        String action = Util.join(1, " ", args);
                        raw = "PRIVMSG " + this.target + " :" + ((char) 1)
                                + "ACTION " + action + ((char) 1);
                        connection.writeLine(raw);
                        add("* " + connection.getNick() + " " + action,
                                "action");
                    } else if (is(command, "clear")) {
                        Document doc = outfield.getDocument();
                        // Clears every line shown in this window.
                        doc.remove(0, doc.getLength());
                    } else {
                        // ok, send it to the server...
                        if (body != null && !body.equals("")) {
                            // Unrecognised commands go to the server raw, but only while
                            // connected. Otherwise the user gets a hint in this window.
                            if (connection == null || !connection.isConnected())
                                addStatus(
                                        "You're not connected yet. Click 'connect' first.",
                                        "error");
                            else
                                connection.writeLine(body);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception from a branch, including document removal, is printed, and the
                    // command is dropped.
                    System.err.println("Oops: " + ex.toString());
                }
            }

        } else if (e.type == Event.NAMES) {
            // Nulls in the NAMES array are skipped. Each name is added through User.create.
            String[] nicks = (String[]) e.body;
            for (int i = 0; i < nicks.length; i++) {
                if (nicks[i] != null) {
                    nicklist.addUser(User.create(nicks[i]));
                }
            }

        } else if (e.type == Event.OTHERINFO) {
            addStatus((String) e.body, "default");
        } else if (e.type == Event.TOPIC) {
            String body = (String) e.body;
            String thischan = (String) e.target;

            // The topic is always printed. The label and a tooltip wrapped at width 40 are updated
            // only when the label exists, which is channel windows only.
            addStatus("Topic for " + thischan + " is: " + body, "topic");
            if (topic != null) {
                topic.setText(body);
                topic.setToolTipText(Util.wordWrap(body, 40));
            }
        } else if (e.type == Event.NICK) {
            String old_nick = e.parseNick((String) e.source);
            String body[] = (String[]) e.body;
            // The NICK body holds the new nick, account and host in that order. The old nick comes
            // from the source.
            String new_nick = body[0];
            String nick_account = body[1];
            String nick_host = body[2];
            add("*** " + old_nick + " [" + nick_account + "@" + nick_host
                    + "] is now known as " + new_nick, "nickchange");
            changeNick(old_nick, new_nick);

        } else if (e.type == Event.NICKINUSE) {
            // e.target holds the rejected nick. A retry is sent only while the connection reports
            // no nick. For example, "bob" in use with an empty suffix sends "nick bob_".
            String message = (String) e.target;
            addStatus("Nick '" + message + "' is in use.", "nickinuse");
            e.dump();
            if (connection.getNick() == null) {
                nick_add_str += "_";
                connection.writeLine("nick " + message + nick_add_str);
            }
        } else if (e.type == Event.NOSUCHTARGET) {
            addStatus(e.body + " " + e.source, "warning");

        } else if (e.type == Event.USER_QUERY || e.type == Event.STATUS) {
            // these events are not shown
        } else {
            // USER_QUERY and STATUS are dropped silently. Any other unhandled type is logged as a
            // warning.
            addStatus("Unknown Event (type=" + e.type + "): body=" + e.body,
                  "warning");
            e.dump();
        }
    }

    public void addStatus(String msg, String css_class) {
        // The "-:- " prefix marks status lines. The class name, like add's, is used only to look
        // up a color in addFontTags.
        append("-:- " + msg, css_class, true);
    }

    public void add(String data, String css_class) {
        append(data, css_class, true);
    }

    private void insertHTML(JTextPane editor, String html, int location) {
        // insertHTML is given the FONT tag as the insert tag, with pop and push depth 0. A
        // location of -1 means the current end of the document. A failed insert is printed, and
        // that line is lost.
        HTMLEditorKit kit = (HTMLEditorKit) editor.getEditorKit();
        HTMLDocument doc = (HTMLDocument) editor.getDocument();
        if (location == -1) {
            location = doc.getLength();
        }
        try {
            kit.insertHTML(doc, location, html, 0, 0, HTML.Tag.FONT);
        } catch (Exception ex) {
            System.err.println("Error while inserting HTML: "
                    + ex.toString());
        }
    }

    public void appendSpeech(String nick, String line) {
        // Assembles "<nick> text" from four separately colored parts. The braces are HTML entities
        // so they display as angle brackets instead of parsing as tags. A null class is passed so
        // append does not wrap the whole line a second time.
        String s = addFontTags("&lt;", "message.braces");
        s += addFontTags(nick, "message.nickname");
        s += addFontTags("&gt;", "message.braces");
        s += " " + addFontTags(line, "message.text");
        append(s, null, true);
    }

    private String addFontTags(String body, String cls) {
        // The color comes from the parent parameter "event.<cls>.color", falling back to
        // "event.default.color". For example, class "join" reads "event.join.color". The body is
        // HTML-filtered before mIRC attributes are filtered. Emoticons are substituted in the
        // finished tag string, not the raw text.
        String color = parent.getParameter("event." + cls
                + ".color");
        if (color == null)
            color = parent
                    .getParameter("event.default.color");

        String b = "<font " + channel_fontattributes + " color='"
                + color + "'>"
                + Util.filterMircAttributes(Util.filterHTML(body)) + "</font>";
	if(use_emoticons){
		b = parent.replaceEmoticons(b);
		parent.debug("Replacing emoticons.");
	}
        return b;
    }

    public void append(String data, String css_class, boolean do_filtering) {
        // A non-null class wraps data in font tags. Each line then gets a <BR>, and the caret
        // moves to the end so the pane follows the newest line.
        if (css_class != null) {
            data = addFontTags(data, css_class);
        }
        insertHTML(outfield, data + "<BR>", -1);
        outfield.getText();
        outfield.setCaretPosition(outfield.getDocument().getLength());
    }

    public boolean isTarget(Object source) {
        // Matching is case-insensitive, so "#Chat" matches "#chat". A non-String source throws
        // ClassCastException.
        if (source != null && target != null) {
            if (((String) source).equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(String nick) {
        if (nicklist == null)
            return false;
        // Membership is decided by whether the nick list finds a User created from the nick.
        return (nicklist.getUser(User.create(nick)) != null);
    }

    public void changeNick(String old_nick, String new_nick) {
        nicklist.changeName(old_nick, new_nick);
    }

    public void remove(String reason) {
        // Only channel windows send PART, with the given reason or the default text. Other window
        // types send nothing.
        if (reason == null) {
            reason = "No Windows for this channel.";
        }
        if (this.type == IRCWindow.CHANNEL) {
            connection.writeLine("PART " + target + " :" + reason);
        }
    }

    public String getTitle() {
        return this.target;
    }

    public int getType() {
        return this.type;
    }

    public String toString() {
        return target;
    }

    /**
     * Null-safe, case-insensitive equality. A null first argument is always false.
     */
    private boolean is(String a, String b) {
        if (a == null || !a.equalsIgnoreCase(b)) {
            return false;
        }
        return true;
    }

}
