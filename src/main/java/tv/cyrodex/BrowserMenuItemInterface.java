package tv.cyrodex;

/**
 * Lets headers and entries share one list; isSection decides which layout and which cast the
 * adapter uses.
 */
public interface BrowserMenuItemInterface {
    public boolean isSection();
}
