/*
 * Checks that ResourceNames builds service, pod and ingress names from the lower-cased release:
 * pods are named <service>-<index>, and ingress URIs sit under the service.domain property.
 */
package com.atlassian.k8s.test;

import java.net.URI;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ResourceNamesTest {

    /**
     * The build sets helm.release.name to "Sample"; the stand-in cluster adds its port to service.domain.
     */
    @Test
    public void namesComeFromTheReleaseInLowerCase() {
        assertEquals("sample", ResourceNames.getServiceName());
        assertArrayEquals(new String[]{"sample-0", "sample-1"}, ResourceNames.getPodNames(2));
        // Zero replicas give an empty array, not null.
        assertEquals(0, ResourceNames.getPodNames(0).length);
        assertEquals("sample-1", ResourceNames.getPodName(1));
        // The expected URI is built from the property at run time, so it follows whatever
        // service.domain is set to.
        assertEquals(URI.create("https://sample." + System.getProperty("service.domain")),
                ResourceNames.getIngressUri());
        assertEquals(URI.create("https://sample-2." + System.getProperty("service.domain")),
                ResourceNames.getPodIngressUri(2));
    }
}
