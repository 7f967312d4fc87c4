/*
 * Wraps a fabric8 Kubernetes client bound to one namespace so tests can inspect, scale, copy files
 * into and wait on the StatefulSet named by ResourceNames. Pod names come from the StatefulSet's
 * desired replica count, so pods 0 to count−1 are targeted. Waiting for the service first waits on
 * each pod, then polls the ingress URL over the client's own OkHttp instance. As a JUnit
 * ExternalResource it closes the LogFetcher and client afterwards.
 */
package com.atlassian.k8s.test;

import io.fabric8.kubernetes.api.model.PodStatus;
import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.client.BaseClient;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.LocalPortForward;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.atlassian.k8s.test.ResourceNames.getIngressUri;
import static com.atlassian.k8s.test.ResourceNames.getPodNames;
import static com.atlassian.k8s.test.ResourceNames.getServiceName;

/**
 * Main interface to the Kubernetes http API.
 */
public final class K8SClient extends ExternalResource {
    private static final Logger log = LoggerFactory.getLogger(K8SClient.class);
    /**
     * The namespace comes from the namespace.name system property, falling back to dcng;
     * clientConfigBuilder applies it to every client built by create.
     */
    static final String NAMESPACE_NAME = System.getProperty("namespace.name", "dcng");
    /**
     * This and SERVICE_WAIT_TIME are ISO-8601 durations read once at class load, e.g. PT5M is five
     * minutes; a malformed property makes class initialisation fail.
     */
    private static final Duration POD_WAIT_TIME = Duration.parse(System.getProperty("podWaitTime", "PT5M"));

    private static final Duration SERVICE_WAIT_TIME = Duration.parse(System.getProperty("serviceWaitTime", "PT5M"));
    private final KubernetesClient client;
    private final LogFetcher logFetcher;

    public static K8SClient create() {
        return new K8SClient(new DefaultKubernetesClient(clientConfigBuilder().build()));
    }

