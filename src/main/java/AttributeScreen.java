/*
 * Lets the player spend a unit's unspent points (hero.minX) on four stats, stats[5] to stats[8],
 * and on learning the skills held in hero.pendingEffects. All edits go to working copies until
 * commitAttributes writes them back. The constructor copies the values, sizes the header and list
 * and sets the soft-key labels. update moves the cursor and changes values, and paint draws the
 * header, the list, a scrollbar and a scrolling hint bar. Rows 0 to 3 are the stats and each later
 * row is one pending skill, so row r maps to pendingEffects index r - 4 throughout.
 */
import javax.microedition.lcdui.Graphics;

public final class AttributeScreen extends Screen {

    public static BattleScreen gameData;
    public Screen parent;
    String leftLabel;
    String rightLabel;
    Sprite icon;
    String allocHint = "\u5c5e\u6027\u70b9\u5206\u914d,'\u5de6/\u53f3'\u589e\u52a0\u6216\u51cf\u5c11.";
    String learnHint = "'\u5de6/\u53f3'\u9009\u62e9\u662f\u5426\u5b66\u4e60.";
    /**
     * One flag per pending skill, 0 or 1; it also indexes learnLabels in paint, so it must never
     * hold any other value.
     */
    byte[] selected;
    String[] learnLabels = {"<-->", "<\u5b66\u4e60>"};
    String hintText = "";
    int titleY;
    int rowHeight;
    Unit hero;
    int listTop;
    int cursor;
    int scrollTop;
    int listHeight;
    int visibleRows;
    int itemHeight;
    int textOffset;
    int rowCount;
    boolean scrollable;
    /**
     * Points still unspent in this session; raising a stat or marking a skill takes from it, and
     * undoing gives back.
     */
    int remainingPoints;
    /**
     * Working copies of hero.stats[5..8]; the hero's own values act as the floor that decreases
     * stop at.
     */
    byte stat5;
    byte stat6;
    byte stat7;
    byte stat8;
    /**
     * Horizontal pixel offset of the hint text; it is zero or negative while the hint marquee
     * runs.
     */
    private int textScroll;
    private boolean scrollLeft = true;
    public static MenuPanel confirmDialog;
    String separator = "   ";

    public final void setLabels(String left, String right) {
        this.leftLabel = left;
        this.rightLabel = right;
    }

    public final void onHide() {
        Screen.engine.setCommands(leftLabel, rightLabel);
    }

    /**
     * Builds hintText for the row under the cursor: the allocation hint plus a
     * KitbagScreen.levelHints entry (rows 0 to 3 map to entries 2 to 5), or the learn hint plus
     * the skill's description in brackets.
     */
    private final void refreshHint() {
        if (cursor < 4) {
            String desc = "";
            switch (cursor) {
                case 0:
                    desc = KitbagScreen.levelHints[2];
                    break;
                case 1:
                    desc = KitbagScreen.levelHints[3];
                    break;
                case 2:
                    desc = KitbagScreen.levelHints[4];
                    break;
                case 3:
                    desc = KitbagScreen.levelHints[5];
                    break;
            }
            hintText = new StringBuffer().append(allocHint).append(desc).toString();
        } else {
            int idx = cursor - 4;
            hintText = learnHint;
            Skill skill = ((Skill)hero.pendingEffects.elementAt(idx));
            if (skill != null) {
                hintText = new StringBuffer().append(hintText).append("[").append(skill.description).append("]").toString();
            }
        }
        // A new hint always starts the marquee from its left edge.
        textScroll = 0;
        scrollLeft = true;
    }

