/*
 * Wraps runs of yt-dlp: looking up one video by id or by search, listing a playlist flat, and
 * downloading. Each run goes through run, which merges stderr into stdout and keeps lines starting
 * with ERROR: apart. It hands every other line to a per-call parser and turns a nonzero exit into
 * an IOException. Lookups print id and title joined by a tab, which parseInfo splits back into a
 * VideoInfo, while downloads feed progress lines into the given task.
 */
package net.calroro.thundercloud.external;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calroro.common.fx.task.ObservableProgressTask;
import net.calroro.thundercloud.Thundercloud;

/** Runs the yt-dlp program found on PATH. */
public final class Youtube {
	/**
	 * A tab separates id from title because parseInfo splits only at the first tab, so titles with
	 * spaces stay whole.
	 */
	private static final String INFO = "%(id)s\t%(title)s", VIDEO_URL = "https://www.youtube.com/watch?v=";
	/**
	 * For example, "[download]  42.5% of 3.00MiB" gives group 1 = "42.5".
	 */
	private static final Pattern PROGRESS = Pattern.compile("^\\[download\\]\\s+([\\d.]+)%");

	public static final class VideoInfo {
		public final String id, title;

		public VideoInfo(String id, String title) {
			this.id = id;
			this.title = title;
		}
	}

	public static Map<String, String> getUrlParameters(String text) {
		Map<String, String> params = new HashMap<>();
		try {
			String query = new URI(text).getRawQuery();
			if (query != null)
				for (String pair : query.split("&")) {
					// A limit of 2 keeps any further = inside the value.
					String[] kv = pair.split("=", 2);
					if (kv.length == 2)
						params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
		} catch (URISyntaxException ignored) {
		}
		return params;
	}

	public static Optional<VideoInfo> getVideo(String id) throws IOException, InterruptedException {
		return findVideo(VIDEO_URL + id);
	}

	public static Optional<VideoInfo> searchVideo(String words) throws IOException, InterruptedException {
		// The ytsearch1: prefix asks yt-dlp for the single best match only.
		return findVideo("ytsearch1:" + words);
	}

	private static Optional<VideoInfo> findVideo(String query) throws IOException, InterruptedException {
		List<VideoInfo> found = new ArrayList<>();
		// The -- stops a query that starts with a dash from being read as an option.
		run(null, line -> parseInfo(line, found::add), "yt-dlp", "--print", INFO, "--", query);
		// Empty when no output line held a tab.
		return found.stream().findFirst();
	}

	/** Hands each video of the playlist, in order, to the consumer, until the task is cancelled. */
	public static void getPlaylistVideos(String listId, ObservableProgressTask task, Consumer<VideoInfo> consumer) throws IOException, InterruptedException {
		// Each entry is handed on as soon as its line is read, so the consumer can start work
		// before the listing ends.
		run(task, line -> parseInfo(line, consumer), "yt-dlp", "--flat-playlist", "--print", INFO, "--", "https://www.youtube.com/playlist?list=" + listId);
	}

	/** Downloads to {@code <download directory>/<id>/<id>.<ext>}. */
	public static void downloadVideo(String id, String format, boolean audio, ObservableProgressTask task) throws IOException, InterruptedException {
		// The output template gives each download its own folder named by id, and yt-dlp fills in
		// %(id)s and %(ext)s itself.
		List<String> args = new ArrayList<>(List.of("yt-dlp", "--newline", "-o", Thundercloud.get().getDownloadDirectory().resolve(id).resolve("%(id)s.%(ext)s").toString()));
		if (format != null && !format.isEmpty())
			args.addAll(List.of("-f", format));
		if (audio)
			args.addAll(List.of("-x", "--audio-format", "mp3"));
		args.addAll(List.of("--", VIDEO_URL + id));
		run(task, line -> {
			Matcher m = PROGRESS.matcher(line);
			if (m.find()) {
				// For example, "[download]  42.5% of 3.00MiB" sets progress 0.425 and message
				// "42.5% of 3.00MiB", since substring(10) drops the ten characters of
				// "[download]".
				task.setProgress(Double.parseDouble(m.group(1)) / 100d);
				task.setMessage(line.substring(10).trim());
			}
		}, args.toArray(new String[0]));
	}

	private static void parseInfo(String line, Consumer<VideoInfo> consumer) {
		// Lines without a tab, such as warnings, are skipped.
		String[] info = line.split("\t", 2);
		if (info.length == 2)
			consumer.accept(new VideoInfo(info[0], info[1]));
	}

	/** Runs yt-dlp, handing each output line to the consumer; ends it when the task is cancelled. */
	private static void run(ObservableProgressTask task, Consumer<String> consumer, String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringJoiner errors = new StringJoiner("\n");
		try (BufferedReader out = process.inputReader(StandardCharsets.UTF_8)) {
			for (String line; (line = out.readLine()) != null;) {
				// Cancellation is checked only when a line arrives. destroy ends yt-dlp, and the
				// method returns without an exception and without checking the exit code.
				if (task != null && task.isCancelled()) {
					process.destroy();
					return;
				}
				if (line.startsWith("ERROR:"))
					errors.add(line);
				else
					consumer.accept(line);
			}
		}
		int code = process.waitFor();
		if (code != 0)
			throw new IOException(errors.length() > 0 ? errors.toString() : "yt-dlp exited with code " + code);
	}
}
