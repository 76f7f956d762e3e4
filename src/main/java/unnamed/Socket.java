/*
 * Base for a contact: its name, flag bits, presence and history, plus the handling of the shared
 * contact window's menus and prompts. Menu and prompt callbacks end in onCommandSelected, which
 * opens the chat history, user info, a file prompt, the popup or a submenu. Where MainScreen does
 * the work, it casts this to MainScreen. All instances share one window, one menu and two prompts,
 * so a prompt's listener is set to this contact just before the prompt is shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** A contact's state and its window's commands; MainScreen is the contact. */
public abstract class Socket implements PacketListener, CommandListener, SessionHolder
{
	/** The contact window, shared by every contact. */
	public static PopupView window = new PopupView(null);
	/** The contact's menu (buildMenu). */
	public static Menu menu = new Menu();
	/** What window shows: 1 the contact, 2 its user info. */
	public static int viewMode;
	public static boolean sending;
	public static Icon logIcons = Icon.strip(1, 3);
	private static final Icon listIcons = Icon.strip(3, 4);
	private static final TextPrompt chatPrompt = new TextPrompt("N", 4096);
	private static final TextPrompt pathPrompt = new TextPrompt("52", 256);

	public PresenceBase presence;
	public Session session;
	public String alias;
	private String uin;
	/**
	 * Low byte: setFlag's bits; MainScreen uses 2, 0x10, 0x20, 0x40, the roster 1 (awaiting
	 * authorisation), 4 (visible list), 8 (invisible list), 0x80 (ignore list). Above: 0x100
	 * temporary, 0x200 marked (unread), 0x400 active.
	 */
	private int flags;
	private int protocolVersion;
	private History history;

	/** List icons: 0 ignore, 1 invisible, 2 visible. */
	public static Icon getListIcon(int i)
	{
		return listIcons.getFrame(i);
	}

	public String getUin()
	{
		return uin;
	}

	public String getName()
	{
		// Uses the alias when it has text, otherwise the UIN.
		return TextUtil.isEmpty(alias) ? uin : alias;
	}

	public Account getAccount()
	{
		return session;
	}

	public History getHistory()
	{
		// The history is created on first use.
		if (history == null) history = new History();
		return history;
	}

	boolean has(int flag)
	{
		return (flags & flag) != 0;
	}

	void set(int flag, boolean on)
	{
		flags = on ? flags | flag : flags & ~flag;
	}

	public boolean isTemporary()
	{
		return has(0x100);
	}

	public boolean isAwaitingAuth()
	{
		return has(1);
	}

	public boolean isOnVisibleList()
	{
		return has(4);
	}

	public boolean isOnInvisibleList()
	{
		return has(8);
	}

	public boolean isOnIgnoreList()
	{
		return has(0x80);
	}

	/** The unread-message mark. */
	public Icon getOverlayIcon()
	{
		return has(0x200) ? Channel.iconStrip.getFrame(0) : null;
	}

	/**
	 * The mask keeps 0x80 a single bit: (byte) 0x80 is -128, and -128 & 0xFF is 0x80, whereas the
	 * unmasked value would set every bit above it too.
	 */
	public void setFlag(byte flag, boolean on)
	{
		set(flag & 0xFF, on);
	}

	public void setMarked(boolean on)
	{
		set(0x200, on);
	}

	public void setActive(boolean on)
	{
		set(0x400, on);
	}

	public void setProtocolVersion(int version)
	{
		protocolVersion = version;
	}

	public void setClientId(String id)
	{
		uin = id;
	}

	/** Drops the authorisation: the contact awaits it again. */
	public void invalidate()
	{
		set(1, true);
	}

	public void update()
	{
		AppRunner.refreshDisplay();
	}

	/** Whether window shows this contact now (kept by Screens, not LCDUI's isShown). */
	public boolean isWindowActive()
	{
		Screens s = Screens.getInstance();
		// True only when Screens' current contact is this one and window is on top of the stack.
		return s.contact == this && s.current() == window;
	}

	public void onStatusChanged(boolean wasAvailable, boolean isAvailable)
	{
		update();
	}

	protected abstract void onVisibilityChanged(boolean visible);

	public void commandAction(Command c, Displayable d)
	{
		if (d == chatPrompt)
		{
			// The prompt is closed before sending. Typing-off is sent for any command, cancel
			// included.
			if (chatPrompt.isCommand(c))
			{
				Screens.goBack();
				((MainScreen) this).sendMessage(chatPrompt.getText(), true);
			}
			PacketFactory.sendTyping(this, false);
		}
		else if (d == pathPrompt && pathPrompt.isCommand(c))
		{
			Screens.goBack();
			try
			{
				FileConnection f = (FileConnection) Connector.open("file://" + pathPrompt.getText(),
					Connector.READ);
				((MainScreen) this).sendFile(f.getName(), "", f.openInputStream(), (int) f.fileSize());
				f.close();
			}
			catch (Exception e)
			{
				// Any failure while opening or sending is shown as a notice with the exception
				// text.
				new Notice("E", e.toString()).show();
			}
		}
	}

	public void onMenuSelect(Menu m, int id)
	{
		if (m == menu)
		{
			// The contact menu is closed before its choice is acted on.
			Screens.goBack();
			onCommandSelected(id);
		}
		else if (id == 1040)
		{
			((MainScreen) this).buildMenu().show();
		}
		else if (id == 1041)
		{
			// The prompts are shared, so the listener is pointed at this contact every time one is
			// shown.
			chatPrompt.listener = this;
			chatPrompt.show();
			PacketFactory.sendTyping(this, true);
		}
		else if (id == 1042)
		{
			Screens.goBack();
		}
		else
		{
			onCommandSelected(id);
		}
	}

	public void onCommandSelected(int id)
	{
		switch (id)
		{
			case 1001:
				showChat();
				break;
			case 1011:
				((MainScreen) this).showUserInfo();
				// The info view is shown first, then a task is queued to fetch the info; post
				// routes a queue error to the session.
				session.post(new UserInfoTask(this));
				break;
			case 1007:
				pathPrompt.listener = this;
				pathPrompt.show();
				break;
			case 1016:
				((MainScreen) this).showPopupWindow();
				break;
			case 1017:
				submenu(new int[] { 1034, 1035, 1036 });
				break;
			case 1018:
				submenu(new int[] { 1021, 1022 });
				break;
		}
	}

	private void submenu(int[] ids)
	{
		Menu m = new Menu();
		for (int i = 0; i < ids.length; i++)
		{
			m.addOption(String.valueOf(ids[i]), ids[i]);
		}
		// Choices from the submenu come back through onMenuSelect's last branch to
		// onCommandSelected.
		m.setListener(this);
		m.show();
	}

	/** The history: each message's header icon, sender, text, and a mark when encrypted. */
	private void showChat()
	{
		setMarked(false);
		update();
		// Builds a new view each time rather than using the shared window.
		PopupView v = new PopupView(getName());
		Vector items = getHistory().items;
		for (int i = 0; i < items.size(); i++)
		{
			TextMessage m = (TextMessage) items.elementAt(i);
			// A null sender marks one's own message, which is labelled with the session's UIN.
			v.addRow(m.sender == null ? session.uin : getName(), m.getHeader(),
				(m.isEncrypted() ? Texts.get("k4") + " " : "") + m.getText());
		}
		v.layout();
		v.show();
	}

	public void onMessage(String in)
	{
	}

	public void onData(byte[] dataCopy)
	{
	}

	public void onNotice(String event)
	{
	}

	public boolean onCommand(int command)
	{
		return false;
	}

	public void onPacket(Message p)
	{
	}
}
