import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Backlight control through the MIDP 2.0 Display.flashBacklight
 */
public class TLightController {
    private static TLightController instance;
    private boolean available;
    private TLightController() {
        try {
            available = Class.forName("javax.microedition.lcdui.game.GameCanvas") != null;
        } catch (ClassNotFoundException e) {
            available = false;
        }
    }
    /**
     * @return TLightController
     */
    public static TLightController getInstance() {
        if (instance == null) {
            instance = new TLightController();
        }
        return instance;
    }
    /**
     * Whether the phone has the MIDP 2.0 backlight control (a MIDP 2.0 phone)
     * @return boolean
     */
    public boolean isAvailable() {
        return available;
    }
    /**
     * Switch the backlight on (until switched off) or off
     * @param midlet MIDlet
     * @param on boolean
     */
    public void setLight(MIDlet midlet, boolean on) {
        if (available) {
            Display.getDisplay(midlet).flashBacklight(on ? Integer.MAX_VALUE : 0);
        }
    }
}
