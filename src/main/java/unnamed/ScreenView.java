package unnamed;

/**
 * A screen that runs actions; it takes no input while busy.
 */
public interface ScreenView {
	public abstract void setBusy(boolean busy);
}
