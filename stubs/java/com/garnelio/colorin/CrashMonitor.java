package com.garnelio.colorin;

/**
 * Stand-in for the crash-report SDK's crash monitor: installs an uncaught-exception handler that
 * has CrashReporter write the crash report, then passes the exception on to the handler that was
 * there before.
 */
public final class CrashMonitor {

    public static void start() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                CrashReporter.report(thread, throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
