/*
 * Opens a socket to the peer, starts its own reader thread, and sends frames under a lock. The
 * task receives each inbound frame through handleResponse and a failure through onEvent(3). The
 * closed flag makes that failure report only once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The peer-to-peer connection of a file transfer: frames of u16 little-endian length and
 * payload. A reader thread hands each frame to the task; an I/O error before the end (closed)
 * is the task's event 3.
 */
public final class DirectConnection implements Runnable
{
	private final FileTransferTask task;
	private SocketConnection socket;
	private DataInputStream in;
	private OutputStream out;
	/**
	 * Set on failure; after that, send does nothing and the reader loop stops before the next
	 * frame.
	 */
	public boolean closed;

	public DirectConnection(FileTransferTask task)
	{
		this.task = task;
	}

	public void open(String address)
	{
		try
		{
			socket = (SocketConnection) Connector.open("socket://" + address);
			in = socket.openDataInputStream();
			out = socket.openOutputStream();
			new Thread(this).start();
		}
		catch (Exception e)
		{
			closed = true;
			task.onEvent(3);
		}
	}

	public synchronized void send(PacketData p) throws ProtocolException
	{
		if (closed) return;
		try
		{
			// Length goes low byte first: a 300-byte payload is preceded by 0x2C 0x01.
			out.write(new byte[] { (byte) p.data.length, (byte) (p.data.length >> 8) });
			out.write(p.data);
			out.flush();
		}
		catch (IOException e)
		{
			// The false flag marks the error non-fatal, and Account.handleError disconnects only
			// for fatal errors.
			throw new ProtocolException("E3", false);
		}
	}

	/** The local IPv4 address as a number. */
	public int getAddress()
	{
		int a = 0;
		try
		{
			String s = socket.getLocalAddress() + ".";
			for (int i = 0, j; (j = s.indexOf('.', i)) > 0; i = j + 1)
			{
				a = a << 8 | Integer.parseInt(s.substring(i, j));
			}
		}
		catch (Exception e)
		{
		}
		return a;
	}

	public int getPort()
	{
		try
		{
			return socket.getLocalPort();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public void run()
	{
		try
		{
			while (!closed)
			{
				// Reads the two-byte little-endian length, then exactly that many bytes; a closed
				// stream throws and leaves the loop.
				byte[] b = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
				in.readFully(b);
				task.handleResponse(new PacketData(b));
			}
		}
		catch (Exception e)
		{
			// A failure after closed was already set is the expected end, so no event is raised.
			if (!closed)
			{
				closed = true;
				task.onEvent(3);
			}
		}
		try
		{
			// Runs on every exit from the reader loop.
			socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
