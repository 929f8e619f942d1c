/*
 * Shows the units returned by game.listUnits as a scrolling list and, on confirm, opens a choice
 * popup of actions for the highlighted unit. The constructor loads the list, sizes rows for the
 * chosen style and makes itself the active scene. update handles confirm, back and cursor
 * movement; paint draws rows, the scrollbar and soft-key bars. The picked unit is handed on
 * through game.selectedUnit2 before the popup opens.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Lists the units from game.listUnits(-1, -1, 0). Style 1 draws bar rows; other styles draw
 * portrait rows with name and level.
 */
public final class MenuScreen extends Screen {

    public static BattleScreen game;
    public Screen parent;
    String[] primaryLabels = {
        Screen.getString(24),
        Screen.getString(31),
        Screen.getString(77)
    };
    /**
     * The popup for any style other than 0 uses these four labels instead of the three above.
     */
    String[] secondaryLabels = {
        Screen.getString(28),
        Screen.getString(29),
        Screen.getString(30),
        Screen.getString(76)
    };
    public static MenuPanel choiceDialog;
    byte style;
    String title;
    int top;
    int left;
    int itemHeight;
    int panelWidth;
    int panelHeight;
    int visibleCount;
    int itemCount;
    int scrollOffset;
    public int selected;
    boolean hasScrollbar;
    int iconOffset = 1;
    int padding = 4;
    Sprite barLeft;
    Sprite barMiddle;
    public Sprite macIcon;
    Unit[] items;
    Sprite[] itemIcons;

    public final void onHide() {
        Screen.engine.setCommands(Screen.getString(3), Screen.getString(4));
    }

    public MenuScreen(byte style, String title, Screen parent) {
        this.style = style;
        this.title = title;
        hasScrollbar = false;
        this.parent = parent;
        // With no units, the constructor returns before sizing and never calls setScene.
        items = game.listUnits(-1, -1, (byte) 0);
        if (items == null || items.length == 0) {
            return;
        }
        itemCount = items.length;
        top = 0;
        panelHeight = game.screenHeight;
        if (title != null) {
            // A title takes a header strip of one text line plus 10 pixels off the top of the
            // panel.
            int headerHeight = Layout.fontLineHeight + 10;
            panelHeight -= headerHeight;
            top += headerHeight;
        }
        // Style 1 sizes rows from the bar sprite with no padding; other styles use portraits, with
        // rows at least two text lines high plus 4 pixels of padding.
        if (style == 1) {
            barLeft = Sprite.create("macbar0");
            barMiddle = Sprite.create("macbar1");
            macIcon = Sprite.create("mac");
            iconOffset = 1;
            padding = 0;
            itemHeight = barLeft.height + padding;
        } else {
            iconOffset = 0;
            padding = 4;
            itemHeight = Layout.fontLineHeight * 2;
            itemIcons = new Sprite[items.length];
            for (int i = 0; i < itemIcons.length; i++) {
                itemIcons[i] = game.loadPortrait(items[i].getRank());
            }
            // Only the first portrait's height is checked, so taller portraits further down are
            // not accounted for.
            if (itemIcons != null && itemIcons[0] != null) {
                int iconHeight = itemIcons[0].height;
                if (iconHeight > itemHeight) {
                    itemHeight = iconHeight;
                }
            }
            itemHeight += padding;
        }
        // visibleCount is capped at itemCount, so a scrollbar appears only when some units do not
        // fit.
        visibleCount = panelHeight / itemHeight;
        if (visibleCount > itemCount) {
            visibleCount = itemCount;
        }
        if (visibleCount < itemCount) {
            hasScrollbar = true;
        }
        // The panel is inset by iconOffset on both sides and loses another 6 pixels when the
        // scrollbar is shown.
        panelWidth = screenWidth - iconOffset * 2;
        if (hasScrollbar) {
            panelWidth -= 6;
        }
        Screen.engine.setScene(this);
    }

    /**
     * Builds a popup menu of the given options at (x, y), makes owner both its subScreen and
     * parent, and shows it as the new scene; it returns null and shows nothing when there are no
     * options.
     */
    public static final MenuPanel showChoice(String[] options, Screen owner, int x, int y) {
        if (options == null || options.length == 0) {
            return null;
        }
        MenuPanel menu = new MenuPanel((byte) 11, 0, 15);
        menu.textColor = 0;
        menu.accentColor = 14801599;
        menu.frameColor = 14801599;
        menu.useBorderFill = false;
        menu.showSelection = true;
        menu.properties(options, null, null, false, x, y, -1, -1, 3, 0, null, false, Layout.fontLineHeight);
        menu.subScreen = owner;
        menu.parent(owner);
        menu.setSoftKey((byte) 0, true);
        BattleScreen.collapseWindow(menu);
        Screen.engine.setScene(menu);
        return menu;
    }

