/*
 * Starts the app: creates the updater canvas and its database client, shows the canvas, runs its
 * tick loop in a new thread and begins an update at once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the canvas and begins the database update.
 */
public final class GloftRF10 extends MIDlet
{

	public static GloftRF10 instance;

	protected void startApp()
	{
		instance = this;
		DatabaseUpdater.checkAppProperties();
		DatabaseUpdater.dbStore = new DatabaseClient();
		Game game = new DatabaseUpdater();
		Display.getDisplay(this).setCurrent(game);
		new Thread(game).start();
		// This is the same state the menu's left soft key sets.
		DatabaseUpdater.setState(6);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
