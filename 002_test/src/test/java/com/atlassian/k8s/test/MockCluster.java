package com.atlassian.k8s.test;

import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.apps.StatefulSetBuilder;
import io.fabric8.kubernetes.client.NamespacedKubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesMixedDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.ServerRequest;
import io.fabric8.mockwebserver.ServerResponse;
import io.fabric8.mockwebserver.dsl.MockServerExpectation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.junit.rules.ExternalResource;

/**
 * Stand-in for the Kubernetes cluster, in the tests and the example: fabric8's kubernetes-server-mock
 * in CRUD mode (expectations too) on a loopback port, with a minimal kubelet behind the exec and
 * port-forward websockets that records the stdin and forwarded bytes that reach each pod. Loading
 * this class points fabric8's own {@code kubernetes.*} settings and {@code service.domain} at it,
 * as a user's run points them at a real cluster.
 */
final class MockCluster extends ExternalResource {
    static final int PORT = freePort();

    static {
        System.setProperty("kubernetes.master", "https://localhost:" + PORT);
        System.setProperty("kubernetes.trust.certificates", "true");
        System.setProperty("kubernetes.auth.tryKubeConfig", "false");
        System.setProperty("service.domain", "k8s.test:" + PORT);
    }

    /**
     * Bytes each websocket request sent on its stdin or data channel, by its decoded request path.
     */
    final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
    private final Map<ServerRequest, Queue<ServerResponse>> responses = new HashMap<>();
    private final MockWebServer http = new MockWebServer();
    private final KubernetesMockServer server = new KubernetesMockServer(new Context(), http,
            responses, new KubeletDispatcher(new KubernetesMixedDispatcher(responses)), true);
    private NamespacedKubernetesClient client;

    @Override
    protected void before() {
        // HTTP/1.1, so that a followed log can end in a chunk of its own.
        http.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.init(InetAddress.getLoopbackAddress(), PORT);
        client = server.createClient().inNamespace(K8SClient.NAMESPACE_NAME);
    }

    @Override
    protected void after() {
        client.close();
        server.destroy();
    }

    NamespacedKubernetesClient client() {
        return client;
    }

    MockServerExpectation expect() {
        return server.expect();
    }

    /**
     * Drops the mock's own expectations too, such as its 200 answer to GET /.
     */
    void clearExpectations() {
        server.clearExpectations();
    }

    void createStatefulSet(final int replicas) {
        client.apps().statefulSets().create(new StatefulSetBuilder()
                .withNewMetadata().withName(ResourceNames.getServiceName()).endMetadata()
                .withNewSpec().withReplicas(replicas).endSpec()
                .build());
    }

    /**
     * Creates the pod as running and, when asked, ready: the stand-in has no StatefulSet
     * controller.
     */
    void createPod(final String name, final boolean ready) {
        client.pods().create(new PodBuilder()
                .withNewMetadata().withName(name).endMetadata()
                .withNewStatus().withPhase("Running")
                .addNewCondition().withType("Ready").withStatus(ready ? "True" : "False").endCondition()
                .endStatus()
                .build());
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Answers exec and port-forward upgrades and streams logs as a kubelet would; hands all else
     * to the mock.
     */
    private final class KubeletDispatcher extends Dispatcher {
        private final Dispatcher apiServer;

        private KubeletDispatcher(final Dispatcher apiServer) {
            this.apiServer = apiServer;
        }

        @Override
        public MockResponse dispatch(final RecordedRequest request) throws InterruptedException {
            final String path = decode(request.getPath());
            final boolean portForward = path.contains("/portforward?");
            if (path.contains("/log?")) {
                return followedLog(apiServer.dispatch(request));
            }
            if (!portForward && !path.contains("/exec?")) {
                return apiServer.dispatch(request);
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            received.put(path, bytes);
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(final WebSocket webSocket, final okhttp3.Response response) {
                    if (portForward) {
                        // The data and the error channel each start with the port number.
                        final int port = Integer.parseInt(path.substring(path.indexOf("ports=") + 6));
                        webSocket.send(ByteString.of((byte) 0, (byte) port, (byte) (port >> 8)));
                        webSocket.send(ByteString.of((byte) 1, (byte) port, (byte) (port >> 8)));
                    } else {
                        webSocket.send(ByteString.of((byte) 1));
                    }
                }

                @Override
                public void onMessage(final WebSocket webSocket, final ByteString message) {
                    synchronized (bytes) {
                        bytes.write(message.toByteArray(), 1, message.size() - 1);
                    }
                    if (portForward) {
                        webSocket.send(message);
                    }
                }

                @Override
                public void onClosing(final WebSocket webSocket, final int code, final String reason) {
                    webSocket.close(code, reason);
                }
            });
        }

        /**
         * Sends the expected log as one chunk and its end seconds later, as a kubelet ends a
         * followed log when the container stops, not with its last line. fabric8 5.10.2 closes its
         * log pipe at the end, so lines that its reader has not yet taken would be lost.
         */
        private MockResponse followedLog(final MockResponse response) {
            final Buffer log = response.getBody();
            response.setChunkedBody(log, (int) log.size());
            // All but the final zero-length chunk, which comes after the pause.
            final long beforeEnd = response.getBody().size() - "0\r\n\r\n".length();
            return response.throttleBody(beforeEnd, 2, TimeUnit.SECONDS);
        }

        private String decode(final String path) {
            try {
                return URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
