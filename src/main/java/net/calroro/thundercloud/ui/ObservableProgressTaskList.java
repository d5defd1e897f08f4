/*
 * List view whose cells show each task as its title, its message and a full-width progress bar,
 * all bound to the task's properties. A cancel button on the right sets the task's flag. Each
 * update builds fresh controls and bindings for the cell's current task.
 */
package net.calroro.thundercloud.ui;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import net.calroro.common.fx.task.ObservableProgressTask;

public final class ObservableProgressTaskList extends ListView<ObservableProgressTask> {
	public ObservableProgressTaskList() {
		this.setCellFactory(view -> new ListCell<>() {
			@Override
			protected void updateItem(ObservableProgressTask task, boolean empty) {
				super.updateItem(task, empty);
				// A reused cell that becomes empty must drop its graphic, or the previous task
				// would stay on screen.
				if (empty || task == null) {
					this.setGraphic(null);
					return;
				}
				// New controls are made on every update, so a recycled cell never shows text bound
				// to its former task.
				Label title = new Label(), message = new Label();
				title.textProperty().bind(task.titleProperty());
				message.textProperty().bind(task.messageProperty());
				ProgressBar bar = new ProgressBar();
				bar.setMaxWidth(Double.MAX_VALUE);
				bar.progressProperty().bind(task.progressProperty());
				Button cancel = new Button("Annuler");
				cancel.setOnAction(ev -> task.cancel());
				this.setGraphic(new BorderPane(new VBox(title, message, bar), null, cancel, null, null));
			}
		});
	}
}