    /**
     * Reads the private httpClient field of fabric8's BaseClient by reflection so HTTP polling
     * reuses the client's configured OkHttp instance; a missing or inaccessible field is rethrown
     * as an unchecked exception.
     */
    public OkHttpClient getHttpClient() {
        try {
            Field httpClientField = BaseClient.class.getDeclaredField("httpClient");
            httpClientField.setAccessible(true);
            return (OkHttpClient) httpClientField.get(client);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static ConfigBuilder clientConfigBuilder() {
        return new ConfigBuilder().withNamespace(NAMESPACE_NAME);
    }

    private K8SClient(KubernetesClient client) {
        this.client = client;
        this.logFetcher = new LogFetcher(client);
    }

    public PodStatus getPodStatus(String podName) {
        return client.pods().withName(podName).get().getStatus();
    }

    public LocalPortForward portForward(String podName, int targetPort) {
        return client.pods().withName(podName).portForward(targetPort);
    }

    public LogFetcher logFetcher() {
        return logFetcher;
    }

    public int getReplicaCount() {
        return getStatefulSet().getSpec().getReplicas();
    }

    /**
     * Fetches the current StatefulSet, changes only spec.replicas and writes the whole object
     * back; it does not wait for pods to start or stop, so callers follow it with
     * waitUntilAllPodsAreReady when needed.
     */
    public void setReplicaCount(int replicaCount) {
        StatefulSet statefulSet = getStatefulSet();
        statefulSet.getSpec().setReplicas(replicaCount);
        log.info("Setting replica count on statefulset to {}", replicaCount);
        client.apps().statefulSets().createOrReplace(statefulSet);
    }

    private StatefulSet getStatefulSet() {
        String serviceName = getServiceName();
        StatefulSet statefulSet = client.apps().statefulSets().withName(serviceName).get();
        return Objects.requireNonNull(statefulSet, "StatefulSet [" + serviceName + "] not found");
    }

    /**
     * The resource is copied to a temp file in the working directory named after the target's last
     * path segment, e.g. /opt/data/import.xml becomes import.xml.tmp, then uploaded to that
     * container path on every pod; the temp file is deleted even if an upload fails.
     */
    public void transferFileToPods(String containerName, String resourcePath, String targetPath) {
        int podCount = getReplicaCount();
        String[] podNames = getPodNames(podCount);
        File tempFile;
        try (InputStream is = getResourceAsStream(resourcePath)) {
            tempFile = new File(Paths.get(targetPath).getFileName().toString() + ".tmp");
            FileUtils.copyInputStreamToFile(is, tempFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            for (String podName : podNames) {
                client.pods().withName(podName).inContainer(containerName).file(targetPath)
                        .upload(tempFile.toPath());
            }
        } finally {
            FileUtils.deleteQuietly(tempFile);
        }
    }

    /**
     * Looks up the classpath path as given, then under an xml/ prefix, so users.xml also finds
     * xml/users.xml; if neither exists the IllegalArgumentException escapes transferFileToPods,
     * which only handles IOException.
     */
    private InputStream getResourceAsStream(String resourcePath) {
        InputStream original = K8SClient.class.getClassLoader().getResourceAsStream(resourcePath);
        if (original != null) {
            return original;
        }
        InputStream withXmlPrefix = K8SClient.class.getClassLoader().getResourceAsStream("xml/" + resourcePath);
        if (withXmlPrefix != null) {
            return withXmlPrefix;
        }
        throw new IllegalArgumentException("Import resource with path \"" + resourcePath + "\" not found");
    }

    /**
     * Pods are awaited one after another, each with its own POD_WAIT_TIME budget, so three
     * replicas can take up to three times that limit.
     */
    public void waitUntilAllPodsAreReady() throws InterruptedException {
        int podCount = getReplicaCount();
        String[] podNames = getPodNames(podCount);
        log.info("Waiting for pods {} to become ready", Arrays.toString(podNames));
        for (String podName : podNames) {
            waitUntilPodIsReady(podName);
        }
    }

    public void waitUntilPodIsReady(String podName) throws InterruptedException {
        log.info("Waiting for pod {} to become ready", podName);
        client.pods().withName(podName).waitUntilReady(POD_WAIT_TIME.toMillis(), TimeUnit.MILLISECONDS);
        log.info("Pod {} is ready", podName);
    }

    public void waitUntilServiceIsReachable() throws InterruptedException {
        // A KubernetesClientException from the pod wait is only logged, so a failed readiness
        // check still goes on to HTTP polling.
        try {
            waitUntilAllPodsAreReady();
        } catch (KubernetesClientException e) {
            // Fall through to polling the service directly
            log.info("Got an exception, continuing with waiting for the service to respond", e);
        }
        String serviceName = getServiceName();
        log.info("Waiting for service {} to become reachable", serviceName);
        Request request = new Request.Builder().url(getIngressUri().toString()).build();
        OkHttpClient httpClient = getHttpClient();
        // The deadline starts after the pod wait, so the total time can reach the pod waits plus
        // SERVICE_WAIT_TIME.
        long endTime = System.currentTimeMillis() + SERVICE_WAIT_TIME.toMillis();
        while (true) {
            try (Response response = httpClient.newCall(request).execute()) {
                // A non-2xx status counts as not ready yet, just like an IOException, and the loop
                // retries every 100 ms.
                if (response.isSuccessful()) {
                    return;
                }
            } catch (IOException e) {
                // Not reachable yet (timed out, refused or reset): poll until the deadline.
            }
            // The deadline is checked after each attempt, so at least one request is made even
            // with a zero wait time.
            if (System.currentTimeMillis() > endTime) {
                throw new RuntimeException("Timeout for waiting for service " + serviceName + " exceeded.");
            }
            Thread.sleep(100);
        }
    }

    /**
     * The log executor is shut down before the client its watches stream from is closed.
     */
    public void dispose() {
        logFetcher.close();
        client.close();
    }

    protected void after() {
        dispose();
    }
}
