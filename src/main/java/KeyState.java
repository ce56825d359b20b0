import javax.microedition.lcdui.Canvas;

/** Describes the state of the numeric keys for the device, both
 * for the upside, and for the rest of the device.
 */
public final class KeyState {
    private static GameCanvas canvas;
    /**
     * A static bitmask shared by all instances; it is set on key presses and cleared only by
     * clearKeys, so several presses build up between clears.
     */
    private static int keyState;

    /**This constructor requires a reference to the canvas it represents (in order to call getGameAction()).
     * @param associatedCanvas The associated canvas for which we call the getGameAction() method.
     */
    public KeyState(GameCanvas associatedCanvas) {
        // Stores the canvas in a static field, so the most recently built instance wins.
        canvas = associatedCanvas;
    }

    /**Marks the key with the specified code, and its game action, as pressed in the key mask.
     * @param keyCode The key code for the key that it is pressed upon the moment of calling the method.
     */
    public static void recordKeyPress(int keyCode) {
        int gameAction = 0;

        try {
            // Some devices throw for codes that have no game action; those keys then set only
            // their key-code bits.
            gameAction = canvas.getGameAction(keyCode);
        } catch (RuntimeException re) {
            //  pass
        }

        switch (keyCode) {
        case Canvas.KEY_POUND:
            keyState |= 0x00000080;

            break;

        case Canvas.KEY_NUM0:
            keyState |= 0x00000040;

            break;

        case Canvas.KEY_STAR:
            keyState |= 0x00000020;

            break;

        case Canvas.KEY_NUM1:
            keyState |= 0x00000100;

            break;

        case Canvas.KEY_NUM2:
            // The digit keys 2, 4, 5, 6 and 8 also set the low direction and fire bits, so numpad
            // movement matches the joystick.
            keyState |= 0x00000201;

            break;

        case Canvas.KEY_NUM3:
            keyState |= 0x00000400;

            break;

        case Canvas.KEY_NUM4:
            keyState |= 0x00000804;

            break;

        case Canvas.KEY_NUM5:
            keyState |= 0x00001010;

            break;

        case Canvas.KEY_NUM6:
            keyState |= 0x00002008;

            break;

        case Canvas.KEY_NUM7:
            keyState |= 0x00004000;

            break;

        case Canvas.KEY_NUM8:
            keyState |= 0x00008002;

            break;

        case Canvas.KEY_NUM9:
            keyState |= 0x00010000;

            break;

        // -6, -7 and -8 are device key codes for the soft keys and clear, not MIDP constants.
        case -6: // left soft button
            keyState |= 0x00020000;

            break;

        case -7: // right soft button
            keyState |= 0x00040000;

            break;

        case -8: // clear
            keyState |= 0x80000000;

            break;

        default:
            break;
        }

        switch (gameAction) {
        case Canvas.FIRE:

            // The extra bit marks a fire coming from a key other than 5, so callers can tell a
            // dedicated key from the numpad.
            if (keyCode != Canvas.KEY_NUM5) {
                keyState |= 0x10000000;
            }

            keyState |= 0x00000010;

            break;

        case Canvas.LEFT:

            if (keyCode != Canvas.KEY_NUM4) {
                keyState |= 0x00400000;
            }

            keyState |= 0x00000004;

            break;

        case Canvas.RIGHT:

            if (keyCode != Canvas.KEY_NUM6) {
                keyState |= 0x00800000;
            }

            keyState |= 0x00000008;

            break;

        case Canvas.UP:

            if (keyCode != Canvas.KEY_NUM2) {
                keyState |= 0x00100000;
            }

            keyState |= 0x00000001;

            break;

        case Canvas.DOWN:

            if (keyCode != Canvas.KEY_NUM8) {
                keyState |= 0x00200000;
            }

            keyState |= 0x00000002;

            break;

        case Canvas.GAME_A:
            keyState |= 0x01000000;

            break;

        case Canvas.GAME_B:
            keyState |= 0x02000000;

            break;

        case Canvas.GAME_C:
            keyState |= 0x04000000;

            break;

        case Canvas.GAME_D:
            keyState |= 0x08000000;

            break;

        default:
            break;
        }
    }

    /** Wipes out all the entries, by resetting the key mask.
     */
    public static void clearKeys() {
        keyState = 0;
    }

    /**Returns the bits of the given mask that are set in the key state.
     ** @param keyIdentifier The key mask you are calling the method for.
     **/
    public static final int isKeyHeld(int keyIdentifier) {
        // Returns the matched bits, not a boolean; any nonzero result means at least one of the
        // keys is held.
        return keyState & keyIdentifier;
    }
}
