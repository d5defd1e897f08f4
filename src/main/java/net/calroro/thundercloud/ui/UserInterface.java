/*
 * Builds a JavaFX form that takes a video link, a playlist link or search text, plus a destination
 * folder, a format and audio options, and shows each request as a progress task in a list. The
 * download button passes a request to the application executor. There, processRequest resolves it
 * to one video or to every video of a playlist. Each video is downloaded on the download executor,
 * optionally normalized, then moved from a per-video temporary folder to the destination. Form
 * values are restored from the save file on construction and rewritten on every change.
 */
package net.calroro.thundercloud.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;

import net.calroro.common.app.Application;
import net.calroro.common.app.ApplicationManager;
import net.calroro.common.fx.dialog.Popup;
import net.calroro.common.fx.task.ObservableProgressTask;
import net.calroro.common.logger.ApplicationLogger;
import net.calroro.common.util.GridUtil;
import net.calroro.common.util.IOUtil;
import net.calroro.common.util.TextUtil;
import net.calroro.thundercloud.Thundercloud;
import net.calroro.thundercloud.external.ReplayGain;
import net.calroro.thundercloud.external.Youtube;

import org.slf4j.Logger;

public final class UserInterface extends GridPane {
	private static final Logger logger = ApplicationLogger.get(UserInterface.class);

	/**
	 * Maps library name to version text; setLibVersion rebuilds the libs label from it.
	 */
	private final Map<String, String> versions = new HashMap<>();
	private final Path saveFile;
	/**
	 * Non-null only while destF's text names an existing directory; while null, the download
	 * button stays disabled.
	 */
	private Path selectedDest;
	private final TextField videoF, destF, qualityF;
	private final CheckBox audioB, normalizeB;
	private final Button browseB, downloadB;
	private final ObservableProgressTaskList tasks;
	private final Label libs;

