/*
 * Listens for platform messages, starts a title menu, moves up to entry 4 and fires it, then
 * checks that the MIDlet leaves and that a message carrying the portal address is reported.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import core.GameMIDlet;

@RunWith(Phone.class)
public class WebsiteTest {

	@Test
	public void theWebsiteEntryAsksThePlatformToOpenThePortalAndExits() throws Exception {
		Vector<String> messages = new Vector<String>();
		// Added before the menu starts, so the request message cannot be missed.
		Message.addListener((level, title, text, error) -> messages.addElement(text));
		parkIntro();
		MenuScreen title = new MenuScreen(MainCanvas.instance, MainCanvas.graphics);
		startTitle(title);
		give(UP);
		until("entry 4", () -> title.logo.currentFrame == 4);
		give(FIRE);
		until("the MIDlet exits", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
		until("the request", () -> messages.toString().contains("http://portal.example/"));
	}
}
