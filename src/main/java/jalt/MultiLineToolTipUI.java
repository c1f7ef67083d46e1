package jalt;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

// A tooltip look that shows each line of the tip text on a line of its own.
public class MultiLineToolTipUI extends BasicToolTipUI {

    private static MultiLineToolTipUI sharedInstance = new MultiLineToolTipUI();

    /**
     * Makes this the look of every tooltip. The class object goes in too, so Swing need not load
     * it by name from the applet's class loader.
     */
    public static void initialize() {
        String name = MultiLineToolTipUI.class.getName();
        UIManager.put("ToolTipUI", name);
        UIManager.put(name, MultiLineToolTipUI.class);
    }

    public static ComponentUI createUI(JComponent c) {
        return sharedInstance;
    }

    public void paint(Graphics g, JComponent c) {
        FontMetrics metrics = c.getFontMetrics(c.getFont());
        Insets insets = c.getInsets();
        g.setColor(c.getForeground());
        String[] lines = lines(c);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], insets.left + 3,
                    insets.top + metrics.getAscent() + i * metrics.getHeight());
        }
    }

    public Dimension getPreferredSize(JComponent c) {
        FontMetrics metrics = c.getFontMetrics(c.getFont());
        Insets insets = c.getInsets();
        String[] lines = lines(c);
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, metrics.stringWidth(lines[i]));
        }
        return new Dimension(insets.left + insets.right + width + 6,
                insets.top + insets.bottom + lines.length * metrics.getHeight());
    }

    private static String[] lines(JComponent c) {
        String text = ((JToolTip) c).getTipText();
        return PlafMacros.breakupLines(text == null ? "" : text);
    }
}
