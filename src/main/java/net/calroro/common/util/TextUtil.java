/*
 * Builds a hyperlink that opens the URL through the running application's host services when
 * clicked.
 */
package net.calroro.common.util;

import javafx.scene.control.Hyperlink;

import net.calroro.common.app.Application;

public final class TextUtil {
	public static Hyperlink openLink(String text, String url) {
		Hyperlink link = new Hyperlink(text);
		link.setOnAction(ev -> Application.get().getHostServices().showDocument(url));
		return link;
	}
}