	public UserInterface(Path saveFile) {
		this.saveFile = saveFile;

		this.videoF = new TextField();
		this.destF = new TextField();
		this.qualityF = new TextField();
		this.audioB = new CheckBox();
		this.normalizeB = new CheckBox();
		// Starts disabled; only setLibVersion with an mp3gain version can enable it.
		this.normalizeB.setDisable(true);
		this.browseB = new Button("Parcourir");
		this.browseB.setMaxWidth(Double.MAX_VALUE);
		this.downloadB = new Button("Télécharger");
		this.downloadB.setMaxWidth(Double.MAX_VALUE);
		this.tasks = new ObservableProgressTaskList();
		this.libs = new Label("Librairies: ");

		DirectoryChooser chooser = new DirectoryChooser();

		this.videoF.textProperty().addListener((observable, oldValue, newValue) -> updateDownloadButton());
		this.destF.textProperty().addListener((observable, oldValue, newValue) -> {
			Path dir = null;
			try {
				// Empty text and an InvalidPathException both leave dir null, so the destination
				// counts as unset.
				if (!newValue.isEmpty())
					dir = Paths.get(newValue);
			} catch (InvalidPathException ignored) {
			}

			if (dir != null && Files.isDirectory(dir)) {
				this.selectedDest = dir;
				// The chooser then opens at the last valid folder typed or picked.
				chooser.setInitialDirectory(dir.toFile());
			} else {
				this.selectedDest = null;
			}

			updateDownloadButton();
		});
		this.browseB.setOnAction(ev -> {
			File f = chooser.showDialog(Application.get().getStage().orElse(null));
			if (f != null)
				this.destF.setText(f.getAbsolutePath());
		});
		this.downloadB.setOnAction(ev -> {
			String video = this.videoF.getText();
			if (video == null || video.isEmpty())
				return;

			String quality = this.qualityF.getText();
			boolean audio = this.audioB.isSelected();
			// A box left checked while disabled, because mp3gain is unknown or audio is unchecked,
			// does not request normalization.
			boolean normalize = this.normalizeB.isSelected() && !this.normalizeB.isDisable();
			// selectedDest is non-null here because updateDownloadButton disables this button
			// whenever it is null.
			Path dest = this.selectedDest.toAbsolutePath();

			ObservableProgressTask task = new ObservableProgressTask();
			task.setTitle("Préparation ...");
			task.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
			// Action handlers run on the FX thread, so the list is changed directly; background
			// code goes through runAddTask instead.
			addTask(task);

			ApplicationManager.get().getExecutor().execute(() -> {
				// The end callback removes this preparation task once the request is resolved or,
				// for a single video, once its download ends.
				processRequest(video, quality, audio, normalize, dest, task, () -> runRemoveTask(task));
			});
		});

		// Runs before the saveUI listeners are added, so restoring values does not rewrite the
		// file. The destF listener is already registered, so a restored path still sets
		// selectedDest.
		loadUI();
		updateDownloadButton();

		this.videoF.textProperty().addListener(this::saveUI);
		this.destF.textProperty().addListener(this::saveUI);
		this.qualityF.textProperty().addListener(this::saveUI);
		this.audioB.selectedProperty().addListener((observable, oldValue, newValue) -> saveUI());
		this.normalizeB.selectedProperty().addListener((observable, oldValue, newValue) -> saveUI());

		int row = 0;
		this.add(new Label("Vidéo:"), 0, row);
		this.add(this.videoF, 1, row++, 2, 1);
		this.add(this.downloadB, 3, 0);

		this.add(new Label("Destination:"), 0, row);
		this.add(this.destF, 1, row++, 2, 1);
		this.add(this.browseB, 3, row - 1);

		Hyperlink formatL = TextUtil.openLink("Format:", "https://github.com/yt-dlp/yt-dlp#format-selection");
		formatL.setPadding(Insets.EMPTY);
		this.add(formatL, 0, row);
		this.add(this.qualityF, 1, row);
		this.audioB.setText("Extraire l'audio");
		this.add(this.audioB, 2, row);
		this.normalizeB.setText("Normaliser l'audio");
		this.add(this.normalizeB, 3, row++);

		this.add(this.tasks, 0, row++, 4, 1);

		this.add(this.libs, 0, row, 4, 1);

		this.setPadding(new Insets(10));
		this.setHgap(5);
		this.setVgap(5);

		this.getColumnConstraints().addAll(GridUtil.column(10), GridUtil.column(50), GridUtil.column(20), GridUtil.column(20));
		// Five row constraints cover rows 0 to 4; the fourth, given Priority.ALWAYS, lines up with
		// the task list in row 3.
		this.getRowConstraints().addAll(GridUtil.row(), GridUtil.row(), GridUtil.row(), GridUtil.row(Priority.ALWAYS), GridUtil.row());
	}

