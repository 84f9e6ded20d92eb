package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/** Runs one naming job, within {@code options.timeout} seconds when that is positive. */
class S2NTask {
    private S2NTask() {
    }

    static String generateName(Molecule m, S2NOptions options) throws IUPACNamer.Error {
        // The state is built on the caller's thread and then used by the worker.
        State state = new State(options);
        if (options.timeout <= 0)
            return new NamingCentral().getName(m, state);
        // Single-element arrays pass the worker's outcome back, since the lambda can capture only
        // effectively final locals.
        String[] result = new String[1];
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                result[0] = new NamingCentral().getName(m, state);
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "s2n");
        // As a daemon, a worker still running after the timeout does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        try {
            // The long multiplication avoids int overflow, for example when 3,000,000 s becomes
            // 3,000,000,000 ms.
            worker.join(options.timeout * 1000L);
        } catch (InterruptedException e) {
            worker.interrupt();
            // Restores the caller's interrupt flag before failing.
            Thread.currentThread().interrupt();
            throw new IUPACNamer.Failure(e);
        }
        if (worker.isAlive()) {
            // The stack is captured before the interrupt, so it shows where the worker was when
            // time ran out.
            StringBuilder trace = new StringBuilder();
            for (StackTraceElement e : worker.getStackTrace())
                trace.append("\tat ").append(e).append('\n');
            // the analyser checks the interrupt flag and gives up
            worker.interrupt();
            throw new IUPACNamer.TimeoutError(options.timeout, trace.toString());
        }
        Throwable t = failure[0];
        // Namer errors, runtime exceptions and errors are rethrown unchanged, and any other
        // throwable is wrapped.
        if (t instanceof IUPACNamer.Error)
            throw (IUPACNamer.Error) t;
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        if (t != null)
            throw new IUPACNamer.Failure(t);
        return result[0];
    }
}
