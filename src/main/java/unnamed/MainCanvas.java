/*
 * Full-screen game canvas that owns the shared Graphics and runs the game's screens in order on
 * its own thread: title, wav info, logo, then menu, each blocking until it is done. Before that,
 * it reads the screen size and a device type from a bundled data file, and the device type then
 * decides how key codes are translated. Key and touch handlers store one pending code in
 * lastKeyCode. getKeyStates and getMappedKey read and clear that code, so each press is consumed
 * by a single read.
 */
package unnamed;

import core.GameMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Defaults, kept when /file/initdata cannot be read.
     */
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    /**
     * Read from the data file; it selects the key translation in getKeyStates (values 1 to 4) and
     * getMappedKey (values 0 to 4).
     */
    public byte deviceType;
    public boolean configFlag;
    /**
     * Set in init and shared through statics with every screen this class starts.
     */
    public static Graphics graphics;
    public static MainCanvas instance;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Single pending key code, 0 when none; a new press overwrites one that has not been read yet.
     */
    public int lastKeyCode;

    // Touch areas: left soft key, right soft key, and two top corners
    public short[][] touchZones;

    public MainCanvas() {
        // false keeps key events flowing to keyPressed and keyRepeated, which feed lastKeyCode.
        super(false);
        // Each row is {left, top, right, bottom} in pixels, with inclusive bounds.
        this.touchZones = new short[][]{{0, 300, 33, 320}, {216, 309, 240, 320}, {0, 0, 33, 20}, {216, 0, 240, 11}};
        this.init();
        // The thread starts only after init, so run sees instance and graphics already set.
        new Thread(this).start();
    }
    private void init() {
        // The config is read first so that the clip below uses the loaded screen size.
        this.loadConfig();
        super.setFullScreenMode(true);
        Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        graphics = super.getGraphics();
        instance = this;
        graphics.setFont(this.font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    private void loadConfig() {
        try {
            // Layout: short width, short height, byte device type, boolean flag, then a UTF string
            // that is read and discarded. Any exception is printed, and the fields keep whatever
            // was read before it.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/file/initdata"));
            screenWidth = dataInputStream.readShort();
            screenHeight = dataInputStream.readShort();
            this.deviceType = dataInputStream.readByte();
            this.configFlag = dataInputStream.readBoolean();
            dataInputStream.readUTF();
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void run() {
        // Each screen's run blocks, so the screens follow one another on this thread.
        TitleScreen titleScreen = new TitleScreen(instance, graphics);
        titleScreen.run();
        // A title result of 0 sets MusicPlayer.volume to 0 before later screens play music.
        if (titleScreen.result == 0) {
            MusicPlayer.volume = 0;
        }
        new WavInfoScreen(this, graphics).run();
        new LogoScreen(instance, graphics).run();
        new MenuScreen(instance, graphics).run();
    }

    /**
     * Drops the pending code, then spins until GameCanvas reports no key state bits, that is,
     * until the keys are released.
     */
    public final void clearKeys() {
        this.lastKeyCode = 0;
        while (super.getKeyStates() != 0) {}
    }

    // Maps device-specific key codes (and number keys) to the common direction/soft key codes
    public final int getKeyStates() {
        final int keyCode;
        // The code is read and cleared under the same lock that keyPressed uses, so no press slips
        // in between the two steps.
        synchronized (this) {
            keyCode = this.lastKeyCode;
            this.lastKeyCode = 0;
        }
        // Codes that a device branch does not map fall through to the number-key mapping below.
        // Example: deviceType 1 turns -22 into -7, while deviceType 2 passes -22 on unchanged.
        if (this.deviceType == 1) {
            switch (keyCode) {
                case -22: {
                    return -7;
                }
                case -21: {
                    return -6;
                }
                case -20: {
                    return -5;
                }
                case -6: {
                    return -2;
                }
                case -5: {
                    return -4;
                }
                case -2: {
                    return -3;
                }
                case -1: {
                    return -1;
                }
                default:
            }
        }
        else if (this.deviceType == 2) {}
        else if (this.deviceType == 3) {
            // Device type 3 swaps -6 and -7, but only when the screen height is 204.
            if (screenHeight == 204) {
                switch (keyCode) {
                    case -7: {
                        return -6;
                    }
                    case -6: {
                        return -7;
                    }
                    default:
                }
            }
        }
        else if (this.deviceType == 4) {
            // Device type 4 with a 320 px height maps only -22 and -21; other heights get the same
            // full table as type 1.
            if (screenHeight == 320) {
                switch (keyCode) {
                    case -22: {
                        return -7;
                    }
                    case -21: {
                        return -6;
                    }
                    default:
                }
            }
            else {
                switch (keyCode) {
                    case -22: {
                        return -7;
                    }
                    case -21: {
                        return -6;
                    }
                    case -20: {
                        return -5;
                    }
                    case -6: {
                        return -2;
                    }
                    case -5: {
                        return -4;
                    }
                    case -2: {
                        return -3;
                    }
                    case -1: {
                        return -1;
                    }
                    default:
                }
            }
        }
        // Number keys 2, 4, 5, 6 and 8 become the same codes the device tables produce; anything
        // else, including 0 for no key, is returned as is.
        switch (keyCode) {
            case KEY_NUM2: {
                return -1;
            }
            case KEY_NUM4: {
                return -3;
            }
            case KEY_NUM5: {
                return -5;
            }
            case KEY_NUM6: {
                return -4;
            }
            case KEY_NUM8: {
                return -2;
            }
            default: {
                return keyCode;
            }
        }
    }

    /**
     * Consumes the pending code like getKeyStates, but maps only the soft key codes. The result is
     * mixed: a mapped code, the raw code for number keys 0, 1, 3, 7 and 9, or otherwise the
     * GameCanvas key state bit mask. Example: deviceType 3 at height 204 turns -7 into -6, while
     * on deviceType 2 a -7 is not matched and the bit mask is returned instead.
     */
    public final int getMappedKey() {
        final int keyCode;
        synchronized (this) {
            keyCode = this.lastKeyCode;
            this.lastKeyCode = 0;
        }
        // Type 0 returns -7 and -6 directly; otherwise they would fall through to the bit mask
        // below.
        if (this.deviceType == 0) {
            switch (keyCode) {
                case -7: {
                    return -7;
                }
                case -6: {
                    return -6;
                }
                default:
            }
        }
        else if (this.deviceType == 1) {
            switch (keyCode) {
                case -22: {
                    return -7;
                }
                case -21: {
                    return -6;
                }
                default:
            }
        }
        else if (this.deviceType == 2) {}
        else if (this.deviceType == 3) {
            if (screenHeight == 204) {
                switch (keyCode) {
                    case -7: {
                        return -6;
                    }
                    case -6: {
                        return -7;
                    }
                    default:
                }
            }
        }
        else if (this.deviceType == 4) {
            if (screenHeight == 320) {
                switch (keyCode) {
                    case -22: {
                        return -7;
                    }
                    case -21: {
                        return -6;
                    }
                    default:
                }
            }
            else {
                switch (keyCode) {
                    case -22: {
                        return -7;
                    }
                    case -21: {
                        return -6;
                    }
                    default:
                }
            }
        }
        switch (keyCode) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM7:
            case KEY_NUM9: {
                // Waits for the key to be released, so one press yields one result.
                this.clearKeys();
                return keyCode;
            }
            default: {
                return super.getKeyStates();
            }
        }
    }

    /**
     * Synchronized with the read-and-clear in getKeyStates and getMappedKey.
     */
    public final synchronized void keyPressed(final int keyCode) {
        this.lastKeyCode = keyCode;
    }

    public final synchronized void keyRepeated(final int keyCode) {
        this.lastKeyCode = keyCode;
    }

    /**
     * Tests only the first two touch zones: a release in zone 0 stores -6 and one in zone 1 stores
     * -7. Example: a release at (10, 310) falls in zone 0 and stores -6.
     */
    public final void pointerReleased(final int x, final int y) {
        if (x >= this.touchZones[0][0] && x <= this.touchZones[0][2] && y >= this.touchZones[0][1] && y <= this.touchZones[0][3]) {
            this.lastKeyCode = -6;
        }
        if (x >= this.touchZones[1][0] && x <= this.touchZones[1][2] && y >= this.touchZones[1][1] && y <= this.touchZones[1][3]) {
            this.lastKeyCode = -7;
        }
    }
}
