/*
 * Derives Kubernetes and ingress names from the lower-cased helm.release.name and service.domain
 * system properties; pods are named release-index, as StatefulSets number them.
 */
package com.atlassian.k8s.test;

import java.net.URI;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public final class ResourceNames {

    private static final String HELM_RELEASE_NAME = StringUtils.lowerCase(System.getProperty("helm.release.name"));

    private ResourceNames() {
    }

    /**
     * For release app and a count of 3 this gives app-0, app-1, app-2; a count of 0 gives an empty
     * array.
     */
    public static String[] getPodNames(int podCount) {
        return IntStream.range(0, podCount)
                .mapToObj(ResourceNames::getPodName)
                .toArray(String[]::new);
    }

    public static String getPodName(int i) {
        return getServiceName() + "-" + i;
    }

    public static String getServiceName() {
        return HELM_RELEASE_NAME;
    }

    private static String getDomain() {
        return System.getProperty("service.domain");
    }

    public static URI getIngressUri() {
        return URI.create(String.format("https://%s.%s", getServiceName(), getDomain()));
    }

    public static URI getPodIngressUri(int nodeIdx) {
        return URI.create(String.format("https://%s-%d.%s", getServiceName(), nodeIdx, getDomain()));
    }
}
