/*
 * Lists a remote directory by fetching its HTML listing with HTTP GET and scraping one FileInfo
 * per line into an EFTArrayList. execute appends a trailing slash to the first source URL, encodes
 * it, authenticates and sends the request. Any status but 200 becomes a CANNOTLIST error, whose
 * message is refined for proxy-authentication and precondition failures. The body is parsed from
 * the text between <pre> and </pre> and split on <br>. Each line carries a date, a size or other
 * token, and an anchor whose href is the entry's path.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.core.EFTArrayList;
import seltavio.eft.jclient.core.FileInfo;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTList extends EFTHTTPTransfer {

    private static final Log log = LogFactory.getLog(EFTList.class);
    /**
     * Matches the listing's date column: day, short English month, year, the spaces shown in the
     * pattern, then hours and minutes.
     */
    private SimpleDateFormat dateFormat = null;

    /**
     * Link text of the entry pointing back to the parent; lines whose link text equals it,
     * ignoring case, are left out of the result.
     */
    public static String TOPARENTDIRECTORY = "[To Parent Directory]";

    public EFTList() {
        this.dateFormat = new SimpleDateFormat("d MMM yyyy    HH:mm", Locale.US);
    }

    public void init() throws ClientException {
        super.init();
    }

    public Object execute() throws ClientException {
        String url = (String) getSource().get(0);
        // The slash makes the request target the directory itself, so "/data" becomes "/data/".
        if (!url.endsWith("/"))
            url = url + "/";

        String encodedURL = null;
        try {
            encodedURL = URIUtil.encodePathQuery(url, getEncoding());
        } catch (URIException e1) {
            log.error(e1);
            throw new ClientException(e1);
        }

        super.authenticate();

        GetMethod getter = new GetMethod(encodedURL);

        HttpClient client = this.getClient();

        // Use GET
        try {
            int code = client.executeMethod(getter);
            if (code != HttpStatus.SC_OK) {

                String errMessage = getter.getStatusLine().toString();

                switch (code) {
                case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                    String indicator = "proxy authentication required";
                    int indexProxyAuth = errMessage.toLowerCase().indexOf(indicator);
                    // indexOf returns -1 when the phrase is absent, and the message is kept as is.
                    if (indexProxyAuth != -1) {

                        // traitement spécial NTLM
                        String suffix = errMessage.substring(0, indexProxyAuth + indicator.length());
                        // The status line is cut just after the phrase and tagged with the scheme
                        // taken from Proxy-Authenticate. For example, "HTTP/1.1 407 Proxy
                        // Authentication Required (details)" with a header mentioning ntlm in any
                        // case becomes "HTTP/1.1 407 Proxy Authentication Required, NTLM"; any
                        // other header gives ", BASIC".
                        Header proxyAuthHeader = getter.getResponseHeader("Proxy-Authenticate");
                        String headerstr = proxyAuthHeader.toString();
                        if (headerstr.toLowerCase().indexOf("ntlm") != -1) {
                            errMessage = suffix + ", NTLM";
                        } else {
                            errMessage = suffix + ", BASIC";
                        }
                    }
                    break;
                case HttpStatus.SC_PRECONDITION_FAILED:
                    // For 412, the server's EftHttpError header, when present, is appended as "
                    // =value". Codes other than 407 and 412 keep the bare status line.
                    Header error = getter.getResponseHeader("EftHttpError");
                    if (error != null) {
                        String value = error.getValue();
                        errMessage += " =" + value;
                    }
                    break;
                }
                throw new ClientException("CANNOTLIST", errMessage);
            }
            String resultstring = getter.getResponseBodyAsString();
            EFTArrayList result = new EFTArrayList();
            // Only a <pre> found after the very start of the body, with its </pre> after it, is
            // parsed; otherwise the list comes back empty.
            int startPre = resultstring.indexOf("<pre>");
            int endPre = resultstring.indexOf("</pre>");
            if (startPre > 0 && endPre > startPre) {
                // Skips the five characters of "<pre>" so the text starts at the first entry.
                resultstring = resultstring.substring(startPre + 5, endPre);
                int begin = 0;
                int index = resultstring.indexOf("<br>", begin);
                while (index != -1) {
                    // A segment is parsed only when text lies between begin and the next <br>. An
                    // empty one, as with two <br> in a row, is stepped over in the else branch.
                    if (begin >= 0 && index > begin) {
                        int posaref = resultstring.indexOf("<a href=\"", begin);
                        // The date text stops one character before the anchor, dropping the
                        // separating space. For "<date> 2048 <a href=..." it holds "<date> 2048".
                        String date = resultstring.substring(begin, posaref - 1);

                        // Skips the nine characters of `<a href="` so filefull starts at the href
                        // value and runs up to the <br>.
                        String filefull = resultstring.substring(posaref + 9, index);

                        int enda = filefull.indexOf("\">");
                        if (enda >= 0) {
                            int endaref = filefull.indexOf("</a>");
                            if (endaref > enda) {
                                String link = filefull.substring(enda + 2, endaref);
                                // The parent link advances past its <br> and continues without
                                // adding an entry.
                                if (link.equalsIgnoreCase(TOPARENTDIRECTORY)) {
                                    begin = index + 4;
                                    index = resultstring.indexOf("<br>", begin);
                                    continue;
                                }
                            }
                            // Keeps only the href value as the name; the link text is not used.
                            filefull = filefull.substring(0, enda);
                        }

                        // The last space-separated token is the size column. For example "<date>
                        // 2048" yields size "2048" and, after trimming, date "<date>".
                        int posspace = date.lastIndexOf(" ");
                        String size = date.substring(posspace + 1, date.length());
                        date = date.substring(0, posspace);
                        date = date.trim();
                        FileInfo fi = new FileInfo();
                        fi.setFullPath(URIUtil.decode(filefull, getEncoding()));
                        long len = -1;
                        // A numeric size marks a file. Any other token marks the entry as not a
                        // file and leaves its size at -1.
                        try {
                            len = Long.parseLong(size);
                            fi.setFile(true);
                        } catch (NumberFormatException e) {
                            fi.setFile(false);
                        }
                        fi.setSize(len);
                        // Text that does not match the pattern yields null, and the timestamp
                        // stays unset.
                        Date dt = dateFormat.parse(date, new ParsePosition(0));
                        if (dt != null) {
                            fi.setTimeStamp(dt.getTime());
                        }
                        result.add(fi);

                        // Moves past the four characters of "<br>" to the next entry.
                        begin = index + 4;
                        index = resultstring.indexOf("<br>", begin);
                    } else {
                        if (begin == index) {
                            begin = index + 4;
                            index = resultstring.indexOf("<br>", begin);
                        } else {
                            break;
                        }
                    }
                }
            }
            return result;
        } catch (HttpException e) {
            log.error(e);
            throw new ClientException("HTTPERROR", e);
        } catch (IOException e) {
            log.error(e);
            throw new ClientException("IOERROR", e);
        } finally {
            // Released on every path; the body has already been read into a string by this point.
            getter.releaseConnection();
        }
    }

    public void cancel() {

    }

    public void begin() {
    }

}
