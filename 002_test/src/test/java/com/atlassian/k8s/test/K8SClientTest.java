package com.atlassian.k8s.test;

import io.fabric8.kubernetes.client.LocalPortForward;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Uses {@link K8SClient} as a user's integration test does, against the stand-in cluster.
 */
public class K8SClientTest {
    /**
     * This is the decoded path the client requests to follow sample-0's app container log in
     * namespace dcng. The log tests register answers for exactly this path.
     */
    private static final String LOG_PATH =
            "/api/v1/namespaces/dcng/pods/sample-0/log?pretty=false&container=app&follow=true";

    /**
     * Order 0 is the outer rule: its before runs first and its after runs last.
     */
    @Rule(order = 0)
    public final MockCluster cluster = new MockCluster();

    @Rule(order = 1)
    public final K8SClient k8s = K8SClient.create();

    @Test
    public void disposeStopsLogTailsAndClosesTheClient() {
        // Disposing the client mid-test; the following checks run against the disposed client.
        k8s.after();

        // Once disposed, the log fetcher's executor rejects new work.
        assertThrows(RejectedExecutionException.class,
                () -> k8s.logFetcher().waitForLog("sample-0", "app", line -> true));
        // OkHttp's dispatcher executor is shut down as part of closing the client.
        assertTrue(k8s.getHttpClient().dispatcher().executorService().isShutdown());
    }

    @Test
    public void getPodStatus() {
        cluster.createPod("sample-0", true);

        // createPod always sets the phase to Running.
        assertEquals("Running", k8s.getPodStatus("sample-0").getPhase());
    }

    @Test
    public void setReplicaCountUpdatesTheReleaseStatefulSet() {
        cluster.createStatefulSet(1);
        assertEquals(1, k8s.getReplicaCount());

        k8s.setReplicaCount(3);

        assertEquals(3, (int) cluster.client().apps().statefulSets().withName("sample").get()
                .getSpec().getReplicas());
    }

    @Test
    public void missingStatefulSetIsNamed() {
        // No StatefulSet was created, so the lookup fails with a message naming the release.
        final NullPointerException e = assertThrows(NullPointerException.class, k8s::getReplicaCount);

        assertEquals("StatefulSet [sample] not found", e.getMessage());
    }

    @Test(timeout = 10_000)
    public void waitUntilAllPodsAreReady() throws InterruptedException {
        // Two replicas with both pods ready should let the wait return; the timeout turns a hang
        // into a failure.
        cluster.createStatefulSet(2);
        cluster.createPod("sample-0", true);
        cluster.createPod("sample-1", true);

        k8s.waitUntilAllPodsAreReady();
    }

    @Test(timeout = 20_000)
    public void serviceIsPolledEvenWhenPodsDoNotBecomeReady() throws InterruptedException {
        cluster.createStatefulSet(1);
        cluster.createPod("sample-0", false);

        k8s.waitUntilServiceIsReachable();
    }

    @Test(timeout = 20_000)
    public void serviceWaitTimesOut() {
        cluster.createStatefulSet(0);
        cluster.clearExpectations();
        cluster.expect().get().withPath("/").andReturn(503, "").always();

        final RuntimeException e = assertThrows(RuntimeException.class, k8s::waitUntilServiceIsReachable);

        // The client gives up after its own timeout, which must be shorter than this test's 20 s.
        assertEquals("Timeout for waiting for service sample exceeded.", e.getMessage());
    }

    @Test(timeout = 20_000)
    public void serviceWaitKeepsPollingWhileConnectionsAreRefused() {
        cluster.after();

        final RuntimeException e = assertThrows(RuntimeException.class, k8s::waitUntilServiceIsReachable);

        assertEquals("Timeout for waiting for service sample exceeded.", e.getMessage());
    }

    @Test(timeout = 10_000)
    public void waitForLogGivesTheFirstMatchingLine() throws Exception {
        // The followed log is served once, as three lines.
        cluster.expect().get().withPath(LOG_PATH).andReturn(200, "starting\nready on 7990\ndone\n").once();

        final Future<String> line = k8s.logFetcher().waitForLog("sample-0", "app", l -> l.startsWith("ready"));

        // Only the first match counts: "ready on 7990", not the later "done".
        assertEquals("ready on 7990", line.get());
    }

    @Test(timeout = 10_000)
    public void waitForLogGivesNullWhenTheLogEndsWithoutMatch() throws Exception {
        cluster.expect().get().withPath(LOG_PATH).andReturn(200, "starting\n").once();

        // The log ends without a match, so the future completes with null.
        assertNull(k8s.logFetcher().waitForLog("sample-0", "app", l -> l.startsWith("ready")).get());
    }

    @Test(timeout = 20_000)
    public void transferFileToPodsSendsTheXmlResourceToEveryPod() throws Exception {
        cluster.createStatefulSet(2);

        k8s.transferFileToPods("app", "test-import.xml", "/opt/conf/import.xml");

        final byte[] expected;
        // Expected bytes come from xml/test-import.xml on the classpath, the file the client is
        // expected to send.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("xml/test-import.xml")) {
            expected = IOUtils.toByteArray(in);
        }
        // One exec websocket per pod, so two.
        assertEquals(2, cluster.received.size());
        for (final String pod : ResourceNames.getPodNames(2)) {
            // received is keyed by decoded request path, so this prefix picks out each pod's exec
            // call.
            final String prefix = "/api/v1/namespaces/dcng/pods/" + pod + "/exec?";
            final Map.Entry<String, ByteArrayOutputStream> exec = cluster.received.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(prefix)).findFirst().orElseThrow(AssertionError::new);
            // The exec command in the query must target the app container and redirect into the
            // quoted destination path.
            assertTrue(exec.getKey(), exec.getKey().contains("container=app")
                    && exec.getKey().contains("> '/opt/conf/import.xml'"));
            // The stdin bytes are base64; the MIME decoder also accepts line breaks.
            assertArrayEquals(expected, Base64.getMimeDecoder().decode(exec.getValue().toByteArray()));
        }
    }

    @Test
    public void transferFileToPodsRejectsAMissingResource() {
        cluster.createStatefulSet(1);

        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> k8s.transferFileToPods("app", "missing.xml", "/opt/conf/missing.xml"));

        assertEquals("Import resource with path \"missing.xml\" not found", e.getMessage());
        // The lookup must fail before any pod receives an exec call.
        assertTrue(cluster.received.isEmpty());
    }

    @Test(timeout = 10_000)
    public void portForwardCarriesBytesToThePod() throws Exception {
        cluster.createPod("sample-0", true);

        // The forward binds a free local port, which the socket then connects to.
        try (LocalPortForward forward = k8s.portForward("sample-0", 7990);
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), forward.getLocalPort())) {
            final OutputStream out = socket.getOutputStream();
            out.write("ping".getBytes(StandardCharsets.UTF_8));
            out.flush();
            final byte[] echo = new byte[4];
            int read = 0;
            // read may return fewer bytes than asked, so this loops until all four have arrived.
            while (read < echo.length) {
                read += socket.getInputStream().read(echo, read, echo.length - read);
            }
            assertEquals("ping", new String(echo, StandardCharsets.UTF_8));
        }
        // These are the bytes recorded on the pod side, with the channel byte stripped.
        assertEquals("ping", new String(cluster.received
                .get("/api/v1/namespaces/dcng/pods/sample-0/portforward?ports=7990").toByteArray(),
                StandardCharsets.UTF_8));
    }
}