	private void processRequest(String queryOrUrl, String quality, boolean audio, boolean normalize, Path dest, ObservableProgressTask task, Runnable end) {
		task.setTitle("Analyse de la requête ...");
		Map<String, String> params = Youtube.getUrlParameters(queryOrUrl);
		String videoId = params.get("v");
		String playlistId = params.get("list");
		// Example: a link with both v and list asks the user; a link with only list takes the
		// playlist; a link with only v, or plain text, takes the single-video path.
		boolean playlist = playlistId != null && (videoId == null || Popup.confirmation().title("Requête ambiguë").message("Votre requête contient à la fois un lien vers une vidéo et une playlist.\nSouhaitez-vous télécharger la playlist ?").submitAndWait());

		if (playlist) {
			task.setTitle("Téléchargement de la playlist ...");
			try {
				// Each playlist video gets its own task, added through runLater because this code
				// runs off the FX thread. The preparation task is ended after listing, while the
				// video downloads continue on their own.
				Youtube.getPlaylistVideos(playlistId, task, playlistVideo -> {
					ObservableProgressTask videoTask = new ObservableProgressTask();
					runAddTask(videoTask);

					downloadVideo(playlistVideo, quality, audio, normalize, dest, videoTask, () -> runRemoveTask(videoTask));
				});
			} catch (Exception e) {
				logger.error("Failed to list playlist's videos", e);
				Popup.error().title("Échec du téléchargement").header("Playlist: " + playlistId).message(e).show();
			}
			end.run();
			return;
		}

		Youtube.VideoInfo video;
		// Without a v parameter, the whole input is used as search text.
		if (videoId == null) {
			task.setMessage("Recherche du titre et de l'identifiant ...");
			try {
				video = Youtube.searchVideo(queryOrUrl).orElse(null);
			} catch (Exception e) {
				logger.error("Failed to retrieve video's title and id", e);
				Popup.error().title("Échec de la recherche").header("Recherche: " + queryOrUrl).message(e).show();
				end.run();
				return;
			}
		} else {
			task.setMessage("Recherche du titre ...");
			try {
				video = Youtube.getVideo(videoId).orElse(null);
			} catch (Exception e) {
				logger.error("Failed to retrieve video's title", e);
				Popup.error().title("Échec de la recherche").header("Recherche: " + videoId).message(e).show();
				end.run();
				return;
			}
		}

		if (task.isCancelled()) {
			end.run();
			return;
		}

		// An empty Optional from the lookup arrives here as null.
		if (video == null) {
			Popup.info().title("Vidéo non trouvée").message("Aucun résultat pour la recherche:\n" + queryOrUrl).show();
			end.run();
			return;
		}

		downloadVideo(video, quality, audio, normalize, dest, task, end);
	}

	private void downloadVideo(Youtube.VideoInfo video, String quality, boolean audio, boolean normalize, Path dest, ObservableProgressTask task, Runnable end) {
		task.setTitle((audio ? "Téléchargement du son de la vidéo: " : "Téléchargement de la vidéo: ") + video.title);
		task.setMessage("En attente ...");
		task.setProgress(0d);

		// end runs after every outcome of _downloadVideo (success, failure or cancellation), since
		// each one returns normally.
		Thundercloud.get().getDownloadExecutor().execute(() -> {
			_downloadVideo(video, quality, audio, normalize, dest, task);
			end.run();
		});
	}

