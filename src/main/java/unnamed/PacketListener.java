/*
 * Callback interface for text, raw data, notices, menu selections, commands and protocol packets.
 */
package unnamed;

// event notification receiver
public interface PacketListener
{
	public void onMessage(String in);
	public void onData(byte[] dataCopy);
	public void onNotice(String event);
	// Menu
	public void onMenuSelect(Menu menu, int execID);
	public boolean onCommand(int command);
	public void onPacket(Message p);

}
