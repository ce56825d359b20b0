import javax.microedition.lcdui.Canvas;

/** The canvas that GameCanvas draws on; the phone's Canvas gives it everything it needs.
 */
public abstract class BaseCanvas extends Canvas {
}
