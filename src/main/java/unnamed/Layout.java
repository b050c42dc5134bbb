/*
 * Holds shared static layout values and the online flag set by BaseCanvas.setOnlineUrl.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Layout {
    public static int lineHeight;
    public static int pageHeight;
    public static Font font = Font.getDefaultFont();
    public static boolean online = false;
}
