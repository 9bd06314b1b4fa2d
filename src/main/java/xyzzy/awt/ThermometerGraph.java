/*
 * Draws a vertical thermometer on an AWT canvas: a tube ending in a filled bulb, a numbered scale
 * to its right, and a fill level for the current value. findMetrics computes the layout lazily
 * during paint and caches it in the protected fields, and reset marks it stale whenever size, font
 * or range changes. paint recomputes and draws everything, while setValue redraws only the fill
 * using the last computed layout.
 */
package xyzzy.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.Serializable;

public class ThermometerGraph
    extends Canvas
    implements Serializable
{
    protected void initialize() {
        addComponentListener(new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {
		    reset();
		}});
    }

    // attributes
    protected Color filledColor = Color.red;
    public void setFilledColor(Color newColor) {
        filledColor = newColor;
        repaint();
    }
    public Color getFilledColor() {
        return filledColor;
    }

    protected Color hollowColor = Color.white;
    public void setHollowColor(Color newColor) {
        hollowColor = newColor;
        repaint();
    }
    public Color getHollowColor() {
        return hollowColor;
    }

    protected double value = 0.0;
    public void setValue(double value) {
        this.value = value;
        // Draws the fill at once instead of scheduling a repaint; getGraphics returns null before
        // the canvas is displayable, and then only the field changes until the next paint shows
        // it.
        Graphics g = getGraphics();
        if (g != null) {
            drawValue(g);
            g.dispose();
        }
    }
    public double getValue() {
        return value;
    }

    protected double maximum = 100.0;
    public void setMaximum(double maximum) {
        this.maximum = maximum;
        // Keeps the range non-empty: setting maximum 10 while minimum is 12 moves minimum to 9.5.
        if (minimum >= maximum) {
            minimum = maximum - 0.5;
        }
        reset();
    }
    public double getMaximum() {
        return maximum;
    }

    protected double minimum = 0.0;
    public void setMinimum(double minimum) {
        this.minimum = minimum;
        if (maximum <= minimum) {
            maximum = minimum + 0.5;
        }
        reset();
    }
    public double getMinimum() {
        return minimum;
    }

    protected boolean forcedToShowLabels = true;
    public void setForcedToShowLabels(boolean f) {
	forcedToShowLabels = f;
    }
    public boolean isForcedToShowLabels() {
	return forcedToShowLabels;
    }

    // override behavior
    public void setForeground(Color c) {
        super.setForeground(c);
        repaint();
    }
    public void setBackground(Color c) {
        super.setBackground(c);
        repaint();
    }
    public void setFont(Font f) {
        super.setFont(f);
        reset();
    }

    // size
    public final static int MIN_WIDTH = 61;
    public final static int MIN_HEIGHT = 81;
    protected static Dimension ensureMinimum(Dimension size) {
	if (size.width < MIN_WIDTH) size.width = MIN_WIDTH;
	if (size.height < MIN_HEIGHT) size.height = MIN_HEIGHT;
	return size;
    }
    public Dimension getMinimumSize() {
	return new Dimension(MIN_WIDTH, MIN_HEIGHT);
    }
    public Dimension getPreferredSize() {
        return ensureMinimum(super.getPreferredSize());
    }

    // metrics stuff.
    protected volatile boolean metricsChanged = true;
    protected void reset() {
        metricsChanged = true;
        repaint();
    }

    protected int barL;
    protected int barR;
    protected int barT;
    protected int barB;

    protected int potX;
    protected int potY;
    protected int potR;
    
    /**
     * Scale layout: pixel rows of the lowest and highest tick, pixels between ticks, and the
     * values valB and valT that the tube bottom and top stand for.
     */
    protected int minPos;
    protected int maxPos;
    protected int incPos;
    protected int minLab;
    protected int maxLab;
    protected int incLab;
    protected int extLab;
    protected double valB;
    protected double valT;

    /**
     * Label texts and the left padding that right-aligns each; both arrays are reallocated only
     * when the label count changes.
     */
    protected String [] labList = {};
    protected int [] offList;
    
    // find every positions according to the size of graph and fonts.
    protected void findMetrics(Graphics g) {
        if (! metricsChanged) {
            return;
        }
        metricsChanged = false;
        
        FontMetrics metrics = g.getFontMetrics(getFont());
        
        Dimension size = ensureMinimum(getSize());
        int width = size.width;
        int height = size.height;
        
        // determine the radius of the bulb
        int radius = width / 3;
        if (radius > height / 8) {
            radius = height / 8;
        }
        
        int asc = metrics.getAscent() + 1;
        int barWidth = radius;
        
        if ((barWidth & 1) == 0) --barWidth;
        if (barWidth < 3) barWidth = 3;
        
        barL = (width - barWidth) / 2;
        barR = barL + barWidth - 1;
        barT = asc;
        barB = height - asc - 2 * radius;
        
        potX = barL + barWidth / 2;
        potY = barB + radius;
        potR = radius;
        
        // determine the length of labels (numbers).
        int hei = metrics.getHeight();
        
        // At most one label per text line, clamped to 1..20; the range divided by this gives a
        // rough value step.
        int nLabels = (barB - barT + 1) / hei;
        if (nLabels < 1) nLabels = 1;
        if (nLabels > 20) nLabels = 20;
        double mag = (maximum - minimum) / nLabels;
        int scale = 0;
        double xscale = 1.0;
        // Normalizes the step into (1, 10] while xscale tracks the power of ten, then rounds it up
        // to 2, 5 or 10: range 0..40 with 10 labels gives mag 4, order 5, ext 5, and a step of 0.3
        // gives ext 0.5.
        while (mag > 10.0) {
            mag /= 10.0;
            ++scale;
            xscale *= 10.0;
        }
        while (mag <= 1.0) {
            mag *= 10.0;
            --scale;
            xscale *= 10.0;
        }
        int order = (mag <= 2.0) ? 2 : (mag <= 5.0) ? 5 : 10;
        double ext = (scale >= 0) ? order * xscale : order / xscale;
        if (scale >= 0) {
            // valB is the minimum rounded down to a multiple of ext, so minimum 7 with ext 5
            // starts the scale at 5.
            valB = Math.floor(minimum / xscale / order) * order * xscale;
        } else {
            valB = Math.floor(minimum * xscale / order) * order / xscale;
        }
	// Ticks needed to reach the maximum and the whole pixels per tick spread over the tube: 40
	// over ext 5 needs 8, and a 160-pixel tube gives (160 + 7) / 8 = 20, for a scale height of
	// 160.
	int required_n =
	    (int)Math.ceil((maximum - valB) / ext);
        incPos = (barB - barT + required_n - 1) / required_n;
        int ncap = (int)Math.ceil((maximum - valB) / ext * incPos);
        // Rounding the spacing up can push the top tick above barT; then the spacing shrinks by
        // one pixel, throwing when it is already 1, or the tube top rises to make room.
        if (barB - ncap < barT)
	{
	    /* We may have to choose either:
	     *  - allocating the upper space, as many as possible
	     *  - decreasing the labels
	     */
	    if (isForcedToShowLabels() || (barB - ncap <= 0))
	    {
		/* decrease the interval to make labels in the visible range */
		if (incPos <= 1)
		    throw new RuntimeException("Oops");
		--incPos;
	    }
	    else
	    {
		/* allocate the space, as many as possible */
		barT = barB - ncap;
	    }
	}
        minPos = barB;
        // maxPos is the highest whole tick at or below barT and valT the value of the tube top;
        // 160 pixels at 20 per tick give barB - 160, value 40 and 9 labels.
        maxPos = barB - (barB - barT) / incPos * incPos;
        valT = ((double) (barB - barT) / incPos) * ext + valB;
        
        int nList = (minPos - maxPos) / incPos + 1;
        if (labList.length != nList) {
            labList = new String[nList];
            offList = new int [nList];
        }
        int xe = 0;
        for (int i = 0; i < labList.length; i++) {
            labList[i] = String.valueOf(valB + i * ext);
            offList[i] = metrics.stringWidth(labList[i]);
            if (offList[i] > xe) xe = offList[i];
        }
        // Widths become padding from the widest label so all labels line up on the right.
        for (int i = 0; i < offList.length; i++) {
            offList[i] = xe - offList[i];
        }
    }
    
    protected void drawValue(Graphics g) {
        int y;
        // Clamps to the scale and maps linearly: value 20 on 0..40 over 160 pixels gives y = barB
        // - 80.
        if (value <= valB) {
            y = barB;
        } else if (value >= valT) {
            y = barT;
        } else {
            y = barB -
        (int) ((value - valB) / (valT - valB) * (barB - barT));
        }
        g.setPaintMode();
        g.setColor(getHollowColor());
        // Clears the tube above the level, then fills from the level down to the bulb centre, so
        // an older higher level is erased.
        g.fillRect(barL + 1, barT, barR - barL - 1, y - barT);
        g.setColor(getFilledColor());
        g.fillRect(barL + 1, y, barR - barL - 1, potY - y + 1);
    }
    
    protected void drawBar(Graphics g) {
        g.setPaintMode();
        g.setColor(getForeground());
        g.drawLine(barL, barT, barL, potY);
        g.drawLine(barR, barT, barR, potY);
        g.setColor(getFilledColor());
        g.fillOval(potX - potR, potY - potR, potR * 2 + 1, potR * 2 + 1);
        g.setColor(getForeground());
        g.drawOval(potX - potR, potY - potR, potR * 2, potR * 2);
        int y = minPos;
        for (int i = 0; i < labList.length; i++) {
            g.drawLine(barR + 1, y, barR + 10, y);
            g.drawString(labList[i], barR + 10 + offList[i], y);
            y -= incPos;
        }
    }
    
    public void paint(Graphics g) {
        super.paint(g);
        
        findMetrics(g);
        drawBar(g);
        drawValue(g);
    }

    // constructor
    public ThermometerGraph() {
        super();
	initialize();
    }
}
