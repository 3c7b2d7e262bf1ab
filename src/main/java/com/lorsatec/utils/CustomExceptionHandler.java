package com.lorsatec.utils;

/**
 * Logs an uncaught exception, then hands it on to the handler that was in place before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CustomExceptionHandler";

	private final Thread.UncaughtExceptionHandler mPreviousHandler;

	public CustomExceptionHandler() {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Installing one again keeps the original handler rather than chaining to ourselves.
		if (previous instanceof CustomExceptionHandler) {
			previous = ((CustomExceptionHandler) previous).mPreviousHandler;
		}
		mPreviousHandler = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		MyLog.writeErrorLog(TAG, "uncaught exception in thread " + thread.getName(), throwable);
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, throwable);
		}
	}
}
