/*
 * Wraps one MIDP media Player per instance for the resource at path. play picks a MIME type from
 * the file extension, releases any earlier player, then creates, realizes and prefetches a new one
 * and sets its loop count and volume. play does not start it, so start must be called afterwards.
 * volume and soundOn are static and shared by every instance, so setVolume on one instance changes
 * the level used by later play calls on all of them.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
	public Player player;
	public static int volume = 60;
	public static boolean soundOn = true;
	public String path;

	public MusicPlayer(String path) {
		this.path = path;
	}

	public final void play(int loopCount) {
		String mediaType = null;
		int level = volume;
		// The extension is everything after the first dot, e.g. "/music/bg.mid" gives "mid".
		String extension = path.substring(path.indexOf(".") + 1, path.length());
		if (extension.endsWith("mid")) {
			mediaType = "audio/midi";
		} else if (extension.endsWith("wav")) {
			mediaType = "audio/x-wav";
			// Only WAV files are raised by 20, e.g. volume 60 plays at 80, and only WAV files are
			// skipped when soundOn is false.
			if (level != 0) {
				level += 20;
			}
			if (!soundOn) {
				return;
			}
		} else if (extension.endsWith("mp3")) {
			mediaType = "audio/mpeg";
		}
		InputStream input = getClass().getResourceAsStream(path);
		try {
			// A missing resource leaves any current player in place and only prints a message.
			if (input != null) {
				release();
				player = Manager.createPlayer(input, mediaType);
				player.realize();
				player.prefetch();
				player.setLoopCount(loopCount);
				// The listener is added only for single plays. playerUpdate closes such a player
				// at end of media, and looping players stay open until release.
				if (loopCount == 1) {
					player.addPlayerListener(this);
				}
				VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
				volumeControl.setLevel(level);
				input.close();
			} else {
				System.out.println(new StringBuffer().append("no find/music/").append(path).toString());
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append(path).append("error").toString());
		}
	}

	public final void setVolume(int level) {
		try {
			// The static volume is stored even with no usable player, so the next play uses it.
			volume = level;
			// Volume control is only read from a player that has been realized.
			if (player != null && (player.getState() != Player.CLOSED && player.getState() != Player.UNREALIZED)) {
				VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
				volumeControl.setLevel(volume);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void start() {
		try {
			if (player != null) {
				player.start();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void release() {
		try {
			if (player != null) {
				// A running player is stopped before closing.
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.close();
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {
		if ("endOfMedia".equals(event)) {
			player.close();
		}
	}
}