    public final void update() {
        // Confirm records the highlighted unit in game.selectedUnit2 before opening the popup, so
        // the popup's handler can find it.
        if (Screen.engine.wasKeyPressed(1024) || Screen.engine.wasKeyPressed(16)) {
            game.selectedUnit2 = items[selected];
            showChoice(style == 0 ? primaryLabels : secondaryLabels, this, centerX, centerY);
        } else if (Screen.engine.wasKeyPressed(2048) && parent != null) {
            Screen.engine.setScene(parent);
        }
        // Cursor keys are checked even on a frame where confirm or back fired; moving wraps at
        // both ends and scrolls the window one row at a time.
        if (Screen.engine.wasKeyPressed(1)) {
            selected--;
            if (selected < 0) {
                selected = itemCount - 1;
                // Wrapping up to the last unit shows the final page, e.g. 9 units with 6 visible
                // gives scrollOffset 3.
                scrollOffset = itemCount - visibleCount;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } else if (selected < scrollOffset) {
                scrollOffset--;
            }
        } else if (Screen.engine.wasKeyPressed(2)) {
            selected++;
            if (selected >= itemCount) {
                selected = 0;
                scrollOffset = 0;
            } else if (selected >= scrollOffset + visibleCount) {
                scrollOffset++;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setFont(Layout.font);
        game.drawFullGround(g);
        game.drawMessageBar(g, 0, 0, 11);
        g.setColor(0xFFFFFF);
        if (title != null) {
            g.drawString(title, 5, 10, 0);
        }
        int startY = top;
        int itemX = iconOffset + left;
        int y = startY;
        int textX = itemX + 3;
        for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
            // Style 1 row: a left cap sprite, a tiled middle filling the panel width, the name,
            // and the icon at the right end.
            if (style == 1) {
                int textY = y + 6;
                barLeft.draw(g, itemX, y);
                tileBar(g, itemX + barLeft.width, y, panelWidth - itemX - barLeft.width);
                if (i == selected) {
                    g.setColor(16754688);
                    g.fillRect(textX, textY, panelWidth - textX, 20);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0);
                }
                g.drawString(items[i].unitType.name, textX + 2, textY, 0);
                if (macIcon != null) {
                    macIcon.draw(g, itemX + panelWidth - macIcon.width, y);
                }
            } else {
                int curX = itemX + 2;
                if (i == selected) {
                    g.setColor(16754688);
                } else {
                    g.setColor(7504223);
                }
                // Portrait row: a full-width band in the highlight or normal colour, the portrait,
                // then the name with the level text half a row below it.
                g.fillRect(0, y + padding / 2 + 2, screenWidth, itemHeight - padding - 4);
                if (itemIcons[i] != null) {
                    itemIcons[i].draw(g, curX, y - 2 + (itemHeight >> 1) - (itemIcons[i].height >> 1));
                    curX += itemIcons[i].width;
                }
                g.setColor(0);
                int nameY = y + (padding >> 1) + (Layout.fontLineHeight - Layout.fontHeight >> 1);
                g.drawString(items[i].unitType.name, curX, nameY, 0);
                g.drawString(new StringBuffer().append(items[i].turn + 1).append("\u7ea7").toString(), curX, nameY + itemHeight / 2, 0);
            }
            y += itemHeight;
        }
        if (hasScrollbar) {
            KitbagScreen.drawScrollbar(g, startY, panelHeight, screenWidth, 6, visibleCount, itemCount, scrollOffset);
        }
        if (Screen.engine.scene == this) {
            game.drawSideBar(g, 0, Screen.engine.leftAction, screenHeight);
            game.drawSideBar(g, 1, Screen.engine.rightAction, screenHeight);
        }
    }

    /**
     * Repeats barMiddle across totalWidth; the clip trims the last tile so it cannot run past the
     * bar, and is then reset to the full screen for later drawing.
     */
    private final void tileBar(Graphics g, int startX, int y, int totalWidth) {
        if (barMiddle == null) {
            return;
        }
        g.setClip(startX, y, totalWidth, barMiddle.height);
        for (int x = startX; x < startX + totalWidth; x += barMiddle.width) {
            barMiddle.draw(g, x, y);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
