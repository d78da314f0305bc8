package tv.cyrodex;

/**
 * Group header row of the browser menu.
 */
public class BrowserMenuSectionItem implements BrowserMenuItemInterface {
	private final String title;

	/**
	 * A header row always reports itself as a section, never as an entry.
	 */
	public BrowserMenuSectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
