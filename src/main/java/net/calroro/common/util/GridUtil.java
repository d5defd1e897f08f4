/*
 * Factories for GridPane constraints: a column sized as a percentage of the grid's width, and rows
 * either left at their defaults or given a vertical grow priority.
 */
package net.calroro.common.util;

import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public final class GridUtil {
	public static ColumnConstraints column(double percent) {
		ColumnConstraints c = new ColumnConstraints();
		c.setPercentWidth(percent);
		return c;
	}

	public static RowConstraints row() {
		return new RowConstraints();
	}

	public static RowConstraints row(Priority grow) {
		RowConstraints r = new RowConstraints();
		r.setVgrow(grow);
		return r;
	}
}
