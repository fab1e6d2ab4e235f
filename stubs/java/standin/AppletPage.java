/*
 * Stand-in for the browser page that hosts EFTApplet (no registry serves a browser with a Java
 * plug-in, and the JDK has no applet viewer). It does the page's part and no more: it builds the
 * applet with the page's <param>s and code base, shows what the applet signals to the page
 * (javascript: URLs), runs init() and start(), then makes the page's calls, one a line read from
 * standard input as a method name and its string arguments in double quotes, e.g.
 *   renameLocal "/tmp/a b.txt" "/tmp/c.txt"
 * and prints each answer; at the end of input it calls stop().
 *
 * java --limit-modules java.se,jdk.httpserver -cp 'target/classes:target/lib/*' standin.AppletPage
 *      codebase=http://127.0.0.1:8080/ value6=alice timestamp=... [name=value ...]
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import seltavio.eft.jclient.EFTApplet;

public class AppletPage implements AppletStub, AppletContext {

    static {
        // as in a browser, javascript: URLs are known; they are shown to the page, not fetched
        URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                throw new IOException("javascript: URLs are run by the page");
            }
        });
    }

    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"");

    private final Map<String, String> params;
    private final URL codebase;
    private final EFTApplet applet = new EFTApplet();

    /**
     * @param params the page's &lt;param&gt;s; "codebase" is the code base and document base.
     */
    public AppletPage(Map<String, String> params) throws IOException {
        this.params = params;
        this.codebase = new URL(params.get("codebase"));
        applet.setStub(this);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        AppletPage page = new AppletPage(params);
        EFTApplet applet = page.open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                System.out.println(call(applet, line));
            }
        }
        applet.stop();
        System.exit(0);
    }

    /**
     * Runs the applet's init() and start(), as the browser does when the page loads.
     */
    public EFTApplet open() {
        applet.init();
        applet.start();
        return applet;
    }

    /**
     * Makes one of the page's calls, e.g. renameLocal "/tmp/a b.txt" "/tmp/c.txt".
     *
     * @return what the applet answers ("" for a method that answers nothing).
     */
    static String call(EFTApplet applet, String line) throws IllegalAccessException {
        String name = line.trim().split("\\s+", 2)[0];
        List<String> args = new ArrayList<>();
        Matcher m = ARGUMENT.matcher(line);
        while (m.find()) {
            args.add(m.group(1));
        }
        for (Method method : EFTApplet.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()
                    && List.of(method.getParameterTypes()).stream().allMatch(String.class::equals)) {
                try {
                    Object answer = method.invoke(applet, args.toArray());
                    return answer == null ? "" : answer.toString();
                } catch (InvocationTargetException e) {
                    return "exception: " + e.getCause();
                }
            }
        }
        return "no method " + name + " with " + args.size() + " string arguments";
    }

    // AppletStub

    public boolean isActive() {
        // Always true here, while a browser answers true only between start() and stop().
        return true;
    }

    /**
     * The code base doubles as document base, whereas a browser gives the page's own URL.
     */
    public URL getDocumentBase() {
        return codebase;
    }

    public URL getCodeBase() {
        return codebase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public void showDocument(URL url) {
        System.out.println(url);
    }

    /**
     * The target frame is ignored; a browser shows the document there.
     */
    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    /**
     * Null for every name, whereas a browser finds the applet of that name on the page.
     */
    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(List.<Applet>of(applet));
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
