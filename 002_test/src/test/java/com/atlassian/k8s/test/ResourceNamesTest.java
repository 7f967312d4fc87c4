package com.atlassian.k8s.test;

import java.net.URI;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ResourceNamesTest {

    /**
     * The build sets helm.release.name to "Bitbucket" and service.domain to "k8s.test".
     */
    @Test
    public void namesComeFromTheReleaseInLowerCase() {
        assertEquals("bitbucket", ResourceNames.getServiceName());
        assertArrayEquals(new String[]{"bitbucket-0", "bitbucket-1"}, ResourceNames.getPodNames(2));
        assertEquals(0, ResourceNames.getPodNames(0).length);
        assertEquals("bitbucket-1", ResourceNames.getPodName(1));
        assertEquals(URI.create("https://bitbucket." + System.getProperty("service.domain")),
                ResourceNames.getIngressUri());
        assertEquals(URI.create("https://bitbucket-2." + System.getProperty("service.domain")),
                ResourceNames.getPodIngressUri(2));
    }
}
