/*
 * End-to-end UI tests. Before all tests, user.home points at a temporary folder, and ffmpeg builds
 * a small media library in YTDLP_LIBRARY, with title and playlist tables beside it, for the yt-dlp
 * on PATH to serve. Each test relaunches Thundercloud, waits for the version probe, then drives
 * the form by grid cell. Column 1 holds the video, destination and format fields. Row 2 holds the
 * audio box in column 2 and the normalization box in column 3. The download button is at (3,0),
 * the task list at (0,3) and the library label at (0,4). Results are checked as file names in a
 * fresh destination.
 */
package net.calroro.thundercloud;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import net.calroro.thundercloud.ui.ObservableProgressTaskList;
import net.calroro.thundercloud.ui.UserInterface;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Drives the real window, with stubs/yt-dlp on PATH over a library made here with ffmpeg. */
class ThundercloudTest extends FxRobot {
	/**
	 * Static, so one home serves the whole class and ui.dat can carry over between launches within
	 * a test.
	 */
	@TempDir
	static Path home;
	/**
	 * A new destination for each test keeps destFiles exact.
	 */
	@TempDir
	Path dest;
	private static final String WATCH = "https://www.youtube.com/watch?v=";
	private UserInterface ui;

	@BeforeAll
	static void library() throws Exception {
		// Must be set before the first launch, since start resolves .thundercloud under user.home.
		System.setProperty("user.home", home.toString());
		Path lib = Files.createDirectories(Paths.get(System.getenv("YTDLP_LIBRARY")));
		// Titles are keyed by id, and the first one holds a slash and a colon so the file-name
		// cleaning can be checked.
		Files.writeString(lib.resolve("titles.tsv"), "aaaaaaaaaaa\tUn/titre: test\nbbbbbbbbbbb\tChanson deux\nccccccccccc\tLong\n");
		// Playlist PL1 lists the first two ids, separated by a space.
		Files.writeString(lib.resolve("playlists.tsv"), "PL1\taaaaaaaaaaa bbbbbbbbbbb\n");
		// Each clip pairs the 1-second sine input and the 1-second color input in one MP4. The
		// third input, 10 seconds of noise, becomes the WAV for ccccccccccc, which the cancel test
		// uses.
		String clip = " -map 0 -map 1 -pix_fmt yuv420p " + lib + "/";
		String ffmpeg = "ffmpeg -loglevel error -y -f lavfi -i sine=duration=1 -f lavfi -i color=size=64x64:duration=1 -f lavfi -i anoisesrc=duration=10";
		ffmpeg += clip + "aaaaaaaaaaa.mp4" + clip + "bbbbbbbbbbb.mp4 -map 2 -ac 2 " + lib + "/ccccccccccc.wav";
		// The command is split on single spaces, so the library path must contain none. A nonzero
		// ffmpeg exit fails the whole class.
		assertEquals(0, new ProcessBuilder(ffmpeg.split(" ")).inheritIO().start().waitFor());
		// The primary stage is registered once so that setupApplication can reuse it for each
		// test.
		FxToolkit.registerPrimaryStage();
	}

	@BeforeEach
	void start() throws Exception {
		// Launches a fresh Thundercloud on the registered stage, which reruns start and rereads
		// ui.dat.
		FxToolkit.setupApplication(Thundercloud.class);
		this.ui = (UserInterface) FxToolkit.toolkitContext().getRegisteredStage().getScene().getRoot();
		// The label names mp3gain only after the background probe reports, so waiting here keeps
		// tests from racing it.
		waitFor(() -> at(0, 4, Label.class).getText().contains("mp3gain"));
	}

	@AfterEach
	void clearForm() throws Exception {
		// Deleting the saved form keeps one test's entries from being restored in the next.
		Files.deleteIfExists(home.resolve(".thundercloud/ui.dat"));
	}

	private <T extends Node> T at(int column, int row, Class<T> type) {
		// Returns the first child in that cell, cast to the type, and throws if none matches.
		// Every child needs both indexes, because a null index throws on unboxing.
		return this.ui.getChildren().stream().filter(n -> GridPane.getColumnIndex(n) == column && GridPane.getRowIndex(n) == row).map(type::cast).findFirst().orElseThrow();
	}