	/**
	 * Every early return below still passes through the finally block that removes the temporary
	 * folder.
	 */
	private void _downloadVideo(Youtube.VideoInfo video, String quality, boolean audio, boolean normalize, Path dest, ObservableProgressTask task) {
		if (task.isCancelled())
			return;

		// The download is expected to leave its files here, with names that start with the video
		// id.
		Path tempDir = Thundercloud.get().getDownloadDirectory().resolve(video.id);
		try {
			// Download video
			try {
				Youtube.downloadVideo(video.id, quality, audio, task);
			} catch (Exception e) {
				logger.error("[{}] Failed to download video", video.id, e);
				Popup.error().title("Échec du téléchargement").header("Vidéo: " + video.title).message(e).show();
				return;
			}

			if (task.isCancelled())
				return;

			// The remaining steps report no measurable progress.
			task.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);

			// Normalize audio
			if (normalize) {
				task.setMessage("Normalisation de l'audio ...");
				try {
					// Only the mp3 named after the id is normalized; if it is absent, this step is
					// skipped without an error.
					Path audioFile = tempDir.resolve(video.id + ".mp3");
					if (Files.exists(audioFile))
						ReplayGain.normalizeAudio(audioFile);
				} catch (Exception e) {
					logger.error("[{}] Failed to normalize audio", video.id, e);
					Popup.error().title("Échec de la normalisation").header("Vidéo: " + video.title).message(e).show();
					return;
				}

				if (task.isCancelled())
					return;
			}

			// Move files, replacing the video id prefix with the sanitized title
			task.setMessage("Déplacement des fichiers ...");
			try (DirectoryStream<Path> st = Files.newDirectoryStream(tempDir)) {
				// Every ILLEGAL_PATH match in the title becomes an underscore, so the title can be
				// used as a file name.
				String outputName = IOUtil.ILLEGAL_PATH.matcher(video.title).replaceAll("_");
				for (Path p : st) {
					String fn = p.getFileName().toString();
					// The first 11 characters of the name are replaced by the sanitized title,
					// keeping the rest, such as the extension. Files that do not start with the id
					// are left in place.
					if (fn.startsWith(video.id))
						Files.move(p, dest.resolve(outputName + fn.substring(11)), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (Exception e) {
				logger.error("[{}] Failed to move files", video.id, e);
				Popup.error().title("Échec du déplacement").header("Vidéo: " + video.title).message(e).show();
			}
		} finally {
			try {
				// deleteIfExists removes a directory only when it is empty, so files that were not
				// moved keep it in place; the ignored exception keeps that from hiding the earlier
				// outcome.
				Files.deleteIfExists(tempDir);
			} catch (IOException ignored) {
			}
		}
	}

	private void runAddTask(ObservableProgressTask task) {
		Platform.runLater(() -> addTask(task));
	}

	private void addTask(ObservableProgressTask task) {
		this.tasks.getItems().add(task);
	}

	private void runRemoveTask(ObservableProgressTask task) {
		Platform.runLater(() -> removeTask(task));
	}

	private void removeTask(ObservableProgressTask task) {
		this.tasks.getItems().remove(task);
	}

	private void updateDownloadButton() {
		// Example: a valid destination with an empty video field still disables the button.
		this.downloadB.setDisable(this.selectedDest == null || this.videoF.getText().isEmpty());
	}

	private void loadUI() {
		if (!Files.exists(this.saveFile))
			return;
		// Reads must follow saveUI's write order: three UTF strings, then two booleans. A
		// truncated file ends in an IOException that is logged, and the fields read before it keep
		// their values.
		try (DataInputStream in = new DataInputStream(Files.newInputStream(this.saveFile))) {
			this.videoF.setText(in.readUTF());
			this.destF.setText(in.readUTF());
			this.qualityF.setText(in.readUTF());
			this.audioB.setSelected(in.readBoolean());
			this.normalizeB.setSelected(in.readBoolean());
		} catch (IOException e) {
			logger.warn("Failed to load ui from file", e);
		}
	}

	/**
	 * Has the ChangeListener shape, so text properties can register it as a method reference.
	 */
	private <T> void saveUI(ObservableValue<? extends T> observable, T oldValue, T newValue) {
		saveUI();
	}

	private void saveUI() {
		// Rewrites the whole file on every change, including each keystroke in a text field.
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(this.saveFile))) {
			out.writeUTF(this.videoF.getText());
			out.writeUTF(this.destF.getText());
			out.writeUTF(this.qualityF.getText());
			out.writeBoolean(this.audioB.isSelected());
			out.writeBoolean(this.normalizeB.isSelected());
		} catch (IOException e) {
			logger.warn("Failed to save ui to file", e);
		}
	}

	public void setLibVersion(String name, String version) {
		if (version == null)
			this.versions.remove(name);
		else
			this.versions.put(name, version);

		// Example: a single entry with name a and version 1 gives the text "Librairies: a (1)";
		// with several entries, the order follows HashMap iteration.
		StringJoiner j = new StringJoiner(", ", "Librairies: ", "");
		for (Map.Entry<String, String> e : this.versions.entrySet())
			j.add(e.getKey() + " (" + e.getValue() + ")");
		this.libs.setText(j.toString());

		if (name.equals("mp3gain")) {
			if (version == null) {
				// The binding is released first because JavaFX refuses to set a bound property
				// directly.
				this.normalizeB.disableProperty().unbind();
				this.normalizeB.setDisable(true);
			} else {
				// While mp3gain is known, normalization is available only when audio extraction is
				// checked.
				this.normalizeB.disableProperty().bind(this.audioB.selectedProperty().not());
			}
		}
	}
}
