package com.atlassian.k8s.ci;

import com.atlassian.bamboo.specs.util.BambooServer;

/**
 * The CI servers that plans are published to.
 */
public final class BambooServers {
    public static final BambooServer SERVER_SYD = new BambooServer("https://ci-syd.example");

    private BambooServers() {
    }
}
