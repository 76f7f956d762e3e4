package unnamed;

// File transfer state machine
public final class FileTransferTask extends ProtocolHandler
{
	/**
	 * Stage 0 until the invitation is accepted, 1 after the size header is sent, 2 after the file
	 * name is sent, 3 once all blocks went out without cancellation. isTimedOut also treats -1 as
	 * finished.
	 */
	private int stage;               // state machine stage
	/**
	 * Counts 2048-byte blocks; getProgress and the send loop both read it.
	 */
	private int sentBlocks = 0;      // number of blocks transferred
	private long elapsedMillis = 0;  // elapsed transfer time
	private DirectConnection connection; // network connection
	private volatile boolean cancelled = false;
	// session of the current contact
	private Session session =
		(Session) Channel.getContact().getAccount();
	
	// required method override
	public final boolean isExclusive() { return true; }
	
	/**
	 * Always ready: while this task is first in RequestQueue's running list, no queued task is
	 * started.
	 */
	public final boolean canRun() { return true; }
	
	public final void start()
	throws ProtocolException
	{
		// open a new connection
		connection = new DirectConnection(this);
		UserInfo info =
			((MainScreen) Channel.getContact()).getInfo();
		connection.open(info.getInternalIp()+":"+info.getPort());
		
		PacketBuilder b = new PacketBuilder();
		// connection header
		b.addByte(0xFF);
		b.addDwordLE(8L);
		b.addWordBE(0x2b00);
		b.addDwordLE(Long.parseLong(Channel.getOwnUin()));
		b.addWordBE(0);
		b.addDwordLE(connection.getAddress());
		b.addDwordLE(Long.parseLong(session.uin));
		b.addWordBE(connection.getPort());
		b.addDwordBE(-1442971648L);
		b.addByte(4);
		b.addDwordOrdered(connection.getAddress(), false);
		b.addDwordOrdered(info.getCookie(), false);
		b.addDwordBE(0x50000000L);
		b.addDwordBE(0x03000000L);
		b.addDwordBE(0L);
		
		// file transfer invitation
		PacketData p = new PacketData(b.toByteArray());
		connection.send(p);
	}
	public final boolean handleResponse(PacketData p)
	throws ProtocolException
	{
		byte[] d = p.data;

		// Checked before the stage test, so this reply is accepted at any stage.
		if(d.length >= 4 &&
		   0x01000000 == PacketBuilder.readDword(d, 0))
		{
			// file transfer accepted
			PacketData f = new PacketData(new byte[] { 1, 0, 0, 0 });
			connection.send(f);
			
			PacketBuilder b = new PacketBuilder();
			b.addByte(0);
			b.addDwordLE(0L);
			b.addDwordLE(1L);
			// file size header
			b.addDwordLE(Bridge.fileSize);
			b.addDwordLE(0x40L);
			// The length prefix counts the zero byte written below; a five-digit UIN gives 6.
			b.addWordLE(session.uin.length() + 1); // own UIN
			b.addBytes(session.uin.getBytes());
			b.addByte(0);
			f = new PacketData(b.toByteArray());
			connection.send(f);
			
			stage = 1;
		}
		else if(stage == 1 && 1 == PacketBuilder.readByte(d, 0))
		{			
			PacketBuilder b = new PacketBuilder();
			b.addByte(2);
			b.addByte(0);
			// The prefix uses the character count plus the trailing zero. It matches the bytes
			// written only while TextUtil.toBytes yields one byte per character.
			b.addWordLE(Bridge.fileName.length() + 1);
			b.addBytes(TextUtil.toBytes(Bridge.fileName));
			b.addByte(0);
			b.addWordLE(1);
			b.addByte(0);
			b.addDwordLE(Bridge.fileSize);
			b.addDwordLE(0L);
			b.addDwordLE(100L);
			
			PacketData q = new PacketData(b.toByteArray());
			connection.send(q);
			
			stage = 2;
		}
		else if(stage == 2 && 3 == PacketBuilder.readByte(d, 0) &&
				1 == PacketBuilder.readByte(d, 13))
		{
			// Taken after the reply arrives, so elapsedMillis covers only block sending and not
			// the 5 s wait.
			long startTime = System.currentTimeMillis();
			
			// send file blocks at maximum possible speed
			while(sentBlocks <= Bridge.fileSize/2048 &&
				  !cancelled)
			{
				PacketData f = new PacketData(Bridge.getBlock(sentBlocks));
				connection.send(f);
				sentBlocks++;
			}

			elapsedMillis = System.currentTimeMillis()-startTime;

			// wait 5 sec. for acknowledge
			try { Thread.sleep(5000); } catch(Exception e) {}
			// and close the connection
			Notifier.notifyChange();
			closeConnection();
			
			// A cancelled transfer stays at stage 2, so isComplete stays false while isTimedOut
			// reports true.
			if(!cancelled) stage = 3;
		}
		
		return true;

	}		
	public final int getProgress()
	{
		// The loop sends fileSize/2048 + 1 blocks; 3 blocks of a 10240-byte file give 100*3/6 = 50.
		try { return 100*sentBlocks/((Bridge.fileSize >>> 11) + 1); }
		catch(Exception e) { return 0; }
	}
	public final boolean isComplete()
	{
		return 3 == stage;
	}
	public final boolean isTimedOut()
	{
		return -1 == stage || cancelled;
	}
	private void closeConnection()
	{
		// Closing twice is expected: connection is null on the second call and the catch absorbs
		// it.
		try { connection.closed = true; }
		catch (Exception e) { ; }
		connection = null;
		Thread.yield();
	}
	
	public final void onEvent(int command)
	{
		switch(command)
		{
			// clean up
			case 1:
				// The speed is tenths of bytes per millisecond: 20480 bytes in 400 ms gives
				// 204800/400 = 512, shown as "51.2".
				closeConnection();
				Screens.goBack();
				// show result notice
				new Notice("R3",
					
					Texts.get("R3") + " " +
					Texts.get("S3") + " " +
					Texts.get("U3") + ".\n" +
						
					Texts.get("Q3") + ": " +
					(0 == elapsedMillis ? "0.0" :
					 (10*Bridge.fileSize/elapsedMillis/10 + "." +
					  (10*Bridge.fileSize/elapsedMillis%10)))
					+ " " + Texts.get("P3")).show();
				return;
					
			case 3:
				stage = -1;
				closeConnection();
				Screens.goBack();
				// show result notice
				new Notice("R3",
					Texts.get("R3") + " " +
					Texts.get("S3") + " " +
					Texts.get("T3") + " " +
					Texts.get("U3") + "!").show();
				return;
				
			// cancellation
			case 2: 
				// Set before closing so the send loop stops at its next check and stage never
				// reaches 3.
				cancelled = true;
				closeConnection();
				Screens.goBack();
				return;
		}
	}
	
	public final boolean handle(Message p)
	{
		// only responses
		return false;
	}
}
