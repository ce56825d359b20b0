/*
 * Runs the game's main loop on its own thread: each frame updates the current gameState, draws it
 * into a fixed 128x128 off-screen image, then repaints the canvas by copying that image. gameState
 * 0 is the menu, 1 is board play, and 2 is a start-up spread over several frames that creates the
 * buffer and store, then fonts and text, then the game objects. Most state is static so other
 * classes reach the buffer, fonts and text tables directly. loadFonts fills charToIndex, which
 * loadText uses to patch the version into the text, so fonts must load before text.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static byte[] textBytes;
	public static short[] textOffsets;
	public static int[] charToIndex;
	public static int[] indexToChar;
	public static String loadedText = "";
	public static int screenWidth,
		screenHeight;
	public static Graphics offGraphics;
	private static Image offImage;
	private boolean paused = false;
	public static boolean redrawPending = false;
	private static boolean stopRequested = false;
	public static int storeStatus = 0;
	public static byte gameState;
	public static int frameCounter;
	public static int initStep = 0;
	public static Random random = new Random(System.currentTimeMillis());
	public Thread gameThread;
	public static BigKahunaReef midlet;
	public static BitmapFont highFont,
		font;
	public static BoardGame board;
	public static MenuCursor menu;
	public static KeyState keyHandler;
	public static GameCanvas instance;
	public static SpriteManager sprites;
	public static MidiPlayer music;
	public static boolean gameEnded,
		backRequested,
		leftSoftKeySelects;
	public static int selectKey,
		backKey;
	private boolean refreshRequested = false;
	boolean hidden = false;
	private boolean threadFinished = true;
	private boolean stopThread = false;
	private long lastKeyTime;

	/**
	 * gameState 2 with initStep 0 makes the first update perform initialisation. Setting
	 * lastKeyTime here makes keyPressed drop presses in the first 120 ms.
	 */
	public GameCanvas(BigKahunaReef midlet)
	{
		keyHandler = new KeyState(this);
		instance = this;
		GameCanvas.gameEnded = false;
		GameCanvas.midlet = midlet;
		leftSoftKeySelects = true;
		// leftSoftKeySelects is always true here, so selectKey is the left soft key (0x20000) and
		// backKey the right one (0x40000).
		backKey = !leftSoftKeySelects ? 0x20000 : 0x40000;
		selectKey = !leftSoftKeySelects ? 0x40000 : 0x20000;
		initStep = 0;
		gameState = 2;
		this.lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * The buffer size is fixed rather than taken from the display, and the loop retries until
	 * image creation succeeds, so start-up blocks while allocation keeps failing.
	 */
	private void initOffscreen()
	{
		setFullScreenMode(true);

		screenWidth = 128;
		screenHeight = 128;

		boolean error;
		do
		{
			error = false;
			try
			{
				offImage = Image.createImage(screenWidth, screenHeight);
			}
			catch (Throwable e)
			{
				error = true;
			}
		}
		while (error);

		offGraphics = offImage.getGraphics();
		offGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Runs on the third start-up frame. startMenu then sets gameState 0, so initialisation is
	 * never repeated. Music follows saved option 1.
	 */
	private void initGame()
	{
		sprites = new SpriteManager(this);
		board = new BoardGame();
		menu = new MenuCursor();
		MenuCursor.returnToState(SaveStore.getLanguage());
		music = GameImages.getSoundManager();
		if (SaveStore.hasOption(1))
		{
			music.setEnabled(true);
		}
		else
		{
			music.setEnabled(false);
		}
		storeStatus = SaveStore.selectSlot(-1);
		startMenu();
	}

	public static void ensureBoard()
	{
		if (board == null)
		{
			board = new BoardGame();
		}
	}

	/**
	 * Each pass updates, renders and repaints unless paused, then sleeps the rest of the frame: a
	 * 30 ms pass sleeps 50 ms, and an overrun pass does not sleep. Any exception, including an
	 * interrupted sleep, ends the loop.
	 */
	public final void run()
	{
		stopRequested = false;
		try
		{
			while (!stopRequested)
			{
				long curTime = System.currentTimeMillis();
				if (!paused)
				{
					update();
					render();
					// hideNotify can set paused from the system thread while update and render
					// run, so it is checked again before repainting.
					if (!paused)
					{
						repaint();
						serviceRepaints();
					}
				}
				// pause and quit set this flag, and it is handled even while paused, so the board
				// is resumed and keys cleared once after the canvas is hidden.
				if (refreshRequested)
				{
					refreshRequested = false;
					if (board != null)
					{
						board.resume();
					}
					KeyState.clearKeys();
				}
				if (stopThread)
				{
					stopRequested = true;
				}
				// about 12 FPS, 80 ms per frame
				long sleepTime;
				if ((sleepTime = 80L - (System.currentTimeMillis() - curTime)) > 0L)
				{
					Thread.sleep(sleepTime);
				}
			}
		}
		catch (Exception e)
		{}
		music.release();
		// threadFinished is set first so the wait loop in stopThreadAndWait, called from this same
		// thread, exits at once.
		threadFinished = true;
		stopThreadAndWait();
		midlet.destroyApp(true);
	}

	public final void paint(Graphics g)
	{
		// offImage does not exist until the first start-up step runs.
		if (gameState == 2 && initStep == 0)
		{
			return;
		}
		if (!paused)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(offImage, 0, 0,Graphics.LEFT|Graphics.TOP);
			// In menu state 26 the sprites are drawn straight onto the screen over the copied
			// buffer.
			if (gameState == 0 && MenuCursor.state == 26)
			{
				SpriteManager.draw(g);
			}
		}
	}

	public static void drawImage(Image img, int x, int y)
	{
		if (img != null)
		{
			offGraphics.drawImage(img, x, y,Graphics.LEFT|Graphics.TOP);
		}
	}

	public static void setClip(int x, int y, int width, int height)
	{
		offGraphics.setClip(x, y, width, height);
	}
	
	/**
	 * The hidden flag is read when the board exits, where it restarts the board instead of showing
	 * a menu.
	 */
	protected final synchronized void hideNotify()
	{
		hidden = true;
		pause();
	}
	
	/**
	 * Only clears paused, because pause already requested the refresh.
	 */
	protected final void showNotify()
	{		
		paused = false;
	}

	public final void keyPressed(int keyCode)
	{
		// lastKeyTime is only set in the constructor, so this filter applies just to the first 120
		// ms.
		if (System.currentTimeMillis() - this.lastKeyTime < 120L)
			return;
			
		if (keyHandler != null)
			KeyState.recordKeyPress(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{}

	public final void startThread()
	{
		// The thread is created once; threadFinished goes false so stopThreadAndWait waits for run
		// to end.
		threadFinished = false;
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final void pause()
	{
		// Repeated calls do nothing. redrawPending makes the next board frame pause the board.
		if (!paused)
		{
			paused = true;
			refreshRequested = true;
			redrawPending = true;
		}
	}

	private void stopThreadAndWait()
	{
		pause();
		this.stopThread = true;		
		while (!this.threadFinished)
		{
			Thread.yield();
		}
		if (gameThread != null)
		{
			gameThread = null;
		}
	}

	/**
	 * Only sets flags; the loop stops after the current pass, and refreshRequested makes that pass
	 * resume the board and clear keys first.
	 */
	public static void quit()
	{
		stopRequested = true;
		instance.refreshRequested = true;
		instance.stopThread = true;
	}

	private void update()
	{
		// Wraps the counter back to 0 when incrementing overflows it.
		if (++frameCounter < 0)
		{
			frameCounter = 0;
		}
		// sprites is null until initGame, so sprite movement is skipped during start-up.
		if (gameState != 2)
		{
			sprites.tick();
		}
		switch (gameState)
		{
			case 0:
				// redrawPending survives only in these menu states.
				if (MenuCursor.state != 30 &&
					MenuCursor.state != 2 &&
					MenuCursor.state != 3 &&
					MenuCursor.state != 25 &&
					MenuCursor.state != 33)
				{
					redrawPending = false;
				}
				menu.update();
				if (menu.finished)
				{
					menu.finished = false;
					music.release();
					music.stop();
					startBoard();
				}
				break;
			case 1:
				// The return also skips clearKeys at the end, so keys pressed this frame remain
				// for the next.
				if (redrawPending)
				{
					redrawPending = false;
					board.pause();
					board.levelLoaded = false;
					return;
				}
				board.update();
				// levelLoaded signals board exit here. The flags are tested in priority order
				// (back, game ended, level complete, hidden), with menu state 25 as the fallback.
				if (board.levelLoaded)
				{				
					board.levelLoaded = false;
					startMenu();
					if (backRequested)
					{
						backRequested = false;
						MenuCursor.setState(21);
					}
					else if (gameEnded)
					{
						gameEnded = false;
						MenuCursor.setState(1);
						menu.loadSave();
					}
					else if (board.levelComplete)
					{
						MenuCursor.setState(33);
					}
					else if (hidden)
					{
						hidden = false;
						startBoard();
					}
					else
					{
						MenuCursor.setState(25);
					}
					offGraphics.setClip(0, 0, screenWidth, screenHeight);
				}
				break;
			case 2:
				// Step 0 builds the buffer and opens the store, step 1 loads fonts and text, and
				// the next frame creates the game objects.
				if (initStep == 0)
				{
					initOffscreen();
					SaveStore.openOrCreateStore();
					initStep = 1;
					break;
				}
				if (initStep == 1)
				{
					loadFonts("/font/font.properties");
					setLanguage(SaveStore.getLanguage());
					initStep = 2;
					break;
				}
				initGame();
				break;
		}
		// Clearing keys each frame makes a press count for one frame only.
		if (gameState != 2)
		{
			KeyState.clearKeys();
		}
	}

	private static void render()
	{
		switch (gameState)
		{
			case 0:
				menu.paint();
				return;
			case 1:
				board.paint();
				break;
			case 2:
				// Text is drawn only once fonts exist, from step 2 on.
				if (initStep > 1)
				{
					drawTitle();
					return;
				}
		}
	}

	public static void startBoard()
	{
		GameImages.collectGarbageAfterLoad();
		GameImages.loadGameImages();
		GameCanvas.gameState = 1;
		music.release();
	}

	public static void startMenu()
	{
		// Menu images are swapped in only when leaving a screen other than 0.
		if (MenuCursor.state != 0)
		{
			GameImages.collectGarbageAfterUnload();
			GameImages.loadMenuImages();
		}
		GameCanvas.gameState = 0;
	}

	public static void setLanguage(byte n)
	{
		// Unknown codes fall back to the English file, but the code itself is still saved.
		switch (n)
		{
			case 1:
				loadText("/text/en.dat");
				break;
			case 2:
				loadText("/text/de.dat");
				break;
			case 3:
				loadText("/text/es.dat");
				break;
			case 4:
				loadText("/text/fr.dat");
				break;
			case 5:
				loadText("/text/it.dat");
				break;
			default:
				loadText("/text/en.dat");
		}
		SaveStore.setLanguage(n);
	}

	private static void drawTitle()
	{
		// Drawn with its centre argument at the buffer centre (64, 64).
		font.draw(GameCanvas.offGraphics, screenWidth >> 1, screenHeight >> 1, 160);
	}

	/**
	 * Format: four skipped header bytes, a short text byte count, a short offset count, the text
	 * bytes, then one short per offset. Any exception closes the stream and leaves the tables as
	 * far as they were read.
	 */
	private static void loadText(String path)
	{
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			short size0 = stream.readShort();
			short size1 = stream.readShort();
			textBytes = new byte[size0];
			stream.readFully(textBytes);
			textOffsets = new short[size1];
			for (int i = 0; i < textOffsets.length; i++)
			{
				textOffsets[i] = stream.readShort();
			}
			stream.close();
			// the "X.X.X" placeholder in the first text is replaced by the version string
			String label = BitmapFont.getString(BitmapFont.getOffset(0));
			int index = label.indexOf("X.X.X");
			// Each version character is written as its font index at textOffsets[0] plus the
			// placeholder position plus i.
			short zeroOffset = textOffsets[0];
			char[] label_chars = BigKahunaReef.version.toCharArray();
			for (int i = 0; i < BigKahunaReef.version.length(); i++)
			{
				textBytes[zeroOffset + index + i] = (byte)charToIndex[label_chars[i]];
			}
		}
		catch (Exception e)
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			catch (Exception error3)
			{}
		}
	}

	/**
	 * path names only the character-order file; both font images and data use fixed paths.
	 */
	private static void loadFonts(String path)
	{
		highFont = new BitmapFont("/pics/bkrfont_high_f500i.png", "/font/bkrfont_high_f500i.dat");
		font = new BitmapFont("/pics/bkrfont_f500i.png", "/font/bkrfont_f500i.dat");
		DataInputStream stream = null;
		try
		{
			charToIndex = new int[300];
			indexToChar = new int[300];
			stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			// Index 1 is newline and index 2 is space. Each byte of the file takes the next index
			// from 4 up: a first byte 'A' (65) gives charToIndex[65] = 4 and indexToChar[4] = 65,
			// and loadedText collects the characters in file order.
			int nIndex = 2 + 2;
			charToIndex[32] = 2;
			indexToChar[2] = 32;
			indexToChar[1] = 10;

			int code;
			while ((code = stream.read()) != -1)
			{
				charToIndex[code] = nIndex;
				indexToChar[nIndex] = code;
				nIndex++;
				loadedText = new StringBuffer().append(loadedText).append((char) code).
					toString();
			}
			stream.close();
		}
		catch (Exception e)
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			catch (Exception error3)
			{}
		}
	}
}
