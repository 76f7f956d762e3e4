/*
 * Refers to one rectangle of a shared image. getFrame steps right by one frame width, and drawing
 * or cutting out an image uses only that rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A frame of an image; a strip is an icon whose frames lie side by side. */
public class Icon
{
	private final Image image;
	private final int x, y;
	public final int frameWidth, frameHeight;

	public Icon(Image image, int x, int y, int width, int height)
	{
		this.image = image;
		this.x = x;
		this.y = y;
		frameWidth = width;
		frameHeight = height;
	}

	/**
	 * The art is not part of the program, so a strip is made in code: 12x12 frames, each a
	 * square of its own colour.
	 */
	public static Icon strip(int frames, int seed)
	{
		Image img = Image.createImage(12 * frames, 12);
		Graphics g = img.getGraphics();
		for (int i = 0; i < frames; i++)
		{
			// Example: seed 1 gives frame 0 the colour 0x03F1F7; each later frame adds 0x2B4F31,
			// masked to 24 bits.
			g.setColor((seed * 0x3F1F7 + i * 0x2B4F31) & 0xFFFFFF);
			// An 8x8 square inset 2 pixels inside each 12x12 cell.
			g.fillRect(12 * i + 2, 2, 8, 8);
		}
		return new Icon(img, 0, 0, 12, 12);
	}

	public Icon getFrame(int i)
	{
		// Example: frame 2 of a strip at x 0 starts at x 24.
		return new Icon(image, x + i * frameWidth, y, frameWidth, frameHeight);
	}

	/** The frame as an image of its own, for lists. */
	public Image getImage()
	{
		// Makes a new image on every call.
		return Image.createImage(image, x, y, frameWidth, frameHeight, Sprite.TRANS_NONE);
	}

	public void drawTarget(Graphics g, int left, int top)
	{
		g.drawRegion(image, x, y, frameWidth, frameHeight, Sprite.TRANS_NONE, left, top,
			Graphics.TOP | Graphics.LEFT);
	}
}
