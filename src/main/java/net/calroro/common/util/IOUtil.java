/*
 * Matches one character not allowed in file names, control characters included.
 */
package net.calroro.common.util;

import java.util.regex.Pattern;

public final class IOUtil {
	public static final Pattern ILLEGAL_PATH = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1F]");
}
