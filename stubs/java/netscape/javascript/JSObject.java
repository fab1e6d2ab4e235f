/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject: JDK 17's module jdk.jsobject
 * has no getWindow(Applet), so the build and the runs leave that module out (--limit-modules) and
 * use this class. The window it gives is the page stand-in's: it shows what the applet evaluates.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    /**
     * Prints the script and returns null, unlike the plug-in's result.
     */
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        System.out.println("javascript:" + script);
        return null;
    }
}
