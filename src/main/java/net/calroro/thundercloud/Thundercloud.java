/*
 * Entry point of the downloader. start prepares a .thundercloud folder under user.home with a
 * downloads folder inside, builds the UserInterface over a saved ui.dat file, and shows the
 * window. It then probes yt-dlp and mp3gain on a background thread and hands their versions to the
 * UI on the FX thread. Other code reaches the running instance through get, to find the download
 * folder and a two-thread pool for downloads.
 */
package net.calroro.thundercloud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import net.calroro.common.app.Application;
import net.calroro.common.app.ApplicationManager;
import net.calroro.thundercloud.ui.UserInterface;

public final class Thundercloud extends Application {
	// Downloads wait their turn in a small pool; daemon threads, so that closing the window ends the program.
	private final Executor downloadExecutor = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	private Path downloadDirectory;

	public static void main(String[] args) {
		launch(args);
	}

	public static Thundercloud get() {
		// The cast throws if the launched application is not a Thundercloud.
		return (Thundercloud) Application.get();
	}

	@Override
	public void start(Stage stage) throws Exception {
		// Must come first, because it registers the instance that get, and so
		// Youtube.downloadVideo, relies on.
		super.start(stage);
		Path home = Paths.get(System.getProperty("user.home"), ".thundercloud");
		// createDirectories also creates .thundercloud, and it succeeds when both folders already
		// exist.
		this.downloadDirectory = Files.createDirectories(home.resolve("downloads"));

		UserInterface ui = new UserInterface(home.resolve("ui.dat"));
		stage.setTitle("Thundercloud");
		stage.setScene(new Scene(ui, 950, 450));
		stage.show();

		// Each probe waits for a process, so probing runs off the FX thread and only the label
		// updates go back through runLater.
		ApplicationManager.get().getExecutor().execute(() -> {
			String ytdlp = version("yt-dlp", "--version"), mp3gain = version("mp3gain", "-v");
			Platform.runLater(() -> {
				ui.setLibVersion("yt-dlp", ytdlp);
				ui.setLibVersion("mp3gain", mp3gain);
			});
		});
	}

	/** The last word of the program's output, or null where it isn't found. */
	private static String version(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// All output is read before waitFor so the child cannot stall on a full pipe. For
			// example, output "tool version 1.2" gives "1.2".
			String[] words = new String(process.getInputStream().readAllBytes()).trim().split("\\s+");
			// A program missing from PATH throws IOException on start, and a nonzero exit also
			// gives null.
			return process.waitFor() == 0 ? words[words.length - 1] : null;
		} catch (IOException | InterruptedException e) {
			return null;
		}
	}

	public Executor getDownloadExecutor() {
		return this.downloadExecutor;
	}

	public Path getDownloadDirectory() {
		return this.downloadDirectory;
	}
}
