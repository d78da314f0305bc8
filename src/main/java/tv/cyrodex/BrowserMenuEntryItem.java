package tv.cyrodex;

/**
 * Holds one clickable menu entry: a fixed title and badge, plus a url, an icon base name and an
 * active flag string that the adapter reads for the icon suffix and the highlight. isSection
 * returns false so the adapter draws it with the entry layout.
 */
public class BrowserMenuEntryItem implements BrowserMenuItemInterface {
    public final String title;
    public final String badge;
    public String imageResource;
    public String active;
    public String url;
 
    public BrowserMenuEntryItem(String title, String badge, String url, String imageResource, String active) {
        this.title   = title;
        this.badge   = badge;
        this.url   = url;
        this.imageResource   = imageResource;
        this.active   = active;
    }
    
    @Override
    public boolean isSection() {
        return false;
    }
}
