/*
 * On first start, the MIDlet switches the backlight on and builds Common before Displayable1; on
 * resume it only clears the paused flag, and pausing stops auto-play. Termination runs through run
 * on the display thread, reached by scheduleRun.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet for txt reader
 */
public class MIDlet1 extends MIDlet implements Runnable
{
    public static MIDlet1 instance;
    public static Displayable1 displayScreen;
    public static TCPMan codePageManager;
    public static Common commonInstance;
    public boolean paused = false;
    
   
    public MIDlet1() {
        System.gc(); 
        instance = this;
    }
    
   public void startApp() { 
       if (paused) {
            paused = false;
        } else {
            hxshared.gc();
            Common.setBacklight(true);
            commonInstance = new Common(); 
            hxshared.gc(); 
            displayScreen = new Displayable1(); 
        }
   } 
                                             
    public void pauseApp() {
        paused = true;
        displayScreen.stopAutoPlay();
    }

    public void destroyApp(boolean unconditional) {
        displayScreen.dispose();
        Display.getDisplay(this).setCurrent(null);
        displayScreen = null;
    }
    
     /**
     * Terminate MIDlet correctly
     */
    public static void quit() {
        // destroyApp disposes the screen before notifyDestroyed, and instance is cleared
        // afterwards, so nothing may use it once quit returns.
        MIDlet1.instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
      
    /**
     * Schedule termination of the MIDlet on the display thread
     */
     public static void scheduleRun() {
        // callSerially queues this MIDlet's run, which calls quit, so the exit happens on the
        // event thread after pending repaints are serviced.
        Display.getDisplay(instance).callSerially(instance);
    }
        
    public void run() {
        quit();
    }

}
