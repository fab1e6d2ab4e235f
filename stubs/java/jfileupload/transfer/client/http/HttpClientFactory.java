/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.transfer.client.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Holds the one HttpClient that all controllers share; queued transfers use it at once.
 */
public class HttpClientFactory {

    private static final int MAXCONNECTIONS = 20;

    private static HttpClientFactory instance = null;

    private final HttpClient client;

    private HttpClientFactory() {
        MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
        manager.getParams().setDefaultMaxConnectionsPerHost(MAXCONNECTIONS);
        manager.getParams().setMaxTotalConnections(MAXCONNECTIONS);
        client = new HttpClient(manager);
    }

    public static synchronized HttpClientFactory getInstance() {
        if (instance == null) {
            instance = new HttpClientFactory();
        }
        return instance;
    }

    public HttpClient getClient() {
        return client;
    }
}
