/*
 * Downloads and installs a database as a state machine that advances by one runStep call per tick,
 * with state and subState held in statics. State 6 starts a download through dbStore and polls it.
 * State 7 installs the file and saves the data as a record. State 10 shows an error until the back
 * key is pressed, and state 11 returns to the menu. setState always restarts at subState 0, so
 * each state's case 0 runs first on entry.
 */
import javax.microedition.lcdui.Graphics;

public final class DatabaseUpdater extends Game {

	/**
	 * Changed only after an install reports success, and compared with downloadedVersion so the
	 * same version is not installed twice.
	 */
	public static int installedVersion = 0;
	public static int downloadedVersion = 0;
	
	public static int state = 0;
	public static int subState = 0;
	public static boolean loadingFlag = false;
	
	public static final int[] maxValues = new int[] {15,15,127};
	private static final int[] bitWidths = new int[] {4,4,4};
	public static int[] tabIndices = new int[] {0,1,2};
	// Letters cycled through by each numeric key.
	private static final char[][] chars = new char[][]
	{
		new char[] {'0'},
		new char[] {'1','_','.','@'},
		new char[] {'A','B','C','2'},
		new char[] {'D','E','F','3'},
		new char[] {'G','H','I','4'},
		new char[] {'J','K','L','5'},
		new char[] {'M','N','O','6'},
		new char[] {'P','Q','R','S','7'},
		new char[] {'T','U','V','8'},
		new char[] {'W','X','Y','Z','9'}
	};
	private static String[] name = new String[] {"","",""};
	private static StringBuffer inputBuffer = new StringBuffer("");
	private static int tickCount = 0;
	private static final int[] steps = new int[] {1,1,1};

	public static DatabaseClient dbStore;
	public static boolean dbDownloadable = false;
	
	public DatabaseUpdater()
	{
		
	}
	
	/**
	 * Stores the XPlayDWURL property as the download URL; dbDownloadable always ends false.
	 */
	public static void checkAppProperties()
	{
		GloftRF10.instance.getAppProperty("RF-HAS-DOWNLOADABLE-DB");
		DatabaseClient.url = GloftRF10.instance.getAppProperty("XPlayDWURL");
		GloftRF10.instance.getAppProperty("GGI");
		
		dbDownloadable = false;
	}
		
