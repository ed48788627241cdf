package com.belsavex.logger;

/**
 * Logs an uncaught exception, then hands it to the handler that was installed before.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Null when no handler was installed before; the exception is then only logged.
     */
    private final Thread.UncaughtExceptionHandler m_previous;

    private ExceptionHandler(Thread.UncaughtExceptionHandler previous)
    {
        m_previous = previous;
    }

    /**
     * Installing twice (the app object may be created again in one process) keeps one handler.
     */
    public static void installHandler()
    {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Our handler already in place is left, so one exception is not logged twice.
        if (!(current instanceof ExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error)
    {
        Logger.err("Uncaught exception in thread " + thread.getName(), error);
        // Logged before handing on, as the previous handler may end the process.
        if (m_previous != null)
            m_previous.uncaughtException(thread, error);
    }
}
