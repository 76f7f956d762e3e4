/*
 * Owns the display and a stack of screens whose bottom is always the contact list. show pushes or
 * raises a screen, back pops one, hide cuts the stack at a screen, and the display always shows
 * the top. The constructor publishes the static instance that getInstance and goBack use, so it
 * must run before either is called. refresh rebuilds the list from session.entries in the same
 * order, which lets commandAction open the selected contact by index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The contact list and the stack of screens above it (goBack shows the one below). The list's
 * commands: Connect, Status (moods), Visibility (privacy mode 0..4), Exit.
 */
public final class Screens implements CommandListener
{
	private static Screens instance;
	public final Display display;
	final Session session;
	final MIDlet midlet;
	/** The contact on screen. */
	Socket contact;
	final List list = new List(Texts.get("L"), List.IMPLICIT);
	final List modes = new List(Texts.get("V"), List.IMPLICIT);
	private final Vector stack = new Vector();
	private final Command connect = new Command(Texts.get("C"), Command.SCREEN, 1);
	private final Command status = new Command(Texts.get("Q0"), Command.SCREEN, 2);
	private final Command visibility = new Command(Texts.get("V"), Command.SCREEN, 3);
	private final Command exit = new Command(Texts.get("x"), Command.EXIT, 4);

	Screens(MIDlet midlet, Session session)
	{
		instance = this;
		this.midlet = midlet;
		this.session = session;
		display = Display.getDisplay(midlet);
		list.addCommand(connect);
		list.addCommand(status);
		list.addCommand(visibility);
		list.addCommand(exit);
		list.setCommandListener(this);
		for (int i = 0; i < 5; i++)
		{
			modes.append(Texts.get("V" + i), null);
		}
		modes.addCommand(new Command(Texts.get("r"), Command.BACK, 1));
		modes.setCommandListener(this);
		// The list sits at index 0 and never leaves the stack, so current always has an element to
		// return.
		stack.addElement(list);
		display.setCurrent(list);
	}

	public static Screens getInstance()
	{
		return instance;
	}

	public static void goBack()
	{
		instance.back();
	}

	public void setContact(Socket c)
	{
		contact = c;
	}

	synchronized Displayable current()
	{
		return (Displayable) stack.lastElement();
	}

	/** Shows d on top of the stack (moving it there if it is lower down). */
	synchronized void show(Displayable d)
	{
		stack.removeElement(d);
		stack.addElement(d);
		display.setCurrent(d);
	}

	synchronized void back()
	{
		// Pops only screens above the list; at the bottom it just shows the list again.
		if (stack.size() > 1) stack.removeElementAt(stack.size() - 1);
		display.setCurrent(current());
	}

	/** Closes d and what lies above it. */
	synchronized void hide(Displayable d)
	{
		int i = stack.indexOf(d);
		// Nothing happens when d is the list (index 0) or is not on the stack. Otherwise d and
		// everything above it are removed.
		if (i <= 0) return;
		stack.setSize(i);
		display.setCurrent(current());
	}

	/** Rebuilds the contact list with each contact's first icon, and repaints a view. */
	void refresh()
	{
		synchronized (list)
		{
			int selected = list.getSelectedIndex();
			list.deleteAll();
			Icon[] icons = new Icon[7];
			Vector v = session.entries;
			for (int i = 0; i < v.size(); i++)
			{
				MainScreen c = (MainScreen) v.elementAt(i);
				c.collectIcons(icons);
				list.append(c.getName(), icons[0] == null ? null : icons[0].getImage());
			}
			// The selection is restored by position. If the list shrank below that position,
			// nothing is selected.
			if (selected >= 0 && selected < list.size()) list.setSelectedIndex(selected, true);
		}
		if (current() instanceof Canvas) ((Canvas) current()).repaint();
	}

	public void commandAction(Command c, Displayable d)
	{
		if (d == modes)
		{
			if (c == List.SELECT_COMMAND)
			{
				// The row index is the mode 0..4 appended in the constructor, and it is sent to
				// the server at once.
				session.visibilityMode = modes.getSelectedIndex();
				PacketFactory.sendStartup(session, (byte) session.visibilityMode);
			}
			// Any command on modes, whether Select or Back, closes it.
			back();
		}
		else if (c == List.SELECT_COMMAND)
		{
			int i = list.getSelectedIndex();
			// List rows match session.entries by index, because refresh appends them in that
			// order.
			if (i >= 0 && i < session.entries.size()) ((MainScreen) session.entries.elementAt(i)).onShow();
		}
		else if (c == connect)
		{
			session.connect();
		}
		else if (c == status)
		{
			new StatusMessageScreen(session).show();
		}
		else if (c == visibility)
		{
			show(modes);
		}
		else if (c == exit)
		{
			// The session is disconnected before the MIDlet ends.
			session.disconnect();
			midlet.notifyDestroyed();
		}
	}
}
