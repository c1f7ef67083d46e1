/*
 * Image icon that records where it was last painted. Its mouse callbacks are all empty. location()
 * returns the last x and y, or null before the first paint.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.ImageIcon;

class MyIcon extends ImageIcon implements MouseListener {
    private boolean listenerAdded = false;

    private int[] location;

    public MyIcon( URL in ) {
	super( in );
    }

    public void mousePressed( MouseEvent event ) {
    }

    public void mouseReleased( MouseEvent event ) {
    }

    public void mouseClicked( MouseEvent event ) {
    }

    public void mouseEntered( MouseEvent event ) {
    }

    public void mouseExited( MouseEvent event ) {
    }

    public void paintIcon( Component c, Graphics g, int x, int y ) {
	super.paintIcon( c, g, x, y );
	location = new int[] { x, y };
	// Registers itself once, on the first component that paints it, so repeated paints add no
	// further listeners.
	if ( !listenerAdded ) {
	    c.addMouseListener( this );
	    listenerAdded = true;
	}
    }

    public int[] location() {
	return location;
    }
}
