/*
 * Builds a JavaFX alert of a fixed type through chained setters, then shows it on the FX
 * application thread. show returns at once, while submitAndWait blocks its caller until the dialog
 * closes and reports whether OK was pressed. Both build the Alert inside the queued task, so it is
 * created on the FX thread.
 */
package net.calroro.common.fx.dialog;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

public final class Popup {
	private final AlertType type;
	private String title, header, message;

	private Popup(AlertType type) {
		this.type = type;
	}

	public static Popup confirmation() {
		return new Popup(AlertType.CONFIRMATION);
	}

	public static Popup error() {
		return new Popup(AlertType.ERROR);
	}

	public static Popup info() {
		return new Popup(AlertType.INFORMATION);
	}

	public Popup title(String title) {
		this.title = title;
		return this;
	}

	public Popup header(String header) {
		this.header = header;
		return this;
	}

	public Popup message(String message) {
		this.message = message;
		return this;
	}

	public Popup message(Throwable e) {
		// Falls back to toString, which includes the class name, when the throwable has no
		// message.
		return message(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	private Alert create() {
		Alert alert = new Alert(this.type, this.message);
		alert.setTitle(this.title);
		alert.setHeaderText(this.header);
		return alert;
	}

	public void show() {
		Platform.runLater(() -> create().show());
	}

	/** Called from a worker thread: shows the dialog on the FX thread and returns true for OK. */
	public boolean submitAndWait() {
		// Closing the dialog without a button gives an empty Optional, so null, which compares as
		// false.
		FutureTask<Boolean> answer = new FutureTask<>(() -> create().showAndWait().orElse(null) == ButtonType.OK);
		Platform.runLater(answer);
		try {
			return answer.get();
		} catch (Exception e) {
			// An interruption, or a failure inside the dialog task, counts as a refusal.
			return false;
		}
	}
}
