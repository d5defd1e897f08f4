/*
 * Base JavaFX application that records the launched instance and its primary stage when start
 * runs.
 */
package net.calroro.common.app;

import java.util.Optional;

import javafx.stage.Stage;

public abstract class Application extends javafx.application.Application {
	private static Application instance;

	private Stage stage;

	public static Application get() {
		return instance;
	}

	@Override
	public void start(Stage stage) throws Exception {
		// get returns null until this line has run, so a subclass must call super.start before
		// anything uses get.
		instance = this;
		this.stage = stage;
	}

	public Optional<Stage> getStage() {
		return Optional.ofNullable(this.stage);
	}
}