    /**
     * With a null unit the constructor returns at once, leaving hero null and every layout field
     * zero.
     */
    public AttributeScreen(Unit unit, Sprite sprite, Screen parent) {
        if (unit == null) {
            return;
        }
        hero = unit;
        // Snapshot of the hero's values; nothing on the hero changes until commitAttributes runs.
        remainingPoints = hero.minX;
        stat5 = hero.stats[5];
        stat6 = hero.stats[6];
        stat7 = hero.stats[7];
        stat8 = hero.stats[8];
        selected = new byte[hero.pendingEffects.size()];
        rowCount = 4 + hero.pendingEffects.size();
        refreshHint();
        // The portrait icon is only kept on screens wider than 128 pixels; narrower screens draw
        // text only.
        if (screenWidth > 128) {
            icon = sprite;
        }
        rowHeight = Layout.fontLineHeight;
        listTop = rowHeight * 2;
        // The header holds two text lines; a taller icon stretches it and the two lines share its
        // height, e.g. a line height of 14 and an icon 40 high give listTop 40 and rowHeight 20.
        if (icon != null && listTop < icon.height) {
            listTop = icon.height;
            rowHeight = listTop / 2;
        }
        // Subtraction binds before the shift, so this is (rowHeight - fontHeight) / 2, which
        // centres the title in the first header line.
        titleY = rowHeight - Layout.fontHeight >> 1;
        // Rows must fit both a text line and the side-arrow sprite frame, whichever is taller.
        itemHeight = Layout.fontLineHeight;
        if (itemHeight < gameData.sideArrowSprites.frameHeight) {
            itemHeight = gameData.sideArrowSprites.frameHeight;
        }
        textOffset = (itemHeight - Layout.fontHeight) / 2;
        // The list fills the space between the header and the one-line hint bar at the bottom of
        // the screen.
        listHeight = screenHeight - listTop - Layout.fontLineHeight;
        visibleRows = listHeight / itemHeight;
        if (visibleRows > rowCount) {
            visibleRows = rowCount;
        }
        scrollable = false;
        // A scrollbar appears only when some rows cannot be shown at once.
        if (visibleRows < rowCount) {
            scrollable = true;
        }
        this.parent = parent;
        // Only a MenuPanel parent gets a right command; otherwise the right key is ignored in
        // update.
        if (parent instanceof MenuPanel) {
            setLabels(Screen.getString(3), Screen.getString(4));
        } else {
            setLabels(Screen.getString(3), null);
        }
    }

    /**
     * Marks or unmarks the skill under the cursor: marking needs at least skill.priority points
     * and takes them, unmarking gives them back, and a shortfall only swaps in another hint text.
     */
    private final void toggleLearn() {
        int idx = cursor - 4;
        Skill skill = (Skill)hero.pendingEffects.elementAt(idx);
        if (selected[idx] == 0) {
            if (remainingPoints >= skill.priority) {
                remainingPoints -= skill.priority;
                selected[idx] = 1;
            } else {
                hintText = "\u5347\u7ea7\u70b9\u6570\u4e0d\u591f.";
            }
        } else {
            selected[idx] = 0;
            remainingPoints += skill.priority;
        }
    }

    public final void update() {
        boolean left = false;
        // Key codes 1024 and 16 both act as the left command, which is only live while leftLabel
        // is set; the key state is cleared so the press does not carry over to the next frame.
        if (leftLabel != null && (Screen.engine.wasKeyPressed(1024) || Screen.engine.wasKeyPressed(16))) {
            left = true;
            Screen.engine.clearKeys();
        }
        boolean right = false;
        if (rightLabel != null && Screen.engine.wasKeyPressed(2048)) {
            right = true;
        }
        // Key code 4 lowers the stat under the cursor and key code 8 raises it; on skill rows both
        // simply toggle learning.
        if (Screen.engine.wasKeyPressed(4)) {
            if (cursor < 4) {
                switch (cursor) {
                    case 0:
                        // A stat can only drop back to the value it had when the screen opened, so
                        // points spent earlier stay spent.
                        if (stat5 > hero.stats[5]) {
                            stat5--;
                            remainingPoints++;
                        }
                        break;
                    case 1:
                        if (stat6 > hero.stats[6]) {
                            stat6--;
                            remainingPoints++;
                        }
                        break;
                    case 2:
                        if (stat7 > hero.stats[7]) {
                            stat7--;
                            remainingPoints++;
                        }
                        break;
                    case 3:
                        if (stat8 > hero.stats[8]) {
                            stat8--;
                            remainingPoints++;
                        }
                        break;
                }
            } else {
                toggleLearn();
            }
        } else if (Screen.engine.wasKeyPressed(8)) {
            if (cursor < 4) {
                // Raising needs a spare point and stops at the cap from Unit.getStatCap for that
                // stat index.
                if (remainingPoints > 0) {
                    switch (cursor) {
                        case 0:
                            if (stat5 < Unit.getStatCap((byte) 5)) {
                                stat5++;
                                remainingPoints--;
                            }
                            break;
                        case 1:
                            if (stat6 < Unit.getStatCap((byte) 6)) {
                                stat6++;
                                remainingPoints--;
                            }
                            break;
                        case 2:
                            if (stat7 < Unit.getStatCap((byte) 7)) {
                                stat7++;
                                remainingPoints--;
                            }
                            break;
                        case 3:
                            if (stat8 < Unit.getStatCap((byte) 8)) {
                                stat8++;
                                remainingPoints--;
                            }
                            break;
                    }
                }
            } else {
                toggleLearn();
            }
        } else if (Screen.engine.wasKeyPressed(1)) {
            // Moving up from row 0 wraps to the last row and scrolls so the final page shows, e.g.
            // 7 rows with 5 visible gives scrollTop 2; otherwise the window scrolls one row only
            // when the cursor leaves its top.
            cursor--;
            if (cursor < 0) {
                cursor = rowCount - 1;
                scrollTop = rowCount - visibleRows;
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            } else if (cursor < scrollTop) {
                scrollTop--;
            }
            refreshHint();
        } else if (Screen.engine.wasKeyPressed(2)) {
            // Moving down past the last row wraps to the top; otherwise the window scrolls one row
            // when the cursor passes its bottom.
            cursor++;
            if (cursor >= rowCount) {
                cursor = 0;
                scrollTop = 0;
            } else if (cursor >= scrollTop + visibleRows) {
                scrollTop++;
            }
            refreshHint();
        }
        if (left) {
            // The test reads the hero's own point count, not remainingPoints; if it is above zero,
            // a confirmation window owned by this screen opens, and otherwise control goes
            // straight back to parent.
            if (hero.minX > 0) {
                confirmDialog = gameData.createWindow(null, "\u786e\u8ba4\u70b9\u6570\u5206\u914d\u5b8c\u6210\u4e86\u5417\uff1f", this, this, screenHeight);
            } else if (parent != null) {
                Screen.engine.setScene(parent);
                return;
            }
        } else if (right && parent != null) {
            Screen.engine.setScene(parent);
        }
    }

