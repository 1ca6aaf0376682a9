/*
 * Receives each throwable that ThrowableReporter.caughtThrowable is given, after it has been
 * logged.
 */
package com.pelrara.sametime.throwable;

import java.util.EventListener;

public interface ThrowableReporterListener extends EventListener {

	void notifyThrowableCaught(Throwable throwable);
}