	private void fill(int column, int row, String text) {
		// interact runs the change on the FX thread and waits for it.
		interact(() -> at(column, row, TextField.class).setText(text));
	}

	private void download(String video, boolean audio) {
		fill(1, 0, video);
		fill(1, 1, this.dest.toString());
		interact(() -> at(2, 2, CheckBox.class).setSelected(audio));
		clickOn(at(3, 0, Node.class));
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 20 seconds, then fails the test with a timeout.
		WaitForAsyncUtils.waitFor(20, SECONDS, condition);
	}

	private void waitForTasks() throws Exception {
		waitFor(() -> at(0, 3, ObservableProgressTaskList.class).getItems().isEmpty());
	}

	private Set<String> destFiles() {
		// Gives the names of direct entries only.
		return Set.of(this.dest.toFile().list());
	}

	/** Waits for the popup with this title, then closes it. */
	private void popup(String title) throws Exception {
		// A dialog's title sits on its window, not its pane, so the lookup climbs to the Stage.
		// With no dialog open, the title compares as empty.
		waitFor(() -> lookup(".dialog-pane").tryQuery().map(n -> ((Stage) n.getScene().getWindow()).getTitle()).orElse("").equals(title));
		// Hiding the window closes the dialog without pressing any button.
		interact(() -> lookup(".dialog-pane").query().getScene().getWindow().hide());
	}

	@Test
	void startShowsEveryControlAndLibraryVersions() {
		assertEquals("Thundercloud", FxToolkit.toolkitContext().getRegisteredStage().getTitle());
		for (String text : List.of("Vidéo:", "Destination:", "Format:", "Télécharger", "Parcourir", "Extraire l'audio", "Normaliser l'audio"))
			assertTrue(lookup(text).tryQuery().isPresent(), text);
		String libs = at(0, 4, Label.class).getText();
		// Versions show as name (version) after the "Librairies: " prefix.
		assertTrue(libs.startsWith("Librairies: ") && libs.contains("yt-dlp (2026.12.17-stand-in)") && libs.contains("mp3gain (1."), libs);

		// Without mp3gain, it leaves the label and normalization stays disabled.
		interact(() -> this.ui.setLibVersion("mp3gain", null));
		// With audio extraction now selected, the normalization box still stays disabled because
		// mp3gain is gone.
		clickOn(at(2, 2, Node.class));
		assertFalse(at(0, 4, Label.class).getText().contains("mp3gain"));
		assertTrue(at(3, 2, CheckBox.class).isDisabled());
	}

	@Test
	void formIsCheckedSavedAndRestored() throws Exception {
		fill(1, 0, "mots");
		fill(1, 1, this.dest.resolve("absent").toString());
		// A destination that does not exist keeps the download button disabled.
		assertTrue(at(3, 0, Node.class).isDisabled());
		fill(1, 1, this.dest.toString());
		assertFalse(at(3, 0, Node.class).isDisabled());
		fill(1, 2, "mp4");
		// Selecting audio extraction enables normalization while mp3gain is present, and
		// normalization is then selected too.
		clickOn(at(2, 2, Node.class));
		clickOn(at(3, 2, Node.class));
		// Relaunching, the form must come back from ui.dat.
		start();
		assertEquals("mots", at(1, 0, TextField.class).getText());
		assertEquals(this.dest.toString(), at(1, 1, TextField.class).getText());
		assertEquals("mp4", at(1, 2, TextField.class).getText());
		assertTrue(at(2, 2, CheckBox.class).isSelected() && at(3, 2, CheckBox.class).isSelected());
		fill(1, 0, "");
		assertTrue(at(3, 0, Node.class).isDisabled());
	}

	@Test
	void formatLinkOpensDocumentation() throws Exception {
		// The test expects the browser command behind showDocument to write opened URLs to the
		// file named by BROWSER_LOG.
		Path log = Paths.get(System.getenv("BROWSER_LOG"));
		Files.deleteIfExists(log);
		clickOn("Format:");
		waitFor(() -> Files.exists(log) && Files.readString(log).contains("yt-dlp#format-selection"));
	}

