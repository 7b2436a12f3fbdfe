/*
 * Waits for a process to end and kills it if it outlives a time limit.
 */
package com.sf.isort.support.utils;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProcessUtils {

    public static void forceKill(int pid, int seconds) throws InterruptedException, ExecutionException {
        Optional<ProcessHandle> process = ProcessHandle.of(pid);
        // An unknown or already-ended pid returns at once.
        if (process.isEmpty())
            return;
        try {
            // Gives the process up to the given number of seconds to exit by itself.
            process.get().onExit().get(seconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // After the timeout the process is killed forcibly, and the next line waits without
            // limit until it has gone.
            process.get().destroyForcibly();
            process.get().onExit().get();
        }
    }
}
