/*
 * Scrollable text screen. Callers build a TextLayout through clearContent, addRow and addText,
 * then call layout to clamp the scroll and repaint, and paint draws the layout at the current
 * scroll offset. Content edits and paint are synchronized on the view, so a repaint waits for an
 * edit in progress. setMenu swaps the soft keys for a menu's commands, and commandAction maps a
 * pressed command back to the menu by its position in commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text screen drawn with TextLayout: rows under section titles, and a menu's commands as its
 * soft keys (Back until a menu is set).
 */
public final class PopupView extends Canvas implements CommandListener
{
	private static final Font[] fonts =
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	private final Command back = new Command(Texts.get("r"), Command.BACK, 1);
	/**
	 * Kept in the same order as the menu's commandIds, so commandAction can look up an id by
	 * index.
	 */
	final Vector commands = new Vector();
	private Menu menu;
	TextLayout text;
	private String shownSection;
	private int suspended, scroll;
	public String section;

	public PopupView(String title)
	{
		setTitle(title);
		clearContent();
		addCommand(back);
		setCommandListener(this);
	}

	public synchronized void clearContent()
	{
		text = new TextLayout();
		// Leaves a 2 px margin on each side, matching paint, which draws at x 2 with width minus
		// 4.
		text.lineWidth = getWidth() - 4;
		// Forgetting the shown section makes the next addRow print its title again.
		shownSection = null;
		scroll = 0;
	}

	/** A row: section title when the section changed, label, icon and value. */
	public synchronized void addRow(String label, Icon icon, String value)
	{
		// The title is written once for a run of rows that share a section. removeItems keeps
		// shownSection, so a title that was already shown is not repeated after it.
		if (section != null && !section.equals(shownSection))
		{
			shownSection = section;
			text.append(fonts, Texts.get(section), (byte) 1, (byte) 1, 0x000080);
			text.newLine(0);
		}
		if (label != null) text.append(fonts, Texts.get(label) + ": ", (byte) 1, (byte) 1, 0);
		if (icon != null)
		{
			TextRun r = new TextRun("", (byte) 0, (byte) 0);
			r.icon = icon;
			r.width = icon.frameWidth;
			// The icon run goes onto the last line, so at least one line must exist.
			if (text.lines.isEmpty()) text.newLine(0);
			text.getLine(text.lines.size() - 1).addRun(r, fonts);
		}
		if (value != null) text.appendText(fonts, value, (byte) 0, 0);
		text.newLine(0);
	}

	public synchronized void addText(String value, byte style, int color, int x)
	{
		text.appendText(fonts, value, style, color);
		text.newLine(color);
	}

	/** Drops the rows. */
	public synchronized void removeItems()
	{
		text.lines.removeAllElements();
	}

	/**
	 * The menu's commands replace the soft keys; rightId is the Back key. The keys change on the
	 * display's thread, which reads them while it shows the view.
	 */
	public synchronized void setMenu(Menu m, int rightId, int leftId)
	{
		// Back is removed along with the old commands and is not added again, so afterwards only
		// the menu's commands remain.
		final Vector old = new Vector();
		old.addElement(back);
		for (int i = 0; i < commands.size(); i++)
		{
			old.addElement(commands.elementAt(i));
		}
		commands.removeAllElements();
		menu = m;
		final Vector added = new Vector();
		for (int i = 0; i < m.commandIds.size(); i++)
		{
			int id = ((Integer) m.commandIds.elementAt(i)).intValue();
			Command c = new Command((String) m.commandLabels.elementAt(i),
				id == rightId ? Command.BACK : id == leftId ? Command.SCREEN : Command.ITEM, i + 1);
			commands.addElement(c);
			added.addElement(c);
		}
		Screens.getInstance().display.callSerially(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < old.size(); i++)
				{
					removeCommand((Command) old.elementAt(i));
				}
				for (int i = 0; i < added.size(); i++)
				{
					addCommand((Command) added.elementAt(i));
				}
			}
		});
	}

	public void setSoftMenu(Menu m, int rightId)
	{
		setMenu(m, rightId, -1);
	}

	public void layout()
	{
		// Clamps scroll to 0..(text height − view height). With 300 px of text in a 200 px view it
		// stays within 0..100, and text shorter than the view gives 0.
		scroll = Math.max(0, Math.min(scroll, text.getHeight() - getHeight()));
		refresh();
	}

	public void show()
	{
		Screens.getInstance().show(this);
	}

	public int suspendRepaint()
	{
		// Returns the count before this call, which must be passed back to resumeRepaint. With
		// nesting, the two suspends return 0 then 1; resume(1) still blocks repaints and resume(0)
		// repaints.
		return suspended++;
	}

	public void resumeRepaint(int mark)
	{
		suspended = mark;
		refresh();
	}

	public void refresh()
	{
		if (suspended == 0) repaint();
	}

	protected synchronized void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		text.drawLines(fonts, g, 2, 0, getWidth() - 4, getHeight(), scroll);
	}

	protected void keyPressed(int key)
	{
		int a = getGameAction(key);
		// UP and DOWN move by one plain-font line. Other keys leave scroll unchanged but still go
		// through layout.
		scroll += a == UP ? -fonts[0].getHeight() : a == DOWN ? fonts[0].getHeight() : 0;
		layout();
	}

	protected void showNotify()
	{
		visibility(true);
	}

	protected void hideNotify()
	{
		visibility(false);
	}

	private void visibility(boolean shown)
	{
		Socket c = Channel.getContact();
		// Only the shared contact window reports its visibility, and only to the contact Channel
		// currently holds.
		if (this == Socket.window && c != null) c.onVisibilityChanged(shown);
	}

	public void commandAction(Command c, Displayable d)
	{
		// An index below 0 covers back and any command that is not from the current menu.
		int i = commands.indexOf(c);
		if (i < 0) Screens.goBack();
		else menu.select(((Integer) menu.commandIds.elementAt(i)).intValue());
	}
}
