/*
 * Starts the server and the MIDlet once for all tests, then drives updates by sending fake
 * soft-key presses and polling shared static state until the menu is back. The tests share the
 * record store, the served folder and Game's statics; the tests that change DatabaseClient.url
 * restore it in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in this JVM against the stand-in server, which serves a temporary folder, and
 * drives it with its soft keys.
 */
public class DatabaseUpdaterTest
{

	private static final String SERVER = "http://localhost:18080/";
	private static final String DATABASE = "RF2010_DB_K800_1M_EN_";
	private static File folder;

	@BeforeClass
	public static void start() throws Exception
	{
		folder = Files.createTempDirectory("db").toFile();
		// The server listens on port 18080 to match SERVER and serves the temporary folder.
		DatabaseServer.main(new String[] {"18080", folder.getPath()});
		File jad = File.createTempFile("updater", ".jad");
		// XPlayDWURL is the property the app reads into DatabaseClient.url.
		Files.write(jad.toPath(), ("MIDlet-1: Updater,,GloftRF10\nXPlayDWURL: " + SERVER + "\n").getBytes());
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "GloftRF10"});
		// startApp begins an update at launch, so waiting for the menu ensures that run is over
		// before any test starts.
		waitFor(() -> Game.inMenu);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 400 tries of 25 ms give about ten seconds before the assertion fails.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	// Serves only the database files of these versions.
	private static void serve(String... versions) throws Exception
	{
		// Deleting the previous test's files makes the list reply hold only these versions.
		for (File file : folder.listFiles())
		{
			file.delete();
		}
		for (String version : versions)
		{
			// For version 7 this writes RF2010_DB_K800_1M_EN_7 containing "data 7".
			Files.write(new File(folder, DATABASE + version).toPath(), ("data " + version).getBytes());
		}
	}

	// Runs the update from the menu's left soft key; returns the status that the menu then shows.
	private static String update(String... versions) throws Exception
	{
		serve(versions);
		// Clearing the status lets the wait tell this run's outcome apart from the previous one.
		Game.statusText = "";
		// Game maps -6 to KEY_LEFT_SOFT, which makes the menu start an update.
		Game.canvas.keyPressed(-6);
		waitFor(() -> Game.inMenu && !Game.statusText.equals(""));
		return Game.statusText;
	}

	@Test
	public void updateSavesNewDatabaseWithItsVersion() throws Exception
	{
		assertEquals(Game.texts[986], update("7"));
		RecordStore store = RecordStore.openRecordStore("RF10DB", false);
		assertEquals(1, store.getNumRecords());
		byte[] record = store.enumerateRecords(null, null, false).nextRecord();
		// The record begins with the version written by DataOutputStream.writeInt, which is
		// big-endian, matching ByteReader's default.
		assertEquals(7, new ByteReader(record).readInt());
		assertEquals("data 7", new String(record, 4, record.length - 4));
	}

	@Test
	public void updateEndsWithoutInstallWhenNothingNewIsServed() throws Exception
	{
		// The first run stores version 8, so the second run is served nothing newer. After that
		// come an empty folder and then a name whose version is not a number.
		update("8");
		assertEquals(Game.texts[985], update("8"));
		assertEquals(Game.texts[983], update());
		assertEquals(Game.texts[988], update("x"));
	}

	@Test
	public void unreachableServerShowsErrorUntilBackKey() throws Exception
	{
		// Nothing listens on port 1, so the connection fails quickly.
		DatabaseClient.url = "http://localhost:1/";
		try
		{
			Game.canvas.keyPressed(-6);
			waitFor(() -> DatabaseUpdater.state == 10);
		}
		finally
		{
			DatabaseClient.url = SERVER;
		}
		assertEquals(Game.texts[984], Game.errorText);
		// -7 is the right soft key; it leaves the error screen and brings back the menu with the
		// error as its status.
		Game.canvas.keyPressed(-7);
		waitFor(() -> Game.inMenu);
		assertEquals(Game.texts[984], Game.statusText);
	}

	@Test
	public void cancelKeyEndsDownloadThatNeverAnswers() throws Exception
	{
		// Takes the connection and never answers, so only the cancel key can end the download.
		ServerSocket silent = new ServerSocket(0);
		DatabaseClient.url = "http://localhost:" + silent.getLocalPort() + "/";
		try
		{
			Game.canvas.keyPressed(-6);
			waitFor(() -> DatabaseUpdater.state == 6 && DatabaseUpdater.subState == 1);
			// The press is repeated on every poll, because stateChanged drops pending keys and a
			// single press could be lost.
			waitFor(() ->
			{
				Game.canvas.keyPressed(-7);
				return Game.inMenu;
			});
		}
		finally
		{
			DatabaseClient.url = SERVER;
			silent.close();
		}
		assertEquals(Game.texts[981], Game.statusText);
	}

	@Test
	public void fetcherGetsAndPostsAndFailsWithNoServer() throws Exception
	{
		serve("5");
		try
		{
			for (int post = 0; post < 2; post++)
			{
				// GET and POST requests must both get the same reply.
				DatabaseClient.usePost = post == 1;
				HttpFetcher fetcher = new HttpFetcher();
				fetcher.start(SERVER, "get," + DATABASE + "5");
				waitFor(() -> !fetcher.busy);
				assertEquals("0\ndata 5", fetcher.result);
			}
		}
		finally
		{
			DatabaseClient.usePost = false;
		}
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.start("http://localhost:1/", "get,x");
		waitFor(() -> !fetcher.busy);
		// With no server, the fetcher marks itself failed and leaves result null.
		assertTrue(fetcher.failed);
		assertNull(fetcher.result);
		// A request started right after a reset must not be ended by the reset request's thread.
		try (ServerSocket silent = new ServerSocket(0))
		{
			fetcher.start("http://localhost:" + silent.getLocalPort() + "/", "get,x");
			// This gives the first request's thread time to block on the silent socket before the
			// reset.
			Thread.sleep(200);
			fetcher.reset();
			fetcher.start(SERVER, "get," + DATABASE + "5");
			waitFor(() -> !fetcher.busy);
		}
		// Closing the silent socket ends the first thread, and the result must still be the second
		// request's reply.
		assertEquals("0\ndata 5", fetcher.result);
	}
}
