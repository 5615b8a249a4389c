/*
 * Entry point for the app: the first startApp call stores this instance in a static field, fetches
 * the Display and builds the MainCanvas. Later resume calls skip all of that because display is
 * already set.
 */
package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class GameMIDlet extends MIDlet {
   
	public Display display;
	public static GameMIDlet instance;   			

    public void startApp() {
        if (display == null) {
        	instance = this;
            display = Display.getDisplay(this);
          
            new MainCanvas();
            
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
