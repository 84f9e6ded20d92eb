// Stand-in for the chemistry toolkit's beldetia.util.ProcessManager: runs an external program with commons-exec.
package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;

public class ProcessManager {
    private final CommandLine commandLine;
    private final Map<String, String> extraEnv = new LinkedHashMap<>();
    private String stdout;
    private String stderr;

    public ProcessManager(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /** Sets a variable on top of the current process environment (replacing an inherited value). */
    public void addEnvironment(String name, String value) {
        extraEnv.put(name, value);
    }

    /**
     * Runs the program and waits at most {@code millis} ms (no limit if {@code millis <= 0}).
     * Returns its exit code (non-zero codes are returned, not thrown), or null when it was killed
     * on timeout. Throws IOException when it cannot be started.
     */
    public Integer waitFor(int millis) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        ExecuteWatchdog watchdog = new ExecuteWatchdog(millis > 0 ? millis : ExecuteWatchdog.INFINITE_TIMEOUT);
        DefaultExecutor executor = new DefaultExecutor();
        executor.setWatchdog(watchdog);
        executor.setStreamHandler(new PumpStreamHandler(out, err));
        executor.setExitValues(null); // every exit code is a normal end
        Map<String, String> env = EnvironmentUtils.getProcEnvironment();
        env.putAll(extraEnv);
        Integer result;
        try {
            int rc = executor.execute(commandLine, env);
            result = watchdog.killedProcess() ? null : rc;
        } catch (ExecuteException e) {
            if (!watchdog.killedProcess()) {
                throw e;
            }
            result = null;
        } finally {
            stdout = out.toString(Charset.defaultCharset());
            stderr = err.toString(Charset.defaultCharset());
        }
        return result;
    }

    /** Captured standard output of the last run, null before a run. */
    public String getStdout() {
        return stdout;
    }

    /** Captured standard error of the last run, null before a run. */
    public String getStderr() {
        return stderr;
    }
}
