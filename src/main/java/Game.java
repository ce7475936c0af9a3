import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The canvas: runs one tick of the updater or of the menu every 50 ms in its own thread and flushes
 * what was drawn. Holds the texts, the keys and the drawing helpers that the screens share.
 */
public class Game extends GameCanvas
	implements Runnable
{

	// The soft keys arrive as -6 (left) and -7 (right).
	public static final int KEY_LEFT_SOFT = 2048;
	public static final int KEY_RIGHT_SOFT = 4096;
	// The width of the status box that drawText wraps to.
	private static final int BOX_WIDTH = 210;

	public static Game canvas;
	public static Graphics graphics;
	public static boolean canPaint = false;
	public static String[] texts = new String[1000];
	public static String statusText = "";
	public static String errorText = "";
	public static Animation loadingAnim;
	public static boolean saveResult;
	public static int selection;
	public static int menuState;
	public static boolean inMenu = false;
	private static int keys;
	private static int pendingKeys;

	public Game()
	{
		// False keeps key events going to keyPressed, the only way keys reach the ticks.
		super(false);
		canvas = this;
		setFullScreenMode(true);
		try
		{
			loadingAnim = new Animation(new FrameSprite(Image.createImage("/loading.png"), 8));
			Reader in = new InputStreamReader(getClass().getResourceAsStream("/texts.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			// One line a text: its index, a space, the text.
			for (int c = in.read(); c != -1; c = in.read())
			{
				// A last line with no '\n' is never stored; a '\r' before a '\n' stays in the
				// text.
				if (c != '\n')
				{
					line.append((char) c);
					continue;
				}
				String text = line.toString();
				int space = text.indexOf(' ');
				// The index must be 0 to 999; a line with no space or no number throws and leaves
				// all later texts null.
				texts[Integer.parseInt(text.substring(0, space))] = text.substring(space + 1);
				line.setLength(0);
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void run()
	{
		while (true)
		{
			// keyPressed runs on another thread, so the swap is locked to lose no press that comes
			// mid-tick.
			synchronized (Game.class)
			{
				keys = pendingKeys;
				pendingKeys = 0;
			}
			if (!inMenu)
			{
				DatabaseUpdater.runStep();
			}
			// Checked again, so that the menu is drawn on the tick that returns to it.
			if (inMenu)
			{
				updateMenu();
			}
			// Flushes only between showNotify and hideNotify, while the canvas is shown.
			if (canPaint)
			{
				flushGraphics();
			}
			try
			{
				Thread.sleep(50L);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	// The menu shows the outcome of the last update; its left soft key runs the update again.
	private static void updateMenu()
	{
		if (isKeyPressed(KEY_LEFT_SOFT))
		{
			inMenu = false;
			// The same state that startApp begins the first update with.
			DatabaseUpdater.setState(6);
		}
		else
		{
			DatabaseUpdater.showStatus(statusText, false, false, true);
		}
	}

	public static void returnToMenu()
	{
		inMenu = true;
		// Keys pressed during the update must not act on the menu.
		stateChanged();
	}

	protected void showNotify()
	{
		canPaint = true;
	}

	protected void hideNotify()
	{
		canPaint = false;
	}

	protected void keyPressed(int keyCode)
	{
		synchronized (Game.class)
		{
			// Only the soft keys are kept, as bits, so several presses in one tick add up.
			pendingKeys |= keyCode == -6 ? KEY_LEFT_SOFT : keyCode == -7 ? KEY_RIGHT_SOFT : 0;
		}
	}

	/**
	 * True for a key pressed since the last tick.
	 */
	public static boolean isKeyPressed(int key)
	{
		return (keys & key) != 0;
	}

	/**
	 * Drops the keys pressed so far, so that the next screen does not read them again.
	 */
	public static void stateChanged()
	{
		synchronized (Game.class)
		{
			keys = 0;
			pendingKeys = 0;
		}
	}

	public static void beginDraw(boolean resetOrigin, boolean resetClip)
	{
		// One Graphics is kept for all draws, so its translation and clip last from one draw to
		// the next; hence the resets.
		if (graphics == null)
		{
			graphics = canvas.getGraphics();
		}
		if (resetOrigin)
		{
			// translate is relative, so taking off the current offset puts the origin back at 0,
			// 0.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		}
		if (resetClip)
		{
			graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		}
	}

	public static void drawBackground()
	{
		graphics.setColor(0x000000);
		// A fixed 240 by 320 screen, whatever the canvas size; the soft key labels assume it too.
		graphics.fillRect(0, 0, 240, 320);
	}

	public static void drawBox(int x, int y, int w, int h)
	{
		graphics.setColor(0x203060);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xFFFFFF);
		// drawRect covers one pixel more than its width and height, so w - 1 outlines exactly w by
		// h.
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Draws text wrapped at spaces to the status box less padding on each side, maxLines lines at
	 * most, each lineHeight plus padding below the last; anchor is the horizontal anchor (1:
	 * Graphics.HCENTER) and color an RGB value (-1: white).
	 */
	public static void drawText(String text, int x, int y, int lineHeight, int anchor, int maxLines, int padding, int color)
	{
		Font font = graphics.getFont();
		graphics.setColor(color);
		int start = 0;
		for (int line = 0; line < maxLines && start < text.length(); line++)
		{
			int end = text.length();
			// Backs off to the last space, or by one character when there is none after start; end
			// > start + 1 keeps at least one character a line, so a word wider than the box is
			// cut. With padding 5 a line may take 200 pixels.
			while (end > start + 1 && font.substringWidth(text, start, end - start) > BOX_WIDTH - 2 * padding)
			{
				int space = text.lastIndexOf(' ', end - 1);
				end = space > start ? space : end - 1;
			}
			graphics.drawSubstring(text, start, end - start, x, y + line * (lineHeight + padding), anchor | Graphics.TOP);
			// Spaces at the break are skipped so the next line does not start with one.
			for (start = end; start < text.length() && text.charAt(start) == ' '; start++)
			{
			}
		}
	}

	/**
	 * Draws label on the right soft key (cancel or back) when showClearOption is set, and the left
	 * soft key that starts an update when updateDownloadableOption is set.
	 */
	public static void drawSoftKeys(String label, boolean showClearOption, boolean updateDownloadableOption)
	{
		graphics.setColor(0xFFFFFF);
		if (showClearOption)
		{
			graphics.drawString(label, 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (updateDownloadableOption)
		{
			graphics.drawString(texts[989], 4, 318, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Writes the version and then the data as one record of the record store; replace first deletes
	 * what the store held. False when the store could not be written.
	 */
	public static boolean saveRecord(boolean replace, byte[] data, String store, int version)
	{
		try
		{
			if (replace)
			{
				try
				{
					// Deleting a store that does not exist throws; that is ignored so the first
					// save with replace still works.
					RecordStore.deleteRecordStore(store);
				}
				catch (Exception e)
				{
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// DataOutputStream writes the version big-endian in the first 4 bytes.
			out.writeInt(version);
			out.write(data);
			// Without replace, the record is added beside those the store already holds.
			RecordStore records = RecordStore.openRecordStore(store, true);
			records.addRecord(bytes.toByteArray(), 0, bytes.size());
			records.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
