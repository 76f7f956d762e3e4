package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
* <p>Used to wrap text into rows of the fixed width, keeping track
* of spacing/wordwraps and output sizes. Generally filled with styled text
* by calling {@link #append} and rendered by {@link #drawLines}.</p>
*
* @see #append(Font[],String,byte,byte,int)
* @see #drawLines(Font[],Graphics,int,int,int,int,int)
*/
public final class TextLayout {
    /** list of lines in provided width. */
    public Vector lines;

    /** width of output canvas. */
    public int lineWidth;

    /**
    * Initializes this layout with empty text rows.
    */
    public TextLayout() {
        // Holds only TextLine elements, because getLine casts every element to TextLine.
        lines = new Vector();
    }

    /**
    * Returns text line at specific position.
    *
    * @param n index of line to retrieve.
    * @return text line at specific index.
    */
    public final TextLine getLine(int n) {
        return (TextLine) lines.elementAt(n);
    }

    /**
    * Appends a text string of specific font and sets terminator for line.
    *
    * @param text source text to append.
    * @param style target font style index.
    * @param face target font face index.
    * @param color colour of the line.
    * @param endLine flag to end the line after this text.
    * @param brk terminator to put on broken line.
    */
    private void addSegment(Font[] fonts, String text, byte style, byte face,
    int color, boolean endLine, char brk) {
        TextRun run = new TextRun(text, style, face);
        TextLine line;

        // add an empty line in case of none
        if (lines.isEmpty()) {
            lines.addElement(new TextLine());
        }

        // fill out present line with the run
        line = (TextLine) lines.lastElement();
        line.addRun(run, fonts);
        // A line's colour is overwritten on every append, so a row made of several runs takes the
        // colour of the last one.
        line.color = color;

        // Closes the row with brk and opens an empty row in the same colour, so the last line
        // stays open for the next text.
        if (endLine) {
            line.terminator = brk;
            line = new TextLine();
            line.color = color;
            lines.addElement(line);
        }
    }

    /**
    * Force line,  separated and ended by a linefeed symbol.
    *
    * @param color baseline glyph color of new line.
    */
    public final void newLine(int color) {
        TextLine line;
        // On an empty layout no line receives the '\n' terminator, but a new line is still added.
        if (lines.size() != 0) {
            line = (TextLine) lines.lastElement();
            line.terminator = '\n';
        }
        line = new TextLine();
        line.color = color;
        lines.addElement(line);
    }

    /**
    * Appends source text breaking it into rows of the maximum width.
    *
    * @param str text to append.
    * @param style target font style.
    * @param face target font face.
    * @param color base color to add.
    * @param smileys flag specifying if smileys are recognized in the text.
    */
    private void wrapText(Font[] fonts, String str,
    byte style, byte face, int color, boolean smileys) {
        String source = TextUtil.prepare(str);
        Font current = fonts[face];

        // curline is the pixel budget left on the current row. It starts from what the last
        // existing line leaves, so appended text continues that row.
        int curline = this.lineWidth;
        int i, j, limit, token, word = 0, space = 0, length;
        char character;

        if (!lines.isEmpty()) {
            curline -= ((TextLine) lines.lastElement()).getWidth();
        }

        // at most this many smileys are recognized
        int smileysLeft = 100;
        // j is the start of text not yet flushed, space is the index just after the last space
        // (the preferred break point), and word is the pixel width since that space.
        for (i = 0, j = 0, length = source.length(); i < length; i++) {
            character = source.charAt(i);

            // The '\n' itself is not stored. An empty pending segment still closes the row.
            if ('\n' == character) {
                addSegment(fonts, source.substring(j, i), style, face, color,
                    true, '\n');

                j = i + 1;
                curline = this.lineWidth;
                space = j;
                word = 0;
                continue;
            }

            token = (smileys)? Smileys.findAt(source, i): -1;

            if (-1 != token) {
                limit = i;
                // Text before the smiley is flushed first. If the budget is already spent, that
                // flush also closes the row.
                if (j < limit) {
                    addSegment(fonts, source.substring(j, limit), style, face,
                        color, curline  <= 0, '\0');

                    if (curline <= 0) {
                        curline = this.lineWidth;
                    }
                }

                TextRun smiley = Smileys.get(token);
                // A smiley that does not fit starts a new row.
                if ((curline -= smiley.width) <= 0) {
                    this.lines.addElement(new TextLine());
                }

                // Covers a smiley at the very start of an empty layout with no pending text.
                if (this.lines.isEmpty()) {
                    this.lines.addElement(new TextLine());
                }
                TextLine last = (TextLine) this.lines.lastElement();
                last.color = color;
                last.addRun(smiley, fonts);

                if (curline <= 0) {
                    // The fresh row already holds the smiley, e.g. width 100 and smiley width 16
                    // leaves 84.
                    curline = this.lineWidth - smiley.width;
                }

                // The loop's i++ then steps past the smiley text, e.g. ":-)" found at i=5 gives
                // i=7, and j=space=8.
                i += smiley.text.length() - 1;
                j = space = i + 1;
                word = 0;

                // After 100 smileys the rest of the text is measured as plain characters.
                if (--smileysLeft == 0) {
                    smileys = false;
                }
                continue;
            }

            token = current.charWidth(character);
            word += token;
            curline -= token;

            // A space is charged to the row but never breaks it. Any overflow is handled at the
            // next non-space character.
            if (' ' == character) {
                space = i + 1;
                word = 0;
                continue;
            }
            if (curline < 0) {
                limit = i;

                // Breaks after the last space. The partial word moves to the new row and keeps its
                // width, e.g. width 100 with 30 px of word leaves 70.
                if (space > j) {
                    addSegment(fonts, source.substring(j, space),
                        style, face, color, true, '\0');

                    curline = this.lineWidth - word;
                    j = limit = space;
                    word = 0;
                } else {
                    // No space since the row start, so the word is cut before the current
                    // character, which alone is charged to the new row.
                    addSegment(fonts, source.substring(j, limit),
                        style, face, color, true, '\0');

                    curline = this.lineWidth - token;
                    j = limit;
                    word = 0;
                }
                // Later breaks can never reach back before the new row's start.
                space = limit;
            }
        }
        source = source.substring(j);
        if (0 < source.length()) {
            // The tail is added without closing the row, so brk is unused and the next append
            // continues on this line.
            addSegment(fonts, source, style, face, color, false, ' ');
        }
    }

    /**
    * Returns overall height of this text layout.
    *
    * @return total height of this text layout.
    */
    public final int getHeight() {
        int length = this.lines.size();
        int height = 0;

        // An empty layout has height 0.
        for (int i = 0; i < length; i++) {
            height += this.getLine(i).height;
        }

        return height;
    }

    /**
    * Appends source text breaking it into rows of the maximum width.
    * Does no smileys share.
    *
    * @param str text to append.
    * @param style font style of desired font.
    * @param face font face of desired font.
    * @param color glyph colour.
    */
    public final void append(Font[] fonts, String str,
    byte style, byte face, int color) {
        wrapText(fonts, str, style, face, color, false);
    }

    /**
    * Appends styled text string and shares smileys if enabled.
    *
    * @param str text to append.
    * @param style font style of desired font.
    * @param color glyph colour.
    */
    public final void appendText(Font[] fonts, String str,
    byte style, int color) {
        // Smileys are recognised only when both setting 141 and Smileys.isEnabled() are on. The
        // face is always 0.
        if (Settings.getFlag(141) &&
            Smileys.isEnabled()) {
            wrapText(fonts, str, style, (byte) 0, color, true);
        } else {
            wrapText(fonts, str, style, (byte) 0, color, false);
        }
    }

    /**
    * Draws rows hit by specified area to screen.
    *
    * @param clip clipping-capable graphics object to draw on.
    * @param left horisontal coord of output area.
    * @param top vertical coord of output area.
    * @param width of an output text area.
    * @param height of an output text area.
    * @param skipping skipped (hidden due to scrolling) space.
    */
    public final void drawLines(Font[] fonts, Graphics clip,
    int left, int top, int width, int height, int skipping) {
        // Saves the caller's clip so it can be restored after drawing.
        int x = clip.getClipX(), y = clip.getClipY();
        int cy = clip.getClipHeight(), cx = clip.getClipWidth();

        // restrict drawing to the text area
        clip.clipRect(left, top, width, height);

        int lines_length = this.lines.size();
        int pixels = top, k = 0, h;
        TextLine line;

        // find the line to start from
        while (0 < skipping && k < lines_length) {
            line = this.getLine(k);
            skipping -= line.height;
            ++k;
        }

        // skip remaining height of line if scrolled in the middle
        if (0 != skipping) {
            --k;
            line = this.getLine(k);
            // Starts the partly scrolled line above top, e.g. line height 20 with 5 px skipped
            // gives skipping -15 and pixels = top - 5.
            pixels -= skipping + line.height;
        }

        // The last drawn line may extend below the area and is cut by the clip.
        for (; height > 0 && k < lines_length; ++k) {
            line = this.getLine(k);

            // draw the line stripe
            h = line.height;
            line.draw(fonts, left, pixels, clip);

            height -= h;
            pixels += h;
        }
        clip.setClip(x, y, cx, cy);
    }
}
