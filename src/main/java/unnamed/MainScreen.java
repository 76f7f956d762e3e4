/*
 * Models one contact: it keeps the contact's presence, extended user info, encryption scheme and
 * three 16-bit flag sets, and shows them as list icons, a contact window, a user-info window and a
 * context menu. Presence changes (applyStatus, setCapabilities, setAwayMessage) and key changes
 * (applyKey, updateFingerprint) all end in updateDisplay, which redraws only while viewMode is 1
 * and the window is active. Outgoing actions such as text, files, contact requests and
 * away-message requests are wrapped in HandshakeSender or PacketFactory tasks and passed to the
 * session's send or post. Every instance shares the static requestPrompt and reconnecting flag, so
 * the command that opens the prompt decides what commandAction sends.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

// contact with its info and message windows
public final class MainScreen extends Socket
{
	private UserInfo info = UserInfo.EMPTY;	// extended user info
	/**
	 * Stored as a short, so values above 0x7FFF are kept as negative numbers and must be read back
	 * through the masking getter.
	 */
	private short statusFlags;		// User status flags
	
	private static boolean reconnecting = false;
	private static final TextPrompt requestPrompt =
		new TextPrompt("12", 512);
	
	public final int getStatusFlags()
	{
		// The mask undoes sign extension: flags set to 0xFFFF are stored as (short)-1, and this
		// returns 65535 rather than -1.
		return 0xFFFF & this.statusFlags;
	}
	
	public final void setStatusFlags(int flags)
	{
		statusFlags = (short)flags;
	}
	
	/**
	 * Starts as NONE and is replaced only through applyKey, which picks the scheme from the key
	 * passed in.
	 */
	private Encryption encryption = Encryption.NONE;
	
	// collect the icons for this contact
	public final void collectIcons(Icon[] icons)
	{
		 
		// status icon
		icons[0] = super.presence.getIcon();
		
		// The status icon goes in slot 0. With setting 152 off, the encryption icon takes slot 1.
		// With it on, a non-null encryption icon replaces the status icon. An overlay icon
		// overrides both in slot 0.
		Icon icon = encryption.getIcon();

		if(!Settings.isEnabled(152))
			icons[1] = icon;
		else if(icon != null) icons[0] = icon;
		if((icon =getOverlayIcon()) != null)
			icons[0] = icon;
		icons[2] = ((Presence)super.presence).getClientIcon();
		// When setting 154 is off, slots 3 to 5 are left as the caller passed them rather than
		// cleared.
		if(Settings.isEnabled(154))
		{
			icons[3] = isOnVisibleList() ?
			   Socket.getListIcon(2) : null;
			icons[4] = isOnInvisibleList() ?
			   Socket.getListIcon(1) : null;
			icons[5] = isOnIgnoreList() ?
			   Socket.getListIcon(0) : null;
		}
		// Slot 6 shows frame 0 of the log icons only for contacts that are not temporary.
		// Otherwise the slot is nulled.
		if(Settings.isEnabled(165))
			icons[6] = isTemporary() ? null :
			 Socket.logIcons.getFrame(0);
	}
	
	public final void collectInfoIcons(Icon[] icons)
	{
		// user info
		icons[0] = info.getStatusIcon();
	}
	
	// @return is contact currently on-line
	public final boolean isConnected()
	{
		// Uses identity comparison, so the contact counts as offline only when presence is the
		// shared OFFLINE instance.
		return Presence.OFFLINE != super.presence;
	}
	
	public final UserInfo getInfo()
	{
		return info;
	}
	
	public final void setInfo(UserInfo s)
	{
		info = s;
	}

	/**
	 * Each flag setter below also clears its matching parent flag bit (0x10, 0x20, 0x40), because
	 * it passes zero. Resetting the static reconnecting flag affects every contact's prompt, not
	 * just this one.
	 */
	public final void initialize(int status_flags, int protocol_version,
							   String client_uin, boolean simple_client)
	{
		this.statusFlags = (short)status_flags;
		super.setProtocolVersion(protocol_version);
		super.setClientId(client_uin);
		super.setFlag((byte)2, simple_client);
		super.setMarked(false);
		reset();
		reconnecting = false;
		setWebFlags(0);
		setMiscFlags(0);
		setListFlags(0);
	}

	public final Session getSession()
	{
		return (Session)super.getAccount();
	}
	
	/**
	 * reset needs session and alias in place first, because it updates the presence and redraws
	 * through updateDisplay.
	 */
	public MainScreen(Session session, String alias)
	{
		super.session = session;
		super.alias = alias;
		reset();
	}
	/**
	 * On a ProtocolException the error goes to the account and the "S0" status display is never
	 * shown.
	 */
	public final void sendFile(String name, String description,
								 InputStream stream,
								 int fileSize)
	{
		Bridge m =
		new Bridge(super.getAccount(),
						 this, name, description, stream,
						 fileSize);
		try
		{
			HandshakeSender s;
			s = new HandshakeSender(m);
			((Session)super.getAccount()).send(s);
			StatusDisplay.show("S0", s);
		}
		catch(ProtocolException e)
		{
			super.getAccount().handleError(e);
			return;
		}
	}
	
	/**
	 * The order is: apply the offline-style status 0xFFFF0000, clear the info, mark the contact
	 * inactive, then apply no key with ID -1. The last step selects an encryption scheme without a
	 * key and redraws.
	 */
	public final void reset()
	{
		applyStatus(0xFFFF0000, 0);
		info.clear();
		super.setActive(false);
		applyKey(null, (byte)-1);
	}

	// process changes of Socket window visibility
	protected final void onVisibilityChanged(boolean isVisible)
	{
		// Away messages are fetched on a visibility change only when setting 88 is positive, the
		// info has flag 4, the visibility mode allows contact and the session is still online.
		if(0 < Settings.getInt(88) &&
		   info.hasFlag(4) &&
		   isActionAllowed() &&
		   // and are we still connected?
		   super.session.isOnline())
		{
			AwayMessages.request(this, isVisible);
		}		
	}

	public final boolean isActionAllowed()
	{
		// Mode 1 allows only contacts on the visible list, mode 2 all but the invisible list, mode
		// 3 all but contacts awaiting authorization, and mode 4 none. Any other mode allows all.
		switch(super.session.visibilityMode)
		{
			case 1: return isOnVisibleList();
			case 2: return !isOnInvisibleList();
			case 3: return !isAwaitingAuth();
			case 4: return false;
			default: return true;
		}
	}

	public final void commandAction(Command c, Displayable d)
	{
		super.commandAction(c, d);
		// The prompt is opened by command 1004 (reconnecting, weight 5, no invalidate) or 1022
		// (weight 4, after invalidate). A fatal send error returns without leaving the screen,
		// while a non-fatal one still goes back.
		if(requestPrompt.isCommand(c))
		{
			if(!reconnecting) invalidate();
			String aliasName = requestPrompt.getText();
			int weight = reconnecting ? 5 : 4;
			ContactRequest m;
			m = new ContactRequest(((Session)super.getAccount()), weight,
									 	 super.getUin(), false,
									 	 aliasName);
			try
			{
				((Session)super.getAccount()).send(new PacketFactory(m));
			}
			catch(ProtocolException e)
			{
				((Session)super.getAccount()).handleError(e);
				if(e.fatal) return;
			}
			
			Screens.goBack();
		}
		
		else if(Dialogs.isConfirmation(c,2))
		{
			Session account =
				((Session)super.getAccount());
			try
			{
				account.send
				(new ConfirmedRequest(super.getUin()));
				Screens.goBack();
			}
			catch(ProtocolException e)
			{
				((Session)super.getAccount()).handleError(e);
				if(e.fatal) return;
			}
		}
	}
	
	public final void showUserInfo()
	{
		// Setting viewMode to 2 makes updateDisplay skip redraws while this info view is open.
		Socket.viewMode = 2;
		Socket.window.setTitle(getName());
		Menu m = new Menu();
		
		m.addCommand("M", 1040);
		m.addCommand("N", 1041);
		m.addCommand("r", 1042);
		m.setListener(this);
		Socket.window.setMenu(m, 1042, 1040);
		
		Socket.window.removeItems();
		
		Socket.window.clearContent();
		Socket.window.section = "c1";
		Socket.window.addRow("i3",
			null, getUin());
		
		Socket.window.section = "X";
		Socket.window.addRow("Q0",
						info.getStatusIcon(),
						info.getStatusText());
		
		long t;
		
		// Member-since, online-time and idle-time rows appear only for positive values, and the
		// port row only for a nonzero port.
		if(0 < (t = info.memberSince))
			Socket.window.addRow("71", null,
										PacketBuilder.formatDate(t, false));
		if(0 < (t = info.onlineTime))
			Socket.window.addRow("81", null,
										PacketBuilder.formatDuration(t));
		if(0 < (t = info.idleTime))
			Socket.window.addRow("91", null,
										PacketBuilder.formatDuration(t));
		
		Socket.window.section = "DC";
		
		Socket.window.addRow("ICQ version",
									null,
									Integer.toString(info.getVersion()));
		Socket.window.addRow("Int IP",
									null,
									info.getInternalIp());
		Socket.window.addRow("Ext IP",
									null,
									info.getExternalIp());
		
		int p = 0;
		
		// TCP Port
		if(0 != (p = info.getPort()))
			Socket.window.addRow("Port",
										null,
										Integer.toString(p));
		
		Socket.window.layout();
		Socket.window.show();
	}
	
	// update the contact window
	private synchronized void updateDisplay()
	{
		// Skips all work unless the contact window (viewMode 1) is shown for this contact, so
		// background status updates cost nothing.
		if(1 != Socket.viewMode ||
		   !isWindowActive())
			return;
		

		Menu m = new Menu();
		

		m.addCommand("M", 1040);			
		m.addCommand("N", 1041);
				
		if(this.isConnected())
			m.addCommand("d2", 52);
		// Command 53, the key-update request, is offered only when encryption is available and the
		// info carries flag 1.
		if(encryption.isAvailable() &&
		   info.hasFlag(1))
			m.addCommand("05", 53);
		m.addCommand("r", 1042);

		m.setListener(this);
		Socket.window.setSoftMenu(m, 1042);
		
		// disable repainting
		int mark = Socket.window.suspendRepaint();
				
		Socket.window.removeItems();
		
		Socket.window.setTitle(getName());
		
		Socket.window.clearContent();
		
		Socket.window.section = "E";
		Socket.window.addRow(null, super.presence.getIcon(),
									 " "+ super.presence.getText());
		
		Presence	 p;
		
		p = (Presence)super.presence;

		if(this.isConnected())
		{
			if(p.hasClientIcon())
				Socket.window.addRow(null, p.getClientIcon(),
											 " "+ Texts.get("63"));
			Socket.window.section = "P2";
			Socket.window.addRow(null, null,
										 p.getDetails());
			if(encryption.isAvailable()) // end-to-end encryption support
			{
				Socket.window.section = "k4";
				Socket.window.addRow(null, encryption.getIcon(),
											 " "+ encryption.getName());
				// The fingerprint row appears when the info has flag 8 or the key has already been
				// updated.
				if(info.hasFlag(8) ||
				   encryption.isKeyUpdated())
				{
					Socket.window.section = "P2";
					Socket.window.addRow(null, null,
												 encryption.getFingerprint());
				}
			}
		}
		
		// restore repainting
		Socket.window.resumeRepaint(mark);
		
		Socket.window.layout();
		
		// request the away message
		if(!p.awayMessageRequested() && Settings.isEnabled(161))
			requestAwayMessage();
		
		// request end-to-end encryption key update
		if(encryption.isAvailable() && !encryption.isKeyUpdated() && Settings.isEnabled(162))
			KeyExchange.requestKeyUpdate(this);
	}
		
	// show the contact window
	public final void onShow()
	{
		// viewMode must be 1 before updateDisplay runs, or its guard would return without drawing.
		Socket.viewMode = 1;
		Screens.getInstance().setContact(this);
		
		Socket.window.show();
		
		this.updateDisplay();
	}
		
	public final void sendMessage(String text, boolean userMessage)
	{
		if(TextUtil.isEmpty(text)) return;
		
		Socket.sending = true;
		
		// maximum message block size
		final int blockSize = 1024;
		// Text is split into blocks of at most 1024 characters, each sent with a new message ID.
		// For example, 2500 characters become blocks 0–1024, 1024–2048 and 2048–2500. A fatal
		// error stops the remaining blocks. A non-fatal one skips only that block's history entry.
		for(int i = 0; i < text.length(); i += blockSize)
		{
			String textBlock =
				text.substring(i, Math.min(i+blockSize,
														text.length()));
			
			TextMessage msg = new TextMessage(super.getAccount(),
															 this, 0x01, PacketBuilder.newMessageId(),
															 textBlock);
			
			try
			{
				((Session)super.getAccount()).send(new HandshakeSender(msg));
				// store in history if required
				if(userMessage) super.getHistory().add(msg);
			}
			catch(ProtocolException e)
			{
				super.session.handleError(e);
				if(e.fatal) break;
			}
		}
		
		Socket.sending = false;
	}

	/**
	 * Redraws through updateFingerprint with null IDs after switching the scheme.
	 */
	public final void applyKey(byte[] key, byte keyID)
	{
		// choose an encryption scheme based on key availability
		encryption = Encryption.select(encryption, key, keyID);
		// update fingerprint display
		updateFingerprint(null, null);
	}
	
	// update fingerprint
	public final void updateFingerprint(String localUIN, String remoteUIN)
	{
		encryption.updateFingerprint(localUIN, remoteUIN);
			
		updateDisplay();
	}
	
	// apply a new status
	public final void applyStatus(int status, int protocolNumber)
	{
		// A null presence is first set to OFFLINE so its code and availability can be read.
		// onStatusChanged fires only when the code byte changes, with availability before and
		// after.
		if(super.presence == null)
			super.presence = Presence.OFFLINE;

		byte oldCode = super.presence.code;
		boolean wasAvailable = super.presence.isAvailable();
	
		super.presence =
			Presence.update((Presence)super.presence, status, protocolNumber);
		
		updateDisplay();
		
		if(oldCode != super.presence.code)
			onStatusChanged(wasAvailable, super.presence.isAvailable());
	}
	
	public final void setCapabilities(byte[] capabilities)
	{
		// Capabilities are ignored while offline. Otherwise the same change check as applyStatus
		// applies.
		if(Presence.OFFLINE == super.presence) return;
		
		byte oldCode = super.presence.code;
		boolean wasAvailable = super.presence.isAvailable();
	
		((Presence)super.presence).setCapabilities(capabilities);
		
		updateDisplay();
		
		if(oldCode != super.presence.code)
			onStatusChanged(wasAvailable, super.presence.isAvailable());
	}
		
	public final void setAwayMessage(String awayMsg)
	{
		((Presence)super.presence).setAwayMessage(awayMsg);
		
		updateDisplay();
	}
	
	private void requestAwayMessage()
	{
		// send the request only to those capable of away messages
		if(this.isConnected())
		{
			// The checks below set priority: capability 1, then 0x10, 2, 0x20, 4; a contact with
			// both 0x10 and 2 gets 1001.
			int type = 1000;
			Presence c =
				(Presence)super.presence;
			
			if(c.hasCapability(1))
				type = 1000;
			else if(c.hasCapability(0x10))
				type = 1001;
			else if(c.hasCapability(2))
				type = 1003;
			else if(c.hasCapability(0x20))
				type = 1004;
			else if(c.hasCapability(4))
				type = 1002;
			
			TextMessage q;
			q = new TextMessage(super.getAccount(),
															 this, type, PacketBuilder.newMessageId(),
														 			 "");
			((Session)super.getAccount()).post(new HandshakeSender(q));
			
			// Once the request is posted, the stored away message is cleared, which also redraws
			// the window. post is called without a try block, unlike send elsewhere.
			this.setAwayMessage("");
		}
	}

	/**
	 * All three flag sets work the same way: the setter keeps the low 16 bits and sets parent flag
	 * 0x40, 0x10 or 0x20 exactly when the value is nonzero. The getter masks back to 0–65535.
	 */
	private short listFlags;
	public final int getListFlags()
	{
		return 0xFFFF & this.listFlags;
	}
	public final void setListFlags(int f)
	{
		this.listFlags = (short)f;
		setFlag((byte)0x40, f != 0);
	}
	private short webFlags;
	public final int getWebFlags()
	{
		return 0xFFFF & this.webFlags;
	}
	public final void setWebFlags(int f)
	{
		this.webFlags = (short)f;
		setFlag((byte)0x10, f != 0);
	}
	private short miscFlags;
	public final int getMiscFlags()
	{
		return 0xFFFF & this.miscFlags;
	}
	public final void setMiscFlags(int f)
	{
		this.miscFlags = (short)f;
		setFlag((byte)0x20, f != 0);
	}
	
	public final Menu buildMenu()
	{
		// Clears and refills the shared static menu, so a menu returned earlier for another
		// contact changes too.
		Socket.menu.clear();

		Socket.menu.addOption("n2", 1001);
		
		if(!Dialogs.isLimited())
		{
			Socket.menu.addOption("Q1", 1002);
			Socket.menu.addOption("02", 1003);
		}
		Socket.menu.addCommand("R0", 1012);
				
		if(this.isConnected())
		{
			if(Features.isAvailable())
				Socket.menu.addOption("v0", 1005);
			Socket.menu.addOption("w0", 1006);
		}

		if(super.session.isOnline())
		{
			// "q1" is offered only when the account has more than one entry and the contact is not
			// awaiting authorization.
			if(super.getAccount().entries.size()
				> 1 && !isAwaitingAuth())
				Socket.menu.addOption("q1", 1015);
			if(isAwaitingAuth()) 
				Socket.menu.addOption("b", 1018);
			if(!isTemporary())
				Socket.menu.addOption("c2", 1004);
			Socket.menu.addItem("D0", null, 1019);				
			Socket.menu.addOption("62", 8);
		}
			
		// File options need the session online or the contact awaiting authorization, and the
		// session must also allow file sending to this contact.
		if(super.session.isOnline() ||
		   isAwaitingAuth())
		{
			if(super.session.canSendFiles(this))
			{
				Socket.menu.addOption("52", 1007);
				Socket.menu.addOption("82", 1009);
			}
		}

		Socket.menu.addCommand("e4", 1025);
		
		if(this.isConnected())
		Socket.menu.addCommand("X", 1011);
		
		if(this.isConnected())
			Socket.menu.addCommand("p3", 1016);

		if(super.session.isOnline())
		Socket.menu.addCommand("25", 1017);
		
		Socket.menu.setListener(this);
		
		return Socket.menu;
	}
	
	public final void onMenuSelect(Menu m, int v)
	{
		super.onMenuSelect(m, v);
		switch(v)
		{
			// IDs 52 and 53 match the soft-menu commands added in updateDisplay.
			case 52:
				requestAwayMessage();
				Socket.window.refresh();
				break;
			case 53:
				 KeyExchange.requestKeyUpdate(this);
				 Socket.window.refresh();
				 break;
		}
	}

	public final void onCommandSelected(int commandID)
	{
		super.onCommandSelected(commandID);
		switch(commandID)
		{
			case 8:
				Dialogs.confirm(Texts.get("62")+"?",
				 Texts.get("72") + getName()+ "?",
				 this, 2);
				break;
			
			case 1019:
			{
				ContactRequest m;
				m = new ContactRequest(((Session)super.getAccount()),
										 6,
										 getUin(), true,
										 "");
				((Session)super.getAccount()).post(new PacketFactory(m));
				update();
				break;
			}
			
			case 1034:
			case 1036:
			case 1035:
			{
				// Maps the command to a storage weight: 1034 becomes 2, 1035 becomes 3, and 1036
				// becomes 14, which is also the default.
				int w = 14;
				switch(commandID)
				{
					case 1034: w = 2; break;
					case 1035: w = 3; break;
					case 1036: w = 14; break;
				}
				((Session)super.getAccount())
				  .post(new StorageTask(w, this));
				
				Screens.goBack();
				break;
			}
			
			case 1021:
			{
				invalidate();
				ContactRequest m;
				m = new ContactRequest(((Session)super.getAccount()),
										 4,
										 getUin(), true,
										 "");
				((Session)super.getAccount()).post(new PacketFactory(m));
				update();
				break;
			}
			case 1004:
			{
				reconnecting = true;
				requestPrompt.setTitle(Texts.get("U1"));
				requestPrompt.listener = this;
				requestPrompt.show();
				break;
			}
			case 1022:
			{
				reconnecting = false;
				requestPrompt.setTitle(Texts.get("12"));
				requestPrompt.listener = this;
				requestPrompt.show();
				break;
			}
		}
	}
	
	public final void showPopupWindow()
	{
		Popup popup;
		// When online, a PopupLoader is posted and the view shows placeholder text "t3" until
		// loading ends. When offline, a bare popup with title and alias is shown.
		if(getAccount().isOnline())
		{
			PopupLoader loader;
			loader = new PopupLoader(this);
			popup = loader.popup;
			((Session)super.getAccount()).post(loader);
			
			popup.view =
				 new PopupView(getName());
			
			Menu m = new Menu();
			m.addCommand("r", 1042);
			popup.view.clearContent();
			
			popup.view.addText
			(Texts.get("t3"), (byte)1, 0, -1);
			m.setListener(popup);
			popup.view.setMenu(m, 1042, 1040);
		}
		else
		{
			popup = new Popup(getAccount());
			popup.title = getName();
			popup.alias = super.alias;
			popup.view =
				 new PopupView(getName());
		}
		
		popup.view.show();
	}
	
}
