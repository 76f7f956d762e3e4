/*
 * One piece of a line: text with its font index, or an icon drawn in its place.
 */
package unnamed;

/** A piece of text in one face, or a smiley's icon standing for its text. */
public final class TextRun
{
	public String text;
	public int width;
	public byte face;
	public Icon icon;

	public TextRun(String text, byte style, byte face)
	{
		this.text = text;
		this.face = face;
	}
}
