/*
 * Stand-in for the missing jfileupload library, written from this project's calls to it.
 */
package jfileupload.transfer.client.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A failure with a key (getMessage) and an optional detail, handed out URL-encoded.
 */
public class ClientException extends Exception {

    private String detail = null;

    public ClientException(String key) {
        super(key);
    }

    public ClientException(String key, String detail) {
        super(key);
        this.detail = detail;
    }

    public ClientException(Exception cause) {
        this(cause.getClass().getName(), cause);
    }

    public ClientException(String key, Exception cause) {
        super(key, cause);
        this.detail = cause.getMessage();
    }

    /**
     * @return the detail URL-encoded in UTF-8 (space as '+'), or null when there is none.
     */
    public String getExtMessage() {
        if (detail == null) {
            return null;
        }
        try {
            return URLEncoder.encode(detail, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return detail;
        }
    }
}
