/**
 * Callbacks about resource loading, plus repaint, load and unload hooks for a screen.
 */
public interface Screen {
    void resourceLoaded(int resource);

    void showProgress(int resource, int contentType, int stage, int percent);

    void resourceUnavailable(int code);

    int getPosition();

    void refresh();

    void load();


    void unload();
}
