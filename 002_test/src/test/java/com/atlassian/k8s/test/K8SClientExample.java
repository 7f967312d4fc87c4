package com.atlassian.k8s.test;

/**
 * The library's example: scales the release's StatefulSet to the count given as the argument and
 * waits for its pods, all through {@link K8SClient}, against the stand-in cluster.
 */
public final class K8SClientExample {

    private K8SClientExample() {
    }

    public static void main(final String... args) throws InterruptedException {
        final int replicas = Integer.parseInt(args[0]);
        final MockCluster cluster = new MockCluster();
        cluster.before();
        try {
            cluster.createStatefulSet(1);
            cluster.createPod(ResourceNames.getPodName(0), true);
            final K8SClient k8s = K8SClient.create();
            try {
                System.out.println("Replica count: " + k8s.getReplicaCount());
                k8s.setReplicaCount(replicas);
                // The stand-in has no StatefulSet controller: start the new pods as it would.
                for (int i = 1; i < replicas; i++) {
                    cluster.createPod(ResourceNames.getPodName(i), true);
                }
                k8s.waitUntilAllPodsAreReady();
                System.out.println("Replica count: " + k8s.getReplicaCount());
                for (final String pod : ResourceNames.getPodNames(replicas)) {
                    System.out.println(pod + ": " + k8s.getPodStatus(pod).getPhase());
                }
            } finally {
                k8s.dispose();
            }
        } finally {
            cluster.after();
        }
    }
}
