/*
 * Streams container logs on background threads until a line matches a caller's predicate.
 * waitForLog returns a Future at once; the task echoes each line to the logger prefixed with the
 * pod name and completes with the first matching line, or null if the log stream ends first.
 */
package com.atlassian.k8s.test;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.LogWatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFetcher implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(LogFetcher.class);
    private final KubernetesClient client;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    LogFetcher(KubernetesClient client) {
        this.client = client;
    }

    /**
     * Each call runs on its own pooled thread; the log watch and reader are closed when the task
     * ends, whether it matched, reached end of stream or threw.
     */
    public Future<String> waitForLog(String podName, String containerName, Predicate<String> logMatcher) {
        return executor.submit(() -> {
            try (LogWatch logWatch = getContainerLogWatcher(podName, containerName);
                 BufferedReader output = reader(logWatch)) {
                return tail(output, podName, logMatcher);
            }
        });
    }

    @Override
    public void close() {
        // shutdownNow interrupts running watches, and later waitForLog calls are rejected with
        // RejectedExecutionException.
        executor.shutdownNow();
    }

    private BufferedReader reader(LogWatch logWatch) {
        return new BufferedReader(new InputStreamReader(logWatch.getOutput(), StandardCharsets.UTF_8));
    }

    private String tail(BufferedReader output, String prefix, Predicate<String> test) throws IOException {
        String line;
        while ((line = output.readLine()) != null) {
            log.info(String.format("%s> %s", prefix, line));
            if (test.test(line)) {
                return line;
            }
        }
        return null;
    }

    private LogWatch getContainerLogWatcher(String podName, String containerName) {
        return client.pods().withName(podName).inContainer(containerName).watchLog();
    }
}
