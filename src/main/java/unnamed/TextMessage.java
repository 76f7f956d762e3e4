/*
 * Holds one message's text and a header icon taken from frame 3 of the shared icon strip. Inbound
 * messages record whether they arrived encrypted, and outbound ones are always marked unencrypted.
 */
package unnamed;

public class TextMessage extends Channel
{
	public String text; // message text
	private boolean encrypted; // message was encrypted
	
	public ProxyItem header;

	// inbound message constructor
	public TextMessage(String sender, Account account,
	 long id, String text,
	 boolean messageEncrypted)
	{
		super(id, account, sender);
		this.header
			= new ProxyItem(Channel.iconStrip.getFrame(3),
				Channel.iconStrip.frameWidth,
				 Channel.iconStrip.frameHeight);
		this.text = text;
		this.encrypted = messageEncrypted;
	}

	// outbound message constructor
	public TextMessage(Account account, Socket contact, int type,
		long id, String text)
	{
		// The type goes to the parent: sendMessage passes 0x01, and requestAwayMessage passes
		// values from 1000 to 1004 with empty text.
		super(id, account, contact, type);
		this.header
			= new ProxyItem(Channel.iconStrip.getFrame(3),
				Channel.iconStrip.frameWidth,
				 Channel.iconStrip.frameHeight);
		this.text = text;
		this.encrypted = false;
	}

	public final boolean isEncrypted() { return encrypted; }
	
	public final String getText() { return text; }
	
	public final Icon getHeader() { return header; }
}
