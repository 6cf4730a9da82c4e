/*
 * Runs the menu viewer. It opens with a language list, then moves through a tree of menus and text
 * pages read from a line list of settings. handleKey drives three states: 0 picks a language, 1
 * browses a menu, and 2 shows a content page. Entering a submenu pushes the parent's title,
 * selected index and scroll offset onto three stacks, which goBack and link-following pop or
 * rebuild. render draws the header, the scrolling title, and either the menu lines or the content
 * with styled links and inline images. It records animated hotspots, and the fullRedraw and
 * paintAll flags control how much of the screen is repainted on each frame.
 */
import engine.GameCanvas;
import engine.Scene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Scene {
  GameCanvas canvas;
  /**
   * Supplies every font, image, colour and the header size used for layout and drawing.
   */
  UiTheme reader;
  /**
   * Settings of the chosen language file, searched for every Options:, SubMenus:, Content: and
   * Link entry; it stays unset until a language is picked.
   */
  Vector lines;
  /**
   * titleStack holds the root title followed by each parent title, so it is always one longer than
   * parentIndices and scrollStack once a language is chosen; itemsLines[i] holds the wrapped lines
   * of items[i]; contentLines is the wrapped page text and is only non-null in state 2; links
   * holds one split Link entry per link on the current page.
   */
  Vector parentIndices, titleStack, scrollStack, contentLines, links,
      itemsLines[];
  String title, items[], beacons[], menuTitle, backLabel, exitLabel;
  /**
   * scrollOffset counts wrapped menu lines, not items; contentScroll counts wrapped content lines;
   * contentHeight is the pixel height of the scrolling area between the header and the arrow bar.
   */
  int contentHeight, titleDelay, titleSpeed, titleWidth, state, selectedIndex,
      menuGap, titleX, titleY, topBorder, selectedColour, selectedX, selectedY,
      menuImageX, menuTextX, textBorder, scrollOffset, contentScroll,
      menuTextBorder, navBarBorder, maxTitleWidth, menuOffset, backButtonID,
      selectButtonID, backTextXBorder, footerTextYBorder;
  /**
   * Hotspots are rebuilt on every body repaint and can hold 20 entries; linkStart and linkLength
   * give each link's first wrapped line and its span of 1 or 2 lines, indexed like links.
   */
  int hotspotX[], hotspotY[], hotspotIndex[], hotspotCount, linkIndex,
      linkStart[], linkLength[];
  /**
   * fullRedraw also repaints the side margins and header, and paintAll repaints the body; without
   * either, render only refreshes the title strip and the hotspot images.
   */
  boolean fullRedraw, subMenus[], paintAll, letterWrap;
  /**
   * timerStart is the base time for image frame animation, and titleStart is the base time for the
   * title scroll cycle.
   */
  long timerStart, titleStart;

  /** This is the main UI Logic class*/
  
  public MenuScreen(GameCanvas canvas, UiTheme reader, Vector config) {
    this.canvas = canvas;
    this.reader = reader;
    this.hotspotX = new int[20];
    this.hotspotY = new int[20];
    this.hotspotIndex = new int[20];
    this.linkStart = new int[10];
    this.linkLength = new int[linkStart.length];
    canvas.startTimer(this, 5, 5);
    timerStart = System.currentTimeMillis();
    parentIndices = new Vector();
    titleStack = new Vector();
    scrollStack = new Vector();
    links = new Vector();
    // Must run before setItems, because item wrapping uses menuTextX and menuTextBorder.
    loadLayout(config);
    // Load root menu items
    setItems(UiTheme.splitValues(UiTheme.findSetting("languages", config)));
    // Start with the language selection
    state = 0;
    menuTitle = UiTheme.findSetting("languagesTitle", config);
    // Menu options
    setTitle(menuTitle);
    // Select the language matching the device locale
    String codes[] = UiTheme.splitValues(UiTheme.findSetting("codes", config));
    System.gc();
    String locale = System.getProperty("microedition.locale");
    // The first code that prefixes the locale wins; for example, locale "en-GB" matches code "en".
    // A null locale leaves the list on screen with the first entry selected.
    for (int i = 0; locale != null && i < codes.length; i++)
      if (locale.startsWith(codes[i])) {
        selectedIndex = i;
        // -82 matches no case, so it reaches the default branch and loads the language while state
        // is still 0.
        handleKey(-82);
        break;
      }
  }

  /**
   * Every numeric setting must parse as an integer or Integer.parseInt throws. This runs again
   * with the language config, so that file can override the layout.
   */
  private void loadLayout(Vector config) {
    titleDelay = Integer.parseInt(UiTheme.findSetting("titleDelay", config));
    titleSpeed = Integer.parseInt(UiTheme.findSetting("titleSpeed", config));
    // Offsets the configured x by the left margin so that the title stays inside the horizontally
    // centred header column.
    titleX = Integer.parseInt(UiTheme.findSetting("titleX", config))
        + (canvas.clipWidth - reader.headerBg.getWidth()) / 2;
    titleY = Integer.parseInt(UiTheme.findSetting("titleY", config));
    backButtonID = Integer.parseInt(UiTheme.findSetting("backButtonID", config));
    selectButtonID = Integer.parseInt(UiTheme.findSetting("selectButtonID", config));
    menuImageX = Integer.parseInt(UiTheme.findSetting("menuImageX", config));
    menuTextX = Integer.parseInt(UiTheme.findSetting("menuTextX", config));
    menuGap = Integer.parseInt(UiTheme.findSetting("menuGap", config));
    selectedColour = UiTheme.parseHexColour(UiTheme.findSetting(
        "selectedColour", config));
    selectedX = Integer.parseInt(UiTheme.findSetting("selectedX", config));
    selectedY = Integer.parseInt(UiTheme.findSetting("selectedY", config));
    topBorder = Integer
        .parseInt(UiTheme.findSetting("topContentBorder", config));
    textBorder = Integer.parseInt(UiTheme.findSetting("textBorder", config));
    navBarBorder = Integer.parseInt(UiTheme.findSetting("navBarBorder", config));
    menuTextBorder = Integer.parseInt(UiTheme.findSetting("menuTextBorder", config));
    backTextXBorder = Integer
        .parseInt(UiTheme.findSetting("backTextXBorder", config));
    footerTextYBorder = Integer.parseInt(UiTheme.findSetting("footerTextYBorder",
        config));
    backLabel = UiTheme.findSetting("backLabel", config);
    maxTitleWidth = Integer.parseInt(UiTheme.findSetting("maxTitleWidth", config));
    menuOffset = Integer.parseInt(UiTheme.findSetting("menuOffset", config));
    // Space left for scrolling text. For example, clipHeight 320, header 40, topBorder 5,
    // navBarBorder 4 and arrow 16 give 320-40-5-8-16 = 251 pixels.
    contentHeight = canvas.clipHeight - reader.headerBg.getHeight()
        - topBorder - navBarBorder * 2 - reader.arrowUpSelect.getHeight();
  }

  private void setTitle(String title) {
    this.title = title;
    // The measured width drives the title scroll range in render, and resetting titleStart
    // restarts the scroll from its left end.
    titleWidth = reader.titleFont.measureWidth(this.title);
    titleStart = System.currentTimeMillis();
  }

  private void setItems(String[] items) {
    this.items = items;
    this.itemsLines = new Vector[items.length];
    // Wraps each label to the header width minus menuTextX and menuTextBorder, using the current
    // letterWrap, so itemsLines stays parallel to items.
    for (int i = 0; i < this.items.length; i++)
      itemsLines[i] = GameCanvas.wrapText(this.items[i], reader.menuFont,
          reader.headerBg.getWidth() - menuTextBorder - menuTextX, letterWrap);
  }

  public final void init(GameCanvas canvas) {}

  public final void enter() {
    fullRedraw = true;
  }

  /**
   * Leaving a page (state 2) keeps the menu's items, selection and scroll untouched. With fewer
   * than two titles stacked, which covers the root menu and the language list, the canvas is
   * stopped. Otherwise the top of each stack is popped and the parent's items and submenu flags
   * are reloaded by its title.
   */
  private void goBack() {
    fullRedraw = true;
    contentLines = null;
    System.gc();
    if (state == 2) {
      state = 1;
      setTitle(menuTitle);
    } else if (titleStack.size() < 2)
      canvas.stopAll(); // It's over
    else {
      selectedIndex = ((Integer) parentIndices.lastElement()).intValue();
      parentIndices.removeElementAt(parentIndices.size() - 1);
      scrollOffset = ((Integer) scrollStack.lastElement()).intValue();
      scrollStack.removeElementAt(scrollStack.size() - 1);
      // The title must be read before setItems and parseBooleans, because both look up their
      // entries by this title.
      menuTitle = (String) titleStack.lastElement();
      setTitle(menuTitle);
      titleStack.removeElementAt(titleStack.size() - 1);
      setItems(UiTheme.splitValues(UiTheme.findSetting("Options:" + menuTitle,
          lines)));
      subMenus = UiTheme.parseBooleans(UiTheme.findSetting("SubMenus:" + menuTitle,
          lines));
      state = 1;
    }
  }

  /**
   * The configured back and select IDs are tested before the fixed codes, so they win if they
   * collide. Select re-enters as -82 to reach the default branch. Every key returns true.
   */
  public final boolean handleKey(int key_ID) {
    paintAll = true;
    if (key_ID == backButtonID)
      goBack();
    else if (key_ID == selectButtonID)
      handleKey(-82);
    else
      switch (key_ID) {
      case -85:
        goBack();
        break;
      case -84:
        // -84 moves to the previous item. From the first item it wraps to the last and scrolls so
        // that item's last line ends the window. For example, with menuGap 25 and contentHeight
        // 251, 10 lines fit, and 13 total lines give scrollOffset 3.
        if (state != 2) {
          if (selectedIndex == 0) {
            selectedIndex = items.length - 1;
            int lineCount = 0;
            for (int i = 0; i <= selectedIndex; i++)
              lineCount += itemsLines[i].size();
            scrollOffset = Math.max(0, lineCount - contentHeight / menuGap);
          } else {
            selectedIndex--;
            int lineCount = 0;
            for (int i = 0; i < selectedIndex; i++)
              lineCount += itemsLines[i].size();
            // Scrolls up only as far as needed to show the first line of the newly selected item.
            scrollOffset = Math.min(scrollOffset, lineCount);
          }
        } else if (state == 2) {
          // On a page, this first selects the previous link if its start line is not above the
          // window; otherwise it scrolls up one line.
          if (linkIndex > 0 && linkStart[linkIndex - 1] >= contentScroll)
            linkIndex--;
          else if (contentScroll > 0)
            contentScroll--;
        }
        break;
      case -83:
      case -80:
        break;
      case -81:
        // -81 moves to the next item, wrapping to the first with the scroll reset; otherwise it
        // raises scrollOffset just enough for the item's last line to fit.
        if (state != 2) {
          selectedIndex++;
          if (selectedIndex == items.length) {
            selectedIndex = 0;
            scrollOffset = 0;
          } else {
            int lineCount = 0;
            for (int i = 0; i <= selectedIndex; i++)
              lineCount += itemsLines[i].size();
            scrollOffset = Math.max(scrollOffset, lineCount - contentHeight / menuGap);
          }
        } else if (state == 2) {
          // Selects the next link only when its start line is inside the window; otherwise it
          // scrolls down while lines remain below the window.
          if (linkIndex < links.size() - 1
              && contentScroll + contentHeight / reader.mainFont.getLineHeight() > linkStart[linkIndex + 1])
            linkIndex++;
          else if (contentLines.size() - contentScroll > contentHeight
              / reader.mainFont.getLineHeight())
            contentScroll++;
        }
        break;
      default:
        // Codes 48 to 57 are ignored; any other unmatched code activates the current selection.
        if (key_ID > 47 && key_ID < 58)
          break;
        fullRedraw = true;
        switch (state) {
        case 0 /* Setup language */:
          // A missing or unreadable /config<n>.txt is ignored, keeping the current fonts and
          // layout, but the /<n>.txt content file is required.
          try {
            this.canvas.setScene(this);
            Vector languageConfig = UiTheme
                .readLines("/config" + (selectedIndex + 1) + ".txt");
            reader.loadFonts(languageConfig);
            loadLayout(languageConfig); // Reload layout
            System.gc();
          } catch (Exception e) {
          }
          try {
            lines = UiTheme.readLines("/" + (selectedIndex + 1) + ".txt");
          } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
          }
          try {
            // letterWrap is set before setItems so that the root menu is wrapped with it; it is on
            // when the value starts with "t".
            letterWrap = UiTheme.findSetting("letterWrap", lines)
                .startsWith("t");
          } catch (Exception e) {
          }
          menuTitle = UiTheme.findSetting("rootTitle", lines);
          setTitle(menuTitle);
          // Menu options
          setItems(UiTheme.splitValues(UiTheme.findSetting("Options:"
              + menuTitle, lines)));
          // Submenus
          subMenus = UiTheme.parseBooleans(UiTheme.findSetting("SubMenus:" + menuTitle,
              lines));
          // The root title is the bottom of titleStack, which keeps the stack one longer than the
          // other two stacks.
          titleStack.addElement(menuTitle);
          // Replaces the backLabel loaded by loadLayout with the language's own text.
          backLabel = UiTheme.findSetting("backLabel", lines);
          exitLabel = UiTheme.findSetting("exitLabel", lines);
          selectedIndex = 0;
          scrollOffset = 0;
          state = 1;
          beacons = UiTheme.splitValues(UiTheme.findSetting("Beacons", lines).toLowerCase());
          System.gc();
          break;
        case 1 /* select menu option */:
          contentLines = null;
          System.gc();
          // A true SubMenus flag opens a child menu after saving the current title, selection and
          // scroll; a false flag opens the item's Content page.
          if (subMenus[selectedIndex]) { // Open the selected submenu
            titleStack.addElement(menuTitle);
            parentIndices.addElement(new Integer(selectedIndex));
            scrollStack.addElement(new Integer(scrollOffset));
            menuTitle = items[selectedIndex];
            setTitle(menuTitle);
            setItems(UiTheme.splitValues(UiTheme.findSetting("Options:"
                + menuTitle, lines)));
            subMenus = UiTheme.parseBooleans(UiTheme.findSetting("SubMenus:"
                + menuTitle, lines));
            selectedIndex = 0;
            scrollOffset = 0;
          } else {
            String key = "Content:" + items[selectedIndex];
            while (!links.isEmpty())
              links.removeElementAt(0);
            int start = 0;
            // Finds the line of this page's Content entry. The Link lines directly after it, up to
            // the first line of another kind, become the page's links in order.
            while (!((String) lines.elementAt(start)).startsWith(key + '='))
              start++;
            int i;
            for (i = start + 1; i < lines.size(); i++) {
              String str = (String) lines.elementAt(i);
              if (!str.startsWith("Link¬"))
                break;
              links.addElement(UiTheme.splitValues(str));
            }
            // Wraps the page to the header width minus textBorder on both sides.
            contentLines = GameCanvas.wrapText(UiTheme.findSetting(key, lines),
                reader.mainFont, reader.headerBg.getWidth() - textBorder
                    * 2, letterWrap);
            // linkIndex first serves as a counter: the n-th marker found with code 172 followed by
            // 's' is paired with the n-th entry in links.
            linkIndex = 0; // Record link positions (used to select
                              // & underline)
            for (i = 0; i < contentLines.size(); i++) {
              String str = (String) contentLines.elementAt(i);
              int index = 0;
              // indexOf returns -1 when no marker remains, making the sum 0 and ending the loop;
              // otherwise index points just past the marker.
              while ((index = str.indexOf(172, index) + 1) > 0)
                if (index < str.length() - 1 && str.charAt(index) == 's') {
                  linkStart[linkIndex] = i;
                  linkLength[linkIndex] = str.indexOf(172, index) == -1 ? 2
                      : 1; // Continues on the next line when no marker follows
                  linkIndex++;
                }
            }
            setTitle(items[selectedIndex]);
            // Resets to 0 so the page opens with its first link selected.
            linkIndex = 0;
            state = 2;
            contentScroll = 0;
          }
          System.gc();
          break;
        case 2 /* view content */:
          // With no links on the page, activating acts like back.
          if (links.isEmpty())
            goBack();
          else {
            // Follow the link
            String titles[] = (String[]) links.elementAt(linkIndex);
            // Reload menu, then go to the page
            while (titleStack.size() > 1) {
              titleStack.removeElementAt(1);
              parentIndices.removeElementAt(0);
              scrollStack.removeElementAt(0);
            }
            // Load titles
            state = 1;
            // Entry 0 of the link is skipped. Entries 1 to n-2 name the menus along the path, and
            // each is pushed with the index and scroll of the next entry. The last entry names the
            // target item in the final menu.
            for (int i = 1; i < titles.length - 1; i++) {
              menuTitle = titles[i];
              setItems(UiTheme.splitValues(UiTheme.findSetting(
                  "Options:" + menuTitle, lines)));
              if (i < titles.length - 2)
                for (int j = 0; j < items.length; j++)
                  if (items[j].equals(titles[i + 1])) {
                    // Goto & select this item
                    titleStack.addElement(menuTitle);
                    parentIndices.addElement(new Integer(j));
                    // scrollOffset counts wrapped lines: the item's last line ends the window.
                    int lineCount = 0;
                    for (int k = 0; k <= j; k++)
                      lineCount += itemsLines[k].size();
                    scrollStack.addElement(new Integer(Math.max(0,
                        lineCount - contentHeight / menuGap)));
                    break;
                  }
            }
            subMenus = UiTheme.parseBooleans(UiTheme.findSetting("SubMenus:"
                + menuTitle, lines));
            selectedIndex = 0;
            scrollOffset = 0;
            // Steps through -81 so scrollOffset follows the selection, then -82 opens the target
            // in state 1.
            while (!items[selectedIndex]
                .equals(titles[titles.length - 1]))
              handleKey(-81);
            handleKey(-82);
          }
          break;
        }
      }
    return true;
  }

  public final void onSuspend() {
    fullRedraw = true;
  }

  /**
   * Compares case-insensitively, and returns false before a language has set beacons.
   */
  private boolean isBeacon(String pagename) {
    pagename = pagename.toLowerCase();
    for (int i = 0; beacons != null && i < beacons.length; i++)
      if (beacons[i].toLowerCase().equals(pagename))
        return true;
    return false;
  }

  /**
   * Paint order is margins and header, then the clipped title, then the body in header-relative
   * coordinates, then the hotspot images on top.
   */
  public final void render(Graphics graphics) {

    // Draw outside regions & header, then content
    if (fullRedraw == true) {
      graphics.setColor(reader.backgroundColour);
      graphics.fillRect(0, 0, (canvas.clipWidth - reader.headerBg.getWidth()) / 2,
          canvas.clipHeight); // Draw left region
      graphics.fillRect((canvas.clipWidth + reader.headerBg.getWidth()) / 2, 0,
          (canvas.clipWidth - reader.headerBg.getWidth()) / 2, canvas.clipHeight); // Draw
                                                                    // right
                                                                    // region
      graphics.drawImage(reader.headerBg, canvas.clipWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
      paintAll = true;
    }

    // Draw on-screen scroller, only this is refreshed everytime
    int titleScroll = Math.max(0, Math.min(
        ((int) ((System.currentTimeMillis() - titleStart) % (titleDelay * 2 + titleSpeed
            * Math.max(0, titleWidth - maxTitleWidth)))
            - titleDelay) / titleSpeed, titleWidth - maxTitleWidth));
    // The clip keeps the shifted title inside its box. When the rest of the screen is not being
    // repainted, the header is redrawn inside the clip to erase the previous title position.
    graphics.setClip(titleX, titleY, maxTitleWidth, reader.titleFont.getLineHeight());
    if (!fullRedraw)
      graphics.drawImage(reader.headerBg, canvas.clipWidth / 2, 0, Graphics.TOP | Graphics.HCENTER); // Refresh
                                                              // the
                                                              // titlebackground
    reader.titleFont.drawTextClipped(graphics, title, titleX - titleScroll, titleY, -1, true);
    graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

    if (paintAll) {
      for (int tileY = reader.headerBg.getHeight(); tileY < canvas.clipHeight; tileY += reader.background
          .getHeight())
        graphics.drawImage(reader.background, (canvas.clipWidth - reader.headerBg
            .getWidth()) / 2, tileY, Graphics.TOP | Graphics.LEFT);
      // Shows the exit label only on the root menu, where back stops the canvas.
      reader.footerFont.drawText(graphics, state == 1 && parentIndices.isEmpty() ? exitLabel
          : backLabel, canvas.clipWidth - backTextXBorder, canvas.clipHeight
          - footerTextYBorder - reader.footerFont.getLineHeight(),
          Graphics.HCENTER);
    }

    // Now draw latest and in front of screen data (over backgrond) including
    // anim
    graphics.translate((canvas.clipWidth - reader.headerBg.getWidth()) / 2,
        reader.headerBg.getHeight());
    if (paintAll) {
      // The up arrow uses its normal image only on a page scrolled to the top, and the down arrow
      // uses its normal image only when the remaining lines fit. Menus always use the select
      // images.
      graphics.drawImage(state == 2 && contentScroll <= 0 ? reader.arrowUpNormal
          : reader.arrowUpSelect, (reader.headerBg.getWidth() - navBarBorder)
          / 2, canvas.clipHeight - reader.headerBg.getHeight()
          - navBarBorder,
          Graphics.RIGHT | Graphics.BOTTOM);
      graphics.drawImage(state == 2
          && contentLines.size() - contentScroll <= contentHeight
          / reader.mainFont.getLineHeight() ? reader.arrowDownNormal
          : reader.arrowDownSelect, (reader.headerBg.getWidth() + navBarBorder)
          / 2, canvas.clipHeight - reader.headerBg.getHeight()
          - navBarBorder,
          Graphics.LEFT | Graphics.BOTTOM);
    }
    if (paintAll) {
      hotspotCount = 0;
      // Check for beacon
      if (isBeacon(title)) {
        // A beacon title gets a hotspot just past its visible end, using image 1; menu item
        // beacons use image 0.
        hotspotX[hotspotCount] = titleX + Math.min(maxTitleWidth, titleWidth);
        hotspotY[hotspotCount] = titleY - 2;
        hotspotIndex[hotspotCount] = 1;
        hotspotCount++;
      }
      // Paint rest of screen
      if (state == 2) { // Readable text
        int lineY = topBorder;
        for (int line = 0; line < contentLines.size(); line++) {
          // Draws only whole lines. For example, line height 12 and contentHeight 251 allow 20
          // lines.
          if ((line + 1) * reader.mainFont.getLineHeight() > contentHeight)
            break; // Not enough
                   // space to
                   // draw more
                   // text
          String str = (String) contentLines
              .elementAt(line + contentScroll);
          int textX = textBorder;
          // 0 draws plain text, 1 underlines it, and -1 fills a highlight behind it. The value
          // restarts at 0 on every line, so a link continued from the previous line stays plain
          // until its closing marker styles the text before it.
          int link_mustHighlight = 0;
          // Loop through each line
          do {
            // Extract images
            int index = str.indexOf("%i=");
            String text = index >= 0 ? str.substring(0, index) : str;
            // Extract links and strongs
            do {
              // Each marker consumes itself and the character after it. 's' or 'l' styles the text
              // that follows, any other character styles the text before it and ends the run, and
              // the line's inclusion in the selected link's span chooses highlight over underline.
              int markIndex = text.indexOf("¬");
              int nextHighlight = link_mustHighlight;
              String part;
              String rest;
              if (markIndex >= 0) {
                part = text.substring(0, markIndex);
                if (text.charAt(markIndex + 1) != 's'
                    && text.charAt(markIndex + 1) != 'l') {
                  // Closing marker: the text before it belongs to the link
                  link_mustHighlight = line + contentScroll >= linkStart[linkIndex]
                      && line + contentScroll < linkStart[linkIndex]
                          + linkLength[linkIndex] ? -1 : 1;
                  nextHighlight = 0;
                } else
                  nextHighlight = line + contentScroll >= linkStart[linkIndex]
                      && line + contentScroll < linkStart[linkIndex]
                          + linkLength[linkIndex] ? -1 : 1;
                rest = text.substring(markIndex + 2);
              } else {
                part = text;
                rest = null;
              }
              text = rest;
              if (link_mustHighlight == 0)
                textX = reader.mainFont.drawTextAligned(graphics, part, textX,
                    lineY, true);
              else {
                // Draw links
                int width;
                if (link_mustHighlight == 1) { // Underline
                  // drawTextAligned returns the x after the text, so subtracting textX gives the
                  // drawn width.
                  width = reader.mainFont.drawTextAligned(graphics, part, textX,
                      lineY, true) - textX;
                  graphics.setColor(2320802);
                  graphics.fillRect(textX,
                      lineY - 1 + reader.mainFont.getLineHeight(), width, 1);
                } else {
                  // Hilight body of link
                  width = reader.linkFont.measureWidth(part);
                  graphics.setColor(2320802);
                  graphics.fillRect(textX - 1, lineY + 1, width + 2,
                      reader.linkFont.getLineHeight());
                  reader.linkFont.drawTextAligned(graphics, part, textX, lineY,
                      true);
                }
                textX += width;
              }
              link_mustHighlight = nextHighlight;
            } while (text != null);
            // After "%i=", the first image id that prefixes the rest only reserves space and a
            // hotspot; the image itself is drawn later in the hotspot loop. If no id matches, the
            // rest is drawn as plain text on the next pass.
            if (index >= 0) {
              str = str.substring(index + 3);
              for (int i = 0; i < reader.images.size(); i++) {
                String imageHandle = (String) reader.imageIds.elementAt(i);
                if (str.startsWith(imageHandle) && hotspotCount < 19) {
                  // Paint image
                  Image image = (Image) reader.images.elementAt(i);
                  hotspotX[hotspotCount] = (canvas.clipWidth - reader.headerBg
                      .getWidth()) / 2 + textX;
                  hotspotY[hotspotCount] = lineY + reader.headerBg.getHeight();
                  hotspotIndex[hotspotCount] = i;
                  hotspotCount++;
                  textX += image.getWidth();
                  // Make new remaining
                  // string from rest of the
                  // text
                  str = str.substring(imageHandle.length());
                  break;
                }
              }
            } else
              str = null;
          } while (str != null);
          lineY += reader.mainFont.getLineHeight();
        }
      } else { // Menu items
        // Lines scrolled above topBorder still advance item and itemLine but are not drawn.
        int itemY = topBorder - scrollOffset * menuGap;
        int item = 0;
        int itemLine = 0;
        // Stops before a line whose bottom would pass the end of the content area.
        while (item < items.length && itemY + menuGap <= topBorder + contentHeight) {
          if (itemY >= topBorder) { // Can only draw labels below top menu
                                  // boundary
            String str = (String) itemsLines[item].elementAt(itemLine);
            // The arrow marks only the first line of each item.
            if (itemLine == 0)
              graphics.drawImage(item == selectedIndex ? reader.arrowRightSelect
                  : reader.arrowRightNormal, menuImageX, itemY, Graphics.TOP | Graphics.LEFT); // Right
                                                                      // arrow
            if (item == selectedIndex) { // Draw text as selected &
                                          // highlight label
              reader.menuSelectedFont.drawTextAligned(graphics, str, menuTextX,
                  itemY + menuOffset, true);
              graphics.setColor(selectedColour);
              graphics.drawLine(selectedX, itemY + selectedY,
                  reader.headerBg.getWidth() - 1, itemY + selectedY);
            } else
              reader.menuFont.drawTextAligned(graphics, str, menuTextX, itemY
                  + menuOffset, true);
            if (itemLine == itemsLines[item].size() - 1
                && isBeacon(items[item])) {
              // The item's beacon hotspot sits after the end of its last line, measured with
              // menuFont.
              hotspotX[hotspotCount] = (canvas.clipWidth - reader.headerBg
                  .getWidth()) / 2
                  + menuTextX
                  + reader.menuFont.measureWidth(str);
              hotspotY[hotspotCount] = itemY - 2
                  + reader.headerBg.getHeight();
              hotspotIndex[hotspotCount] = 0;
              hotspotCount++;
            }
          }
          // Next line of this item, or the next item
          itemLine++;
          if (itemLine == itemsLines[item].size()) {
            item++;
            itemLine = 0;
          }
          // Next item position
          itemY += menuGap;
        }
      }
    }
    graphics.translate(-(canvas.clipWidth - reader.headerBg.getWidth()) / 2,
        -reader.headerBg.getHeight());

    long now = System.currentTimeMillis();
    for (int i = 0; i < hotspotCount; i++) {
      Image image = (Image) reader.images.elementAt(hotspotIndex[i]);
      int frames = ((Integer) reader.imageFrames.elementAt(hotspotIndex[i]))
          .intValue();
      graphics
          .setClip(hotspotX[i], hotspotY[i], image.getWidth(), image.getHeight() / frames);
      // On partial repaints, the header or the background tile under the hotspot is redrawn within
      // the frame clip to erase the old frame; the tile's row comes from integer division of the
      // hotspot's y below the header.
      if (!paintAll)
        if (hotspotY[i] < reader.headerBg.getHeight()) // Title bar
          graphics.drawImage(reader.headerBg, canvas.clipWidth / 2, 0, Graphics.TOP| Graphics.HCENTER);
        else
          // Units
          graphics.drawImage(reader.background, canvas.clipWidth / 2, reader.headerBg
              .getHeight()
              + reader.background.getHeight()
              * ((hotspotY[i] - reader.headerBg.getHeight()) / reader.background
                  .getHeight()), Graphics.HCENTER | Graphics.TOP);
      // Each hotspot image is a vertical strip of frames; imageFrames holds the frame count and
      // imageFrameMillis the milliseconds per frame. Example: height 60, 3 frames, 200 ms and 450
      // ms elapsed pick frame 2, drawn 40 pixels higher inside a 20 pixel clip.
      int frame = (int) ((now - timerStart)
          / ((Integer) reader.imageFrameMillis.elementAt(hotspotIndex[i]))
              .intValue() % frames);
      graphics.drawImage(image, hotspotX[i], hotspotY[i] - frame*image.getHeight()/frames, Graphics.TOP | Graphics.LEFT);
    }
    // Clearing both flags means later frames only refresh the title and hotspots until a key,
    // enter or onSuspend sets them again.
    fullRedraw = false;
    paintAll = false;

  }

  /**
   * Nothing changes per tick; animation comes from render reading the clock.
   */
  public final boolean update() {
    return true;
  }
}
