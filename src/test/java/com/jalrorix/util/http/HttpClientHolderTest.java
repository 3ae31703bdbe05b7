/*
 * Checks the HTTP client holder singleton. The base URL is taken from a system property, which is
 * cleared in a finally block so other tests see the default. prepare upgrades a request to https
 * when its host falls under a listed domain.
 */
package com.jalrorix.util.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HttpClientHolderTest {

    @Test
    public void baseUrlIsASetting() {
        assertEquals(HttpClientHolder.DEFAULT_BASE_URL, HttpClientHolder.getInstance().getBaseUrl());
        System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, "http://localhost:9000/");
        try {
            // The trailing slash of the property value is dropped.
            assertEquals("http://localhost:9000", HttpClientHolder.getInstance().getBaseUrl());
        } finally {
            System.clearProperty(HttpClientHolder.BASE_URL_PROPERTY);
        }
        // Sets the domain list on the shared singleton, so it stays in force for later calls on
        // it.
        HttpClientHolder.getInstance().setHttpsDomains(Arrays.asList("secure.example"));
        // api.secure.example matches because it lies under the listed domain; other.example stays
        // on http.
        assertEquals("https://api.secure.example/x", HttpClientHolder.getInstance()
                .prepare(new okhttp3.Request.Builder().url("http://api.secure.example/x").build()).url().toString());
        assertEquals("http://other.example/x", HttpClientHolder.getInstance()
                .prepare(new okhttp3.Request.Builder().url("http://other.example/x").build()).url().toString());
    }
}
