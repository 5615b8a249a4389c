package unnamed;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Image;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a test class on a phone: the MIDlet is started in MicroEmulator (its headless host, in this
 * JVM, one per test class) as the README's start command starts it, and the test class is loaded
 * below the MIDlet's class loader, so it sees the very classes and statics the running game uses.
 * The helpers give keys and taps through MicroEmulator's display, as the device does.
 */
public class Phone extends BlockJUnit4ClassRunner {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public Phone(Class<?> test) throws Exception {
		super(load(test));
	}

	/**
	 * Starts the MIDlet only when none runs yet, so later test classes share that one game.
	 */
	private static Class<?> load(Class<?> test) throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad",
					"target/classes/META-INF/MANIFEST.MF", "core.GameMIDlet" });
		}
		ClassLoader game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		URL tests = Phone.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader host = Phone.class.getClassLoader();
		// Each test class gets a new loader. Phone is loaded again through it, so the helpers a
		// test calls reach the game's own MainCanvas and statics.
		return new URLClassLoader(new URL[] { tests }, host) {
			// Test classes are this loader's own, the game's classes the MIDlet's, the rest (JUnit,
			// MicroEmulator, MIDP) the host's.
			protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null) {
					return loaded;
				}
				try {
					return findClass(name);
				} catch (ClassNotFoundException notATest) {
					// Classes not found in the test directory are taken from the MIDlet's loader
					// for the game packages and from the host for everything else.
					return (name.startsWith("unnamed.") || name.startsWith("core.") ? game : host).loadClass(name);
				}
			}
		}.loadClass(test.getName());
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the display's event thread has handed on the events given so far. */
	private static void delivered() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// callSerially runs after the events queued before it, so the flag shows those events are
		// handed on.
		display().getDisplay().callSerially(() -> done.set(true));
		until("the events are handed on", done::get);
	}

	/**
	 * Press and release go in together, so no key stays held. Use hold and release for a held key.
	 */
	public static void press(int key) throws Exception {
		display().keyPressed(key);
		display().keyReleased(key);
		delivered();
	}

	public static void hold(int key) throws Exception {
		display().keyPressed(key);
		delivered();
	}

	public static void release(int key) throws Exception {
		display().keyReleased(key);
		delivered();
	}

	public static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		delivered();
	}

	/** Waits, with a bound, until the condition holds. */
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		// A 30 s bound. A timeout names the game methods the screen threads are in.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what + "; the game is in " + where());
			}
			Thread.sleep(5);
		}
	}

	/** The game's methods that the screen threads run, innermost first. */
	private static String where() {
		StringBuilder methods = new StringBuilder();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads named "screen" are listed, that is the ones start makes. substring(8)
			// drops "unnamed.".
			if (thread.getName().equals("screen")) {
				for (StackTraceElement frame : thread.getStackTrace()) {
					if (frame.getClassName().startsWith("unnamed.")) {
						methods.append(frame.getClassName().substring(8)).append('.').append(frame.getMethodName()).append(' ');
					}
				}
			}
		}
		return methods.toString();
	}

	/** The canvas thread that runs the intro screens one after another. */
	public static Thread introThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Returns null when no thread runs MainCanvas.run. runs accepts null, runsOutside does
			// not.
			if (runs(thread, "unnamed.MainCanvas.run")) {
				return thread;
			}
		}
		return null;
	}

	/** True when the thread is inside the given method, e.g. "unnamed.TitleScreen.run". */
	public static boolean runs(Thread thread, String method) {
		if (thread != null) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (method.equals(frame.getClassName() + "." + frame.getMethodName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the thread runs the method and none of the inner methods that the pattern names
	 * above it on its stack.
	 */
	public static boolean runsOutside(Thread thread, String method, String inner) {
		// Frames come innermost first, so an inner match returns false before the method's own
		// frame is reached.
		for (StackTraceElement frame : thread.getStackTrace()) {
			String name = frame.getClassName() + "." + frame.getMethodName();
			if (name.equals(method)) {
				return true;
			}
			if (name.matches(inner)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Waits until the thread reads keys in the method itself: not in a dialog that it opened, nor
	 * in clearKeys, which drops the key that arrives while it runs.
	 */
	public static void waitIn(Thread thread, String method) throws Exception {
		until("the thread reads keys in " + method, () -> runsOutside(thread, method,
				"unnamed\\.(MainCanvas\\.clearKeys|MessageScreen\\.run|LevelUpScreen\\.run|GameScene\\.confirmDialog|LittleGameScreen\\.play)"));
	}

	/** Starts the title screen as the intro does and waits for its menu, past the title animation. */
	public static Thread startTitle(MenuScreen title) throws Exception {
		Thread screen = start(() -> title.run());
		until("the title animation", () -> runs(screen, "unnamed.MenuScreen.showTitle"));
		// Any key ends the title animation.
		press(FIRE);
		titleMenu(screen);
		return screen;
	}

	/** Waits until the title menu that the thread runs reads keys. */
	public static void titleMenu(Thread screen) throws Exception {
		until("the title menu", () -> runsOutside(screen, "unnamed.MenuScreen.run",
				"unnamed\\.(MenuScreen\\.showTitle|MenuScreen\\$1.*|ScreenEffects.*|GameScene.*|MainCanvas\\.clearKeys)"));
	}

	/** The frame that called the method on the thread's stack, or null. */
	private static StackTraceElement caller(Thread thread, String method) {
		StackTraceElement[] frames = thread.getStackTrace();
		// Frames run innermost first, so frames[i + 1] is the caller.
		for (int i = 0; i + 1 < frames.length; i++) {
			if (method.equals(frames[i].getClassName() + "." + frames[i].getMethodName())) {
				return frames[i + 1];
			}
		}
		return null;
	}

	/** Waits for the thread's dialog box showing the text image. */
	public static void seen(Thread thread, String image) throws Exception {
		waitIn(thread, "unnamed.MessageScreen.run");
		until("the message " + image, () -> shows(image));
	}

	/** Answers the thread's dialog box showing the text image with fire. */
	public static void answer(Thread thread, String image) throws Exception {
		seen(thread, image);
		StackTraceElement message = caller(thread, "unnamed.MessageScreen.run");
		give(FIRE);
		// The caller frame includes its line, so a new dialog opened from another line also counts
		// as the old one closing.
		until("the message closes", () -> !message.equals(caller(thread, "unnamed.MessageScreen.run")));
	}

	/** Presses a key and waits until the game has read it. */
	public static void give(int key) throws Exception {
		press(key);
		// lastKeyCode going back to 0 is taken as the game having read the key.
		until("the key is read", () -> MainCanvas.instance.lastKeyCode == 0);
	}

	/**
	 * Holds the intro thread while it sleeps in its first screen, as MenuScreen holds it while a
	 * game runs, so a screen that a test starts is the only one that reads the keys.
	 */
	@SuppressWarnings("deprecation")
	public static void parkIntro() throws Exception {
		Thread intro = introThread();
		while (true) {
			until("the intro waits in the title screen", () -> runs(intro, "unnamed.TitleScreen.run")
					&& intro.getStackTrace()[0].getMethodName().equals("sleep"));
			// The thread may have left sleep between the check and the suspend. In that case it is
			// resumed and the wait repeats.
			intro.suspend();
			if (intro.getStackTrace()[0].getMethodName().equals("sleep")) {
				return;
			}
			intro.resume();
		}
	}

	/** Runs a screen's loop in its own thread, as the canvas thread would. */
	public static Thread start(Runnable screen) {
		Thread thread = new Thread(screen, "screen");
		// Daemon, so a screen that never ends cannot keep the JVM alive. The name "screen" is what
		// where looks for.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** The colour of a pixel of an image resource. */
	public static int colourOf(String image, int x, int y) throws Exception {
		int[] rgb = new int[1];
		Image.createImage(image).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops alpha so the value compares with plain 0xRRGGBB colours.
		return rgb[0] & 0xffffff;
	}

	/** True when the dialog box on screen shows the text image, drawn at the girl box's +82,+58. */
	public static boolean shows(String image) throws Exception {
		// Compares a single pixel, at (117, 139) on 240x320. Images that share that colour cannot
		// be told apart.
		return pixel((MainCanvas.screenWidth - 172) / 2 + 83, (MainCanvas.screenHeight - 160) / 2 + 59) == colourOf(image, 0, 0);
	}

	/** The colour of one screen pixel, read from what the canvas last flushed. */
	public static int pixel(int x, int y) {
		// Repaints the canvas into a new image on every call.
		Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
		MainCanvas.instance.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