	public static void runStep()
	{
		tickCount++;
		
		switch (state)
		{
			case 0:
				break;
			
			case 1:
				break;
			
			case 2:
				break;

			case 3:
				break;
			
			case 4:
				break;
			
			case 5:
				break;

			// Download the database.
			case 6:
				
				switch(subState)
				{
					case 0:
						dbStore.startDownload(15, "RF2010_DB_K800_1M_EN");
						// Moving to subState 1 makes later ticks poll the download instead of
						// starting it again.
						setSubState(1);
						break;
						
					case 1:
						showStatus(texts[982], true, true, false);
						dbStore.updateDownload();
						
						// -1 while the request is still running.
						int errorCode = dbStore.getStatus();
						if (errorCode != -1)
						{
							// Status 0 is success, 31 returns to the menu with its own message,
							// and any other value goes to the error screen.
							if (errorCode == 0) {
								dbStore.finish();
								// The subState is set before the name is parsed, so a parse
								// failure's setState(11) overrides it.
								setSubState(2);
								
								try {
									// A name ending in "_12" gives 12; a non-numeric tail throws
									// and leads to state 11.
									downloadedVersion = parseTrailingNumber(dbStore.getFileName(0));
								} catch (Exception e) {
									e.printStackTrace();
									statusText = texts[988];
									setState(11);
								}
								
							} else if (errorCode == 31) {
								dbStore.finish();
								statusText = texts[983];
								setState(11);
							} else {
								// Other error.
								dbStore.finish();
								errorText = texts[984];
								setState(10);
							}
						}
						
						// The right soft key cancels even on the tick on which the transfer
						// finished.
						if (isKeyPressed(KEY_RIGHT_SOFT))
						{
							dbStore.cancel();
							statusText = texts[981];
							setState(11);
						}
						break;
						
					case 2:
						// Only a positive version that differs from the installed one is
						// installed; 0 or an equal version falls to subState 3.
						if (downloadedVersion > 0 && downloadedVersion != installedVersion) {
							showStatus(texts[992], false, true, false);
							setState(7);
						} else {
							setSubState(3);
						}
						break;
						
					case 3:
						// No version found or this version is already installed.
						statusText = texts[985];
						setState(11);
						break;
				}

				break;
				
			// Install the downloaded database.
			case 7:
				
				switch(subState)
				{
					case 0:
						dbStore.startInstall(dbStore.getFileName(0));
						setSubState(1);
						break;
					
					case 1:
						showStatus(texts[982], true, true, false);
						dbStore.updateInstall();
						
						int errorCode = dbStore.getStatus();
						if (errorCode != -1)
						{
							if (errorCode == 0) {
								// Recorded before the save in subState 2, so it stands even if
								// that save fails.
								installedVersion = downloadedVersion;
								setSubState(2);
							} else {
								// Other error.
								dbStore.finish();
								errorText = texts[984];
								setState(10);
							}
						}
						
						if (isKeyPressed(KEY_RIGHT_SOFT))
						{
							dbStore.cancel();
							statusText = texts[981];
							setState(11);
						}
						break;
						
					case 2:
						showStatus(texts[982], true, true, false);
						
						saveResult = Game.saveRecord(true, dbStore.downloadedData, "RF10DB", downloadedVersion);
						// subState 4 reads saveResult on the next tick; this state has no subState
						// 3.
						setSubState(4);
						selection = -1;
						
						break;
						
					case 4:
						updateSave();
						break;
				}
				
				break;
				
			case 8:
				break;
			
			case 9:
				break;
				
			case 10:
				updateErrorScreen();
				break;
				
			case 11:
				showStatus(texts[981], false, false, false);
				
				menuState = 6;
				returnToMenu();
				break;
		}
	}
	
	public static void setState(int newState)
	{
		state = newState;
		subState = 0;
		
		stateChanged();
	}
	
	private static void setSubState(int newState)
	{
		subState = newState;
		
		stateChanged();
	}
	
	/**
	 * Draws only when canPaint is set, at fixed positions for a 240 by 320 screen; each call
	 * advances the loading animation once, so calling it every tick animates it.
	 */
	static void showStatus(String msg, boolean showLoading, boolean showClearOption, boolean updateDownloadableOption) {
		if (canPaint) {
			beginDraw(true, true);
			graphics.setClip(0, 0, 240, 320);
			drawBackground();
			
			drawBox(13, 130, 210, 60);
			if (showLoading) {
				loadingAnim.update();
				loadingAnim.sprite.paintFrame(graphics, 113, 170, false, false, loadingAnim.frame, 0);
			}
			drawText(msg, 120, 140, 12, Graphics.HCENTER, 2, 4, -1);
			drawSoftKeys(texts[987], showClearOption, updateDownloadableOption);
		}
	}

	// Shows the outcome of the save made in state 7.
	private static void updateSave()
	{
		if (saveResult)
		{
			statusText = texts[986];
			setState(11);
		}
		else
		{
			errorText = texts[990];
			setState(10);
		}
	}

	// Shows errorText until the back key returns to the menu with it.
	private static void updateErrorScreen()
	{
		showStatus(errorText, false, true, false);
		if (isKeyPressed(KEY_RIGHT_SOFT))
		{
			statusText = errorText;
			setState(11);
		}
	}

	// Reads the number after the last '_' of a file name.
	private static int parseTrailingNumber(String str) throws Exception {
    	// With no '_' present, lastIndexOf gives -1, so the whole string is parsed.
    	int start = str.lastIndexOf('_');
    	return Integer.parseInt(str.substring(start+1));
    }
    
	
}
