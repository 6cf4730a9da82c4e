/**
 * Holds a chapter's index, title, bounds and map metrics, with its City pages set later. The
 * getters return the stored arrays themselves, so callers share them. ChapterScreen reads
 * bounds[0..1] as position and bounds[4..5] as size.
 */
public final class PageInfo {

	private int index;
	private String title;
	private int[] bounds;
	private double[] mapMetrics;
	private City[] pages;
	
	public PageInfo(int index, String title, int[] bounds, double[] mapMetrics) {
		super();
		this.index = index;
		this.title = title;
		this.bounds = bounds;
		this.mapMetrics = mapMetrics;
	}

	public int getIndex() {
		return index;
	}

	public String getTitle() {
		return title;
	}
	
	public City[] getPages() {
		return pages;
	}

	public void setPages(City[] pages) {
		this.pages = pages;
	}

	public int[] getBounds() {
		return bounds;
	}

	public void setBounds(int[] bounds) {
		this.bounds = bounds;
	}

	public double[] getMapMetrics() {
		return mapMetrics;
	}

	public void setMapMetrics(double[] mapMetrics) {
		this.mapMetrics = mapMetrics;
	}
	
}
