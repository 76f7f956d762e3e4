/*
 * Runs one polling thread while a task is attached: every 200 ms it copies the task's progress
 * into the gauge, until the task completes or times out. show and the thread share the class lock,
 * so pointing a running display at another task just swaps the task and the title.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * The one progress screen: a gauge that follows the task's getProgress. Cancel sends the task
 * event 2, completion event 1. Showing it again points it at another task.
 */
public final class StatusDisplay extends Form implements CommandListener, Runnable
{
	static StatusDisplay instance;
	private final Gauge gauge = new Gauge(null, false, 100, 0);
	private final Command cancel = new Command(Texts.get("r"), Command.CANCEL, 1);
	ProtocolHandler task;

	private StatusDisplay()
	{
		super(null);
		append(gauge);
		addCommand(cancel);
		setCommandListener(this);
	}

	public static synchronized void show(String title, ProtocolHandler task)
	{
		if (instance == null) instance = new StatusDisplay();
		boolean idle = instance.task == null;
		instance.setTitle(Texts.get(title));
		instance.task = task;
		if (idle)
		{
			Screens.getInstance().show(instance);
			new Thread(instance).start();
		}
	}

	public void run()
	{
		while (true)
		{
			ProtocolHandler t;
			synchronized (StatusDisplay.class)
			{
				t = task;
				if (t == null) return;
				// Clearing task here ends the loop after this pass, and it lets the next show
				// start a new thread.
				if (t.isComplete() || t.isTimedOut()) task = null;
			}
			// Clamped to 0..100, the gauge's range; the last task's value is still shown after
			// task is cleared.
			gauge.setValue(Math.max(0, Math.min(100, t.getProgress())));
			if (task != null)
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
				}
			}
			else if (t.isComplete())
			{
				t.onEvent(1);
			}
			else
			{
				// On a timeout the screen is closed. On completion it stays open and only event 1
				// is sent.
				Screens.getInstance().hide(this);
			}
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		ProtocolHandler t = task;
		if (t != null) t.onEvent(2);
	}
}
