/*
 * Shows a splash image centred on a configured background colour, then swaps in a MenuScreen built
 * from the same /config.txt settings. init fixes the clip size from the width and height settings,
 * or marks either for automatic sizing with "*". A size marked this way is taken from the canvas
 * on each render and again before the switch. update makes the switch only after at least one
 * render and after splashDuration milliseconds have passed since init.
 */
import engine.GameCanvas;
import engine.Scene;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
  private GameCanvas canvas;
  private Image splash;
  private int backgroundColour;
  private long splashStart, splashDuration;
  private boolean autoWidth, autoHeight, splashShown = false;
  private Vector config;

  /**
   * Ignores every key while the splash is showing.
   */
  public final boolean handleKey(int key_ID) {
    return false;
  }

  public SplashScreen() {}

  public final void init(GameCanvas canvas) throws IOException {
    this.canvas = canvas;
    this.splash = Image.createImage("/splash.png");
    canvas.startTimer(this, 1, 50);
    splashStart = System.currentTimeMillis();
    config = UiTheme.readLines("/config.txt");
    // Setup width/height
    String str = UiTheme.findSetting("width", config);
    // Stores whether "*" was given; only a numeric value sets the clip size here.
    if (!(this.autoWidth = str.equals("*")))
      canvas.clipWidth = Integer.parseInt(str);
    str = UiTheme.findSetting("height", config);
    if (!(this.autoHeight = str.equals("*")))
      canvas.clipHeight = Integer.parseInt(str);
    backgroundColour = UiTheme.parseHexColour(UiTheme
        .findSetting("bkColour", config));
    splashDuration = Long.parseLong(UiTheme.findSetting("splashDuration",
        config));
  }

  public final void enter() {}

  /** Fills the screen with the background colour and draws the splash
   *  image centred on it. */
  public final void render(Graphics graphics) {
    if (this.autoWidth)
      canvas.clipWidth = canvas.getWidth();
    if (this.autoHeight)
      canvas.clipHeight = canvas.getHeight();
    graphics.setColor(backgroundColour);
    graphics.fillRect(0, 0, canvas.clipWidth, canvas.clipHeight);
    graphics.drawImage(splash, canvas.clipWidth / 2,
        canvas.clipHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    splashShown = true;
  }

  public final void onSuspend() {}

  public final boolean update() {
    // Waiting for splashShown guarantees the splash is painted at least once, even if the duration
    // has already passed.
    if (splashShown
        && System.currentTimeMillis() - splashStart > splashDuration) {
      // Fixes the automatic sizes before MenuScreen lays itself out from clipWidth and clipHeight.
      if (this.autoWidth)
        canvas.clipWidth = canvas.getWidth();
      if (this.autoHeight)
        canvas.clipHeight = canvas.getHeight();
      // Drops the splash image before the theme and menu assets are loaded.
      splash = null;
      System.gc();
      try {
        canvas.setScene(new MenuScreen(canvas, new UiTheme(canvas,
            config, backgroundColour), config));
      } catch (Exception e) {
        throw new RuntimeException("Unable to load assets");
      }
    }
    return true;
  }
}
