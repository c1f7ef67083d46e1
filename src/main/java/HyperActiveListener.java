/*
 * Handles link events from an HTML text pane and acts only on activation. Frame-targeted links are
 * passed to the pane's HTMLDocument so it can handle the frame change itself. Every other link
 * opens in a new browser window through the applet's context.
 */
import javax.swing.JApplet;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class HyperActiveListener implements HyperlinkListener {
	JApplet parent;

	public HyperActiveListener(JApplet p) {
		parent = p;
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			JTextPane pane = (JTextPane) e.getSource();
			if (e instanceof HTMLFrameHyperlinkEvent) {
				HTMLFrameHyperlinkEvent ev = (HTMLFrameHyperlinkEvent) e;
				HTMLDocument doc = (HTMLDocument) pane.getDocument();
				doc.processHTMLFrameHyperlinkEvent(ev);
			} else {
				// Any failure to open the link, including an unavailable applet context, is
				// printed and then ignored.
				try {
					parent.getAppletContext().showDocument(e.getURL(),
							"_blank");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
