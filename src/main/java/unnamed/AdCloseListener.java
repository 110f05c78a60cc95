/*
 * Base callback for an ad closing; onClosed does nothing unless a subclass overrides it.
 */
package unnamed;

public class AdCloseListener {

    AdCloseListener() {
    }

    public void onClosed() {

    }
}
