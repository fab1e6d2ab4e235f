/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.AbstractTransferController;
import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.HeadMethod;

/**
 * Base of the HTTP controllers: points the shared client at the server and the proxy that the
 * settings name, and gives the settings to the subclasses.
 */
public abstract class HTTPTransfer extends AbstractTransferController {

    /** The custom parameter whose value names the response header that carries the error text. */
    public static final String ERRORHEADER = "errorheader";

    private static final String PROXYHOST = "httpproxyhost";
    private static final String PROXYPORT = "httpproxyport";
    private static final String PROXYUSERNAME = "httpproxyusername";
    private static final String PROXYPASSWORD = "httpproxypassword";
    private static final String NTLMDOMAIN = "httpntlmdomain";

    private Credentials wwwCredentials = null;
    private Credentials proxyCredentials = null;

    public void init() throws ClientException {
        super.init();
        HttpClient client = getClient();
        URL server = getServerUrl();
        if (server != null) {
            client.getHostConfiguration().setHost(server.getHost(), server.getPort(), server.getProtocol());
        }
        Map parameters = getParameters();
        String proxyhost = (String) parameters.get(PROXYHOST);
        if (proxyhost != null && proxyhost.length() > 0) {
            int proxyport = (int) getLong((String) parameters.get(PROXYPORT));
            client.getHostConfiguration().setProxy(proxyhost, proxyport < 0 ? 80 : proxyport);
        } else {
            client.getHostConfiguration().setProxyHost(null);
        }
        client.getParams().setAuthenticationPreemptive("true".equalsIgnoreCase(getProperty("preemptiveauth")));
    }

    /**
     * Puts the server's and the proxy's credentials into the client's state.
     */
    protected void authenticate() {
        HttpClient client = getClient();
        Credentials www = wwwCredentials;
        if (www == null && getProperty("username") != null) {
            www = new UsernamePasswordCredentials(getProperty("username"), getProperty("password"));
        }
        if (www != null) {
            client.getState().setCredentials(AuthScope.ANY, www);
        }
        Map parameters = getParameters();
        Credentials proxy = proxyCredentials;
        String proxyuser = (String) parameters.get(PROXYUSERNAME);
        if (proxy == null && proxyuser != null) {
            String proxypassword = (String) parameters.get(PROXYPASSWORD);
            String domain = (String) parameters.get(NTLMDOMAIN);
            if (domain != null) {
                proxy = new NTCredentials(proxyuser, proxypassword, "localhost", domain);
            } else {
                proxy = new UsernamePasswordCredentials(proxyuser, proxypassword);
            }
        }
        if (proxy != null) {
            client.getState().setProxyCredentials(AuthScope.ANY, proxy);
        }
    }

    public void setWWWAuthentication(Credentials credentials) {
        this.wwwCredentials = credentials;
    }

    public void setProxyAuthentication(Credentials credentials) {
        this.proxyCredentials = credentials;
    }

    public HttpClient getClient() {
        return HttpClientFactory.getInstance().getClient();
    }

    /**
     * @return the server in the "url" setting, taken relative to the code base; null when unset
     *         or malformed.
     */
    public URL getServerUrl() {
        String url = getProperty("url");
        if (url == null) {
            return null;
        }
        try {
            return new URL(conf.getCodebase(), url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getEncoding() {
        String encoding = getProperty("encoding");
        return encoding != null ? encoding : "UTF-8";
    }

    public String getResume() {
        return getProperty("resume");
    }

    public String getZipOnFly() {
        return getProperty("ziponfly");
    }

    /**
     * @return the page's paramN/valueN pairs, the proxy settings left out.
     */
    public Map getCustomParameters() {
        Map custom = getParameters();
        custom.remove(PROXYHOST);
        custom.remove(PROXYPORT);
        custom.remove(PROXYUSERNAME);
        custom.remove(PROXYPASSWORD);
        custom.remove(NTLMDOMAIN);
        return custom;
    }

    /**
     * @return the sources as readable files.
     * @throws ClientException when a source is not a readable file.
     */
    public ArrayList getAllowedSourceFiles() throws ClientException {
        ArrayList files = new ArrayList();
        List source = getSource();
        for (int i = 0; source != null && i < source.size(); i++) {
            File file = new File(String.valueOf(source.get(i)));
            if (!file.isFile() || !file.canRead()) {
                throw new ClientException("CANNOTREADFILE", file.getPath());
            }
            files.add(file);
        }
        return files;
    }

    /**
     * Sends a HEAD with the given request headers.
     *
     * @return the response headers, looked up without regard to case.
     * @throws ClientException with the status line when the answer is not 2xx.
     */
    public Map headInfo(String url, Map headers) throws ClientException {
        HeadMethod head = new HeadMethod(url);
        for (Iterator it = headers.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            head.setRequestHeader(key, (String) headers.get(key));
        }
        try {
            int code = getClient().executeMethod(head);
            if (code < 200 || code > 299) {
                throw new ClientException("CANNOTGETINFO", head.getStatusLine().toString());
            }
            Map info = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            Header[] response = head.getResponseHeaders();
            for (int i = 0; i < response.length; i++) {
                info.put(response[i].getName(), response[i].getValue());
            }
            return info;
        } catch (IOException e) {
            throw new ClientException("IOERROR", e);
        } finally {
            head.releaseConnection();
        }
    }

    /**
     * @return the number, or -1 when it is not one.
     */
    public long getLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Adds the first max bytes of the file (all of them when max is -1) to the CRC.
     */
    public void computeChecksum(File file, long max, CRC32 crc) {
        byte[] buffer = new byte[BUFFERSIZE];
        long left = max < 0 ? Long.MAX_VALUE : max;
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                crc.update(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // a file that cannot be read adds nothing
        }
    }

    public FileNameMap getCustomFilenameMap() {
        return URLConnection.getFileNameMap();
    }

    private String getProperty(String name) {
        return conf.getProperty(name);
    }

    private Map getParameters() {
        Properties p = conf.getProperties();
        Map parameters = new HashMap();
        for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (name.startsWith("param")) {
                String value = p.getProperty("value" + name.substring(5));
                if (value != null) {
                    parameters.put(p.getProperty(name), value);
                }
            }
        }
        return parameters;
    }
}
