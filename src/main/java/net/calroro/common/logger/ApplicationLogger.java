/*
 * Thin helper returning the SLF4J logger named after the given class.
 */
package net.calroro.common.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplicationLogger {
	public static Logger get(Class<?> type) {
		return LoggerFactory.getLogger(type);
	}
}
