import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**The main application of the game, that is, the only one that will be loaded when the game is executed on the phone.
 * Its methods are called specifically by the MIDP environment.
 */
public class BigKahunaReef extends MIDlet{
    /** The one and only, super canvas of the game
     */
    public GameCanvas gameCanvas;

    /**
     * Stays empty unless the application descriptor supplies UNITYGAMECATALOGURL; openCatalog
     * passes it to platformRequest as it stands.
     */
    public static String catalogUrl = "";
    public static String version = "";
    public static boolean hasCatalogUrl = false;
    public static boolean cheatsEnabled = false;

    /**Default constructor for the game.
     */
    public BigKahunaReef() {
        hasCatalogUrl = false;
        cheatsEnabled = false;
        // hasCatalogUrl is set only when the property exists, so callers can hide the catalog
        // option instead of opening an empty URL.
        if (getAppProperty("UNITYGAMECATALOGURL") != null) {
            catalogUrl = getAppProperty("UNITYGAMECATALOGURL");
            hasCatalogUrl = true;
        }
        version = getAppProperty("MIDlet-Version");
        if (getAppProperty("Cheats") != null) {
            // Any value other than exactly "true" leaves cheats disabled.
            cheatsEnabled = getAppProperty("Cheats").equals("true");
        }
    }

    /**The starting point for the game. The first time it is called, it will initialize the supercanvas and start its thread.
     * Every call notifies the canvas that it is shown.
     */
    protected void startApp() {
        // startApp runs again after every resume from pauseApp, so the canvas and its thread are
        // created only on the first call.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
            Display display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
            gameCanvas.startThread();
        }

        gameCanvas.showNotify();
    }

    /**Called when the MIDlet is paused.
     */
    public void pauseApp() {
        if (gameCanvas != null)
            gameCanvas.pause();
    }

    /**Called when the MIDlet is destroyed, it will drop the canvas reference and notify the environment.
     * @param unconditional When this flag is true, the application is forced to exit, so consequently only appropriate actions should finalize.
     */
    public void destroyApp(boolean unconditional) {
        // Dropping the reference means a later startApp would build a fresh canvas and thread.
        gameCanvas = null;
        notifyDestroyed();
    }

    public final void openCatalog() {
        // Both exception kinds are swallowed, so a failed or unsupported request leaves the game
        // running without any notice.
        try {
            platformRequest(catalogUrl);
        } catch (ConnectionNotFoundException en) {
        } catch (Exception e) {
        }
    }
}
