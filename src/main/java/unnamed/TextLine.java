/*
 * Lays out and paints one row of runs in a single colour; the row's height is its tallest run.
 * Each run must go through addRun before getWidth or draw, because text widths are measured only
 * there.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** One row of a TextLayout: runs drawn left to right in one colour. */
public final class TextLine
{
	final Vector runs = new Vector();
	public int color;
	public char terminator;
	public int height;

	public void addRun(TextRun run, Font[] fonts)
	{
		// An icon run takes its frame height and keeps whatever width it already has; only text
		// runs are measured, in the font their face indexes.
		int h = run.icon != null ? run.icon.frameHeight : fonts[run.face].getHeight();
		if (run.icon == null) run.width = fonts[run.face].stringWidth(run.text);
		height = Math.max(height, h);
		runs.addElement(run);
	}

	public int getWidth()
	{
		int w = 0;
		for (int i = 0; i < runs.size(); i++)
		{
			w += ((TextRun) runs.elementAt(i)).width;
		}
		return w;
	}

	public void draw(Font[] fonts, int x, int y, Graphics g)
	{
		g.setColor(color);
		for (int i = 0; i < runs.size(); i++)
		{
			TextRun r = (TextRun) runs.elementAt(i);
			if (r.icon != null)
			{
				r.icon.drawTarget(g, x, y);
			}
			else
			{
				g.setFont(fonts[r.face]);
				g.drawString(r.text, x, y, Graphics.TOP | Graphics.LEFT);
			}
			// Each run starts where the previous run's stored width ends.
			x += r.width;
		}
	}
}
