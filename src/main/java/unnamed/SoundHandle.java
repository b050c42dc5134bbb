/*
 * Carries one javax.microedition.media Player in a public field.
 */
package unnamed;

import javax.microedition.media.Player;

public final class SoundHandle {
    public Player player;
}
