/*
 * Runs mp3gain as a child process and waits for it to end. A nonzero exit becomes an IOException
 * carrying the program's merged output.
 */
package net.calroro.thundercloud.external;

import java.io.IOException;
import java.nio.file.Path;

public final class ReplayGain {
	/** Applies the track gain to the file in place. */
	public static void normalizeAudio(Path mp3) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("mp3gain", "-r", "-c", mp3.toString()).redirectErrorStream(true).start();
		// Drained before waitFor so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0)
			throw new IOException(output.trim());
	}
}
