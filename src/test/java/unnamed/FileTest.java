package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/** Sending a file over a direct connection. */
public class FileTest
{
	static byte[] file(String name, int size) throws Exception
	{
		byte[] b = new byte[size];
		// Seeding the generator with the size makes each file's contents repeatable.
		new Random(size).nextBytes(b);
		// This is the emulator's root "c" under the user.home that Harness sets, so a file written
		// here opens as "/c/" plus its name.
		File d = new File("target/home/.microemulator/filesystem/c");
		d.mkdirs();
		Files.write(new File(d, name).toPath(), b);
		return b;
	}

	static Harness.Peer peer;

	static MainScreen bobOnline() throws Exception
	{
		Harness.alice();
		final MainScreen bob = Harness.contact("100002");
		peer = new Harness.Peer("100002", "bob2", 0, null);
		// Waits until bob's info carries a port above zero.
		new Harness() { boolean ok() { return bob.getInfo().getPort() > 0; } }.await();
		return bob;
	}

	static void send(MainScreen c, String path)
	{
		Harness.choose(c, 1007);
		TextPrompt p = (TextPrompt) Screens.getInstance().current();
		p.setString(path);
		p.commandAction(p.ok, p);
	}

	@Test
	public void filesOfSeveralSizesArriveWhole() throws Exception
	{
		MainScreen bob = bobOnline();
		int[] sizes = { 100, 4096, 5000 };
		for (int i = 0; i < sizes.length; i++)
		{
			byte[] b = file("f" + sizes[i], sizes[i]);
			Harness.mark();
			send(bob, "/c/f" + sizes[i]);
			assertSame(StatusDisplay.instance, Screens.getInstance().current());
			String saved = Harness.line("file saved");
			assertTrue(saved.endsWith(" " + sizes[i] + " bytes"));
			// The saved path is the third word of the line, and the file on disk must match byte
			// for byte.
			assertArrayEquals(b, Files.readAllBytes(new File(saved.split(" ")[2]).toPath()));
			assertTrue(Harness.notice().matches("R3 S3 U3.\nQ3: [0-9]+\\.[0-9] P3"));
			assertNotSame(StatusDisplay.instance, Screens.getInstance().current());
			Screens.goBack();
		}
	}

	@Test
	public void cancelStopsTheSending() throws Exception
	{
		MainScreen bob = bobOnline();
		// A 60,000,000-byte file keeps the transfer running long enough to cancel it after the
		// first progress.
		file("big", 60000000);
		Harness.mark();
		send(bob, "/c/big");
		new Harness()
		{
			boolean ok() { return StatusDisplay.instance.task instanceof FileTransferTask && StatusDisplay.instance.task.getProgress() > 0; }
		}.await();
		StatusDisplay.instance.commandAction(null, null);
		assertTrue(Harness.line("file incomplete big").indexOf(" of 60000000") > 0);
		assertNotSame(StatusDisplay.instance, Screens.getInstance().current());
		Screens.goBack();
	}

	@Test
	public void unreachablePeerAndMissingFile() throws Exception
	{
		MainScreen bob = bobOnline();
		UserInfo u = new UserInfo(bob.getInfo());
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		// Binding port 0 and closing the socket leaves a port with nothing listening, so the
		// direct connection fails.
		u.port = s.getLocalPort();
		s.close();
		bob.setInfo(u);
		file("f1", 10);
		send(bob, "/c/f1");
		assertEquals("R3 S3 T3 U3!", Harness.notice());
		Harness.mark();
		// After the failure, ordinary messages still go through the server.
		bob.sendMessage("still working", false);
		Harness.line("message 100001 -> 100002 type 1 \"still working\"");

		send(bob, "/c/none");
		assertTrue(Harness.notice().indexOf("FileNotFound") >= 0);
		Screens.goBack();
	}
}
