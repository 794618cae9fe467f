/*
 * Loads one audio clip per entry of SoundPaths.paths when TwentyFour.soundPresent is set, and
 * plays them by index. The constructor fills the arrays slot by slot through loadClip, so slot i
 * matches path i even when a load fails. play goes through playClip, which sounds only while
 * enabled; format 1 clips replace currentClip, the one clip stopClip can stop.
 */
import com.samsung.util.AudioClip;

public final class SoundPlayer {

	public int nextSlot = 0;

	public AudioClip currentClip = null;

	public AudioClip[] clips;

	public int[] clipTypes;

	public boolean enabled = false;

	public SoundPlayer() {
		String[] sndPaths = null;
		if (TwentyFour.soundPresent) {
			sndPaths = SoundPaths.paths;
		}
		if (sndPaths != null) {
			this.clipTypes = new int[sndPaths.length];
			this.clips = new AudioClip[sndPaths.length];

			for (int i = 0; i < sndPaths.length; i++)
				loadClip(sndPaths[i]);
		}
	}

	// Tries each audio format in turn until one of them loads.
	private final void loadClip(String path) {
		// Formats are tried in order .mmf, .mid, .mp3; a failure is printed and the next one is
		// tried.
		int[] formats = { 1, 3, 2 };
		String[] extensions = { ".mmf", ".mid", ".mp3" };

		boolean loaded = false;
		for (int i = 0; i < formats.length && !loaded; i++) {
			String ext = extensions[i];
			int format = formats[i];

			try {
				AudioClip clip = new AudioClip(format, path + ext);
				loaded = true;

				this.clipTypes[this.nextSlot] = format;
				this.clips[this.nextSlot] = clip;
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		// Advanced even when every format failed, which leaves that slot null.
		this.nextSlot++;
	}

	public final void setEnabled(boolean value) {
		if (!value) {
			stopClip();
		}
		this.enabled = value;
	}

	public final synchronized void stopClip() {
		if (this.currentClip != null) {
			this.currentClip.stop();
		}
	}

	private synchronized void playClip(int index, boolean looping) {
		if (this.clips != null) {
			AudioClip clip = this.clips[index];
			if (enabled && clip != null) {
				switch (this.clipTypes[index]) {
				case 1:
					stopClip();
					this.currentClip = clip;
					break;
				}

				try {
					clip.play(!looping ? 1 : 0, 5);
					return;
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				stopClip();
			}
		}
	}

	public final void play(int index) {
		playClip(index, false);
	}
}
