/*
 * Holds the observable state of one background job for the UI. Worker threads call the setters,
 * and each change is moved onto the FX thread, so bound controls only ever change there.
 * Cancellation is a volatile flag that the job must poll itself: cancel stops nothing on its own.
 */
package net.calroro.common.fx.task;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Title, message and progress (-1 is indeterminate), set from any thread and changed on the FX thread. */
public class ObservableProgressTask {
	private final StringProperty title = new SimpleStringProperty(), message = new SimpleStringProperty();
	private final DoubleProperty progress = new SimpleDoubleProperty();
	/**
	 * Volatile so a cancel from the FX thread is seen by the worker's next poll.
	 */
	private volatile boolean cancelled;

	private static void runFx(Runnable r) {
		// On the FX thread the change applies at once, so a read right after a setter sees it.
		// Elsewhere it applies later, in the order the calls were queued.
		if (Platform.isFxApplicationThread())
			r.run();
		else
			Platform.runLater(r);
	}

	public void setTitle(String title) {
		runFx(() -> this.title.set(title));
	}

	public void setMessage(String message) {
		runFx(() -> this.message.set(message));
	}

	public void setProgress(double progress) {
		runFx(() -> this.progress.set(progress));
	}

	public ReadOnlyStringProperty titleProperty() {
		return this.title;
	}

	public ReadOnlyStringProperty messageProperty() {
		return this.message;
	}

	public ReadOnlyDoubleProperty progressProperty() {
		return this.progress;
	}

	public void cancel() {
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}
}