	@Test
	void taskListShowsProgressAndCancelsDownload() throws Exception {
		download(WATCH + "ccccccccccc", false);
		ObservableProgressTaskList tasks = at(0, 3, ObservableProgressTaskList.class);
		// Progress above zero shows that yt-dlp progress lines reach the cell.
		waitFor(() -> from(tasks).lookup(".progress-bar").tryQueryAs(ProgressBar.class).map(ProgressBar::getProgress).orElse(0d) > 0);
		assertTrue(lookup("Téléchargement de la vidéo: Long").tryQuery().isPresent());
		// The cell's only button is the cancel button.
		clickOn(from(tasks).lookup(".button").queryButton());
		// yt-dlp is ended at once, well before the download could finish.
		WaitForAsyncUtils.waitFor(3, SECONDS, () -> tasks.getItems().isEmpty());
		assertEquals(Set.of(), destFiles());
	}

	@Test
	void linkDownloadsVideoUnderItsTitle() throws Exception {
		download(WATCH + "aaaaaaaaaaa", false);
		waitForTasks();
		// The slash and the colon of the title become underscores in the file name.
		assertEquals(Set.of("Un_titre_ test.mp4"), destFiles());
	}

	@Test
	void searchDownloadsFirstMatch() throws Exception {
		download("chanson deux", false);
		waitForTasks();
		assertEquals(Set.of("Chanson deux.mp4"), destFiles());
		download("rien du tout", false);
		// A search that finds nothing shows the not-found popup.
		popup("Vidéo non trouvée");
	}

	@Test
	void playlistDownloadsEveryVideo() throws Exception {
		download("https://www.youtube.com/playlist?list=PL1", false);
		// Both playlist entries must arrive, each under its title.
		waitFor(() -> destFiles().equals(Set.of("Chanson deux.mp4", "Un_titre_ test.mp4")));
	}

	@Test
	void videoAndPlaylistLinkAsksFirst() throws Exception {
		// A link holding both a video id and a list asks first, and Cancel keeps only the video
		// itself.
		download(WATCH + "bbbbbbbbbbb&list=PL1", false);
		waitFor(() -> lookup(".dialog-pane").tryQuery().isPresent());
		clickOn(lookup(".dialog-pane").queryAs(DialogPane.class).lookupButton(ButtonType.CANCEL));
		waitForTasks();
		assertEquals(Set.of("Chanson deux.mp4"), destFiles());
	}

	@Test
	void audioExtractionGivesMp3() throws Exception {
		download(WATCH + "aaaaaaaaaaa", true);
		waitForTasks();
		assertEquals(Set.of("Un_titre_ test.mp3"), destFiles());
	}

	@Test
	void failuresShowErrorsAndDeliverNothing() throws Exception {
		// An unknown id makes the lookup fail.
		download(WATCH + "zzzzzzzzzzz", false);
		popup("Échec de la recherche");
		// A webm format, which the library's MP4 clips cannot supply, makes the download itself
		// fail.
		fill(1, 2, "webm");
		download(WATCH + "aaaaaaaaaaa", false);
		popup("Échec du téléchargement");
		waitForTasks();
		assertEquals(Set.of(), destFiles());
	}

	@Test
	void normalizationAppliesTrackGain() throws Exception {
		fill(1, 0, WATCH + "aaaaaaaaaaa");
		fill(1, 1, this.dest.toString());
		// Normalization starts disabled until audio extraction is chosen.
		assertTrue(at(3, 2, CheckBox.class).isDisabled());
		clickOn(at(2, 2, Node.class));
		clickOn(at(3, 2, Node.class));
		clickOn(at(3, 0, Node.class));
		waitForTasks();
		// -s s makes mp3gain ignore stored tags and analyse the file anew, and -o gives
		// tab-separated output.
		Process check = new ProcessBuilder("mp3gain", "-s", "s", "-o", this.dest.resolve("Un_titre_ test.mp3").toString()).start();
		// The tab-separated second line holds the mp3 gain change still recommended.
		assertEquals("0", new String(check.getInputStream().readAllBytes()).split("\n")[1].split("\t")[1]);
	}
}