    /**
     * Writes the working copies back to the hero, including the points left over, then applies
     * each marked skill.
     */
    public final void commitAttributes() {
        hero.minX = (short) remainingPoints;
        hero.stats[5] = stat5;
        hero.stats[6] = stat6;
        hero.stats[7] = stat7;
        hero.stats[8] = stat8;
        // Skills are applied from the last index down to the first.
        for (int i = hero.pendingEffects.size() - 1; i >= 0; i--) {
            Skill skill = (Skill)hero.pendingEffects.elementAt(i);
            if (selected[i] == 1) {
                hero.applyEffect(skill);
            }
        }
    }

    /**
     * Draws the background and header, then a framed list box, the visible rows, an optional
     * scrollbar, the hint bar and, while this screen is the active scene, the soft-key side bars.
     */
    public final void paint(Graphics g) {
        g.setFont(Layout.font);
        gameData.drawFullGround(g);
        paintHeader(g);
        int y = listTop;
        g.setColor(0);
        g.fillRect(-1, y, screenWidth + 2, listHeight);
        g.setColor(15792073);
        g.fillRect(-1, y + 1, screenWidth + 2, listHeight - 2);
        // textY tracks the text baseline position inside each row and y tracks the row's top edge;
        // both advance by itemHeight per row.
        int textY = y + textOffset;
        // The first four rows are stat values, the rest are learnable skills
        for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
            if (row == cursor) {
                g.setColor(16754688);
                g.fillRect(2, y + 1, screenWidth - 6 - 2, itemHeight - 2);
            }
            if (row < 4) {
                // The "-" and "+" markers sit on either side of the value column at x 62,
                // vertically centred in the row.
                int arrowY = y + 1 + (itemHeight - Layout.fontHeightOf((byte) 0) >> 1);
                Layout.drawAligned(g, "-", 62 - Layout.textWidthOf((byte) 0, 1) - 10, arrowY, 0, 4);
                Layout.drawAligned(g, "+", 2 + Layout.font.stringWidth("999") + 1 + 60, arrowY, 0, 4);
                switch (row) {
                    case 0:
                        g.setColor(0);
                        g.drawString(Unit.getStatName((byte) 5), 2, textY, 0);
                        // A value that differs from the hero's own is drawn in a second colour so
                        // pending changes stand out.
                        if (stat5 != hero.stats[5]) {
                            g.setColor(255);
                        }
                        g.drawString(String.valueOf(stat5), 62, textY, 0);
                        break;
                    case 1:
                        g.setColor(0);
                        g.drawString(Unit.getStatName((byte) 6), 2, textY, 0);
                        if (stat6 != hero.stats[6]) {
                            g.setColor(255);
                        }
                        g.drawString(String.valueOf(stat6), 62, textY, 0);
                        break;
                    case 2:
                        g.setColor(0);
                        g.drawString(Unit.getStatName((byte) 7), 2, textY, 0);
                        if (stat7 != hero.stats[7]) {
                            g.setColor(255);
                        }
                        g.drawString(String.valueOf(stat7), 62, textY, 0);
                        break;
                    case 3:
                        g.setColor(0);
                        // A rule under the fourth stat row divides the stat rows from the skill
                        // rows.
                        g.drawLine(0, y + itemHeight, screenWidth, y + itemHeight);
                        g.drawString(Unit.getStatName((byte) 8), 2, textY, 0);
                        if (stat8 != hero.stats[8]) {
                            g.setColor(255);
                        }
                        g.drawString(String.valueOf(stat8), 62, textY, 0);
                        break;
                }
            } else {
                int idx = row - 4;
                Skill skill = (Skill)hero.pendingEffects.elementAt(idx);
                if (skill != null) {
                    Sprite skillIcon = skill.getIcon();
                    if (skillIcon != null) {
                        skillIcon.drawAnchored(g, 2, y + (itemHeight >> 1) - 7 + 1, 0);
                    }
                    g.setColor(0);
                    g.drawString(skill.name, 18, textY, 0);
                    // Name, then separator plus cost, then the learn label, laid out left to right
                    // using measured string widths.
                    int costX = 18 + Layout.font.stringWidth(skill.name);
                    g.drawString(new StringBuffer().append(separator).append(skill.priority).toString(), costX, textY, 0);
                    int labelX = costX + (Layout.font.stringWidth(new StringBuffer().append(separator).append(skill.priority).toString()) + 5);
                    if (selected[idx] == 1) {
                        g.setColor(255);
                    }
                    g.drawString(learnLabels[selected[idx]], labelX, textY, 0);
                }
            }
            textY += itemHeight;
            y += itemHeight;
        }
        if (scrollable) {
            KitbagScreen.drawScrollbar(g, listTop, listHeight, screenWidth, 6, visibleRows, rowCount, scrollTop);
        }
        g.setColor(10140277);
        g.fillRect(-1, screenHeight - Layout.fontLineHeight, screenWidth + 2, Layout.fontLineHeight);
        g.setColor(0);
        // When the hint is wider than the screen it bounces: the offset moves 2 pixels per paint
        // and reverses once past 0 or past -overflow, e.g. 200 px of text on a 176 px screen turns
        // at -26.
        int textWidth = Layout.font.stringWidth(hintText);
        int overflow = textWidth - screenWidth;
        if (overflow > 0) {
            if (scrollLeft) {
                textScroll -= 2;
            } else {
                textScroll += 2;
            }
            if (textScroll > 0 || textScroll < -overflow) {
                scrollLeft = !scrollLeft;
            }
        }
        // Anchor 36 is BOTTOM|LEFT, so the text sits on the bottom edge of the hint bar.
        g.drawString(hintText, textScroll, screenHeight, 36);
        if (Screen.engine.scene == this) {
            if (leftLabel != null) {
                gameData.drawSideBar(g, 0, Screen.engine.leftAction, screenHeight);
            }
            if (rightLabel != null) {
                gameData.drawSideBar(g, 1, Screen.engine.rightAction, screenHeight);
            }
        }
    }

    /**
     * Draws the optional icon clipped to the header height, then two header lines beside it: the
     * unit type name with the hero's turn field plus one, and the remaining point count.
     */
    private final void paintHeader(Graphics g) {
        int x = 0;
        if (icon != null) {
            // The clip keeps the icon inside the header; it is reset to the full screen afterwards
            // so later drawing is not cut off.
            g.setClip(0, 0, icon.width, listTop);
            icon.draw(g, 0, (listTop >> 1) - (icon.height >> 1));
            g.setClip(0, 0, screenWidth, screenHeight);
            x += icon.width + 1;
        }
        int y = titleY;
        g.setColor(16777215);
        g.drawString(new StringBuffer().append(hero.unitType.name).append(separator).append(hero.turn + 1).append("\u7ea7").toString(), x, y, 20);
        y += rowHeight;
        g.setColor(16776960);
        g.drawString(new StringBuffer().append("\u5269\u4f59").append(remainingPoints).append("\u70b9").toString(), x, y, 20);
    }
}
