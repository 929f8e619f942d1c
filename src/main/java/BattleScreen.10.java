import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
    public Sprite fleeIcon;
    public Sprite2 mapPanel;
    public Sprite2 cursorActor;
    public Sprite2 cameraView;
    public Vector units = new Vector();
    public static byte TILE_SIZE = 38;
    public int viewWidth;
    public int viewHeight;
    public int choiceWidth;
    public int halfHeight;
    public byte phase;
    public byte mode;
    public byte menuMode;
    public byte menuKind = -1;
    public byte playerLevel;
    public byte playerClass;
    public int fadeLevel;
    public boolean inEvent;
    public MenuPanel buttonB;
    byte turnCount;
    public static byte[] cachedData;
    static short achievementScore;
    public static Sprite groundSprite;
    public Sprite loadingBarSprite;
    public Sprite loadingSpinnerSprite;
    public byte loadingFrame;
    public Sprite msgBarFill;
    public Sprite[] msgBarParts;

    public final MenuPanel createInfoWindow(String message, Screen owner, Screen target, int duration, int flags) {
        MenuPanel panel = new MenuPanel((byte) 10, 12, 15);
        panel.setHeaderText(null, message, screenWidth, -1);
        panel.placeAt(centerX, centerY, 3);
        panel.autoCloseTimer = duration;
        panel.textColor = 0x00ffff00;
        panel.accentColor = 0x00395959;
        panel.frameColor = 0x00395959;
        panel.useBorderFill = false;
        panel.subScreen = target;
        panel.setParent(owner);
        engine.add(panel);
        collapseWindow(panel);
        return panel;
    }

    public final void showNotice(String title, String body) {
        MenuPanel panel = createLabel(title, body, viewHeight, 1200);
        panel.textColor = 0x00ffff00;
        engine.add(panel);
    }

    public final void showEventDialog(String message, String title, Unit anchor, Sprite icon, int textColor, int frameColor) {
        MenuPanel panel = createLabel(message, title, viewHeight, 1200);
        panel.suffixIcon = icon;
        // -1 for either colour keeps the panel's default.
        if (textColor != -1) {
            panel.textColor = textColor;
        }
        if (frameColor != -1) {
            panel.frameColor = frameColor;
            panel.accentColor = frameColor;
        }
        ScriptEvent event = new ScriptEvent();
        event.delay = -99;
        UnitOrder action = new UnitOrder((byte) 2);
        action.anchor = anchor;
        action.owner = panel;
        event.action = action;
        // The panel is not added to engine here; it is handed to the queued order as its owner.
        ScriptEvent.queue.addElement(event);
    }

    public final MenuPanel createListWindow(Screen parent, String[] items, byte[] keys) {
        // Returns null for a null or empty list, so callers must check before use.
        if (items == null || items.length == 0) {
            return null;
        }
        MenuPanel panel = new MenuPanel((byte) 11, 12, 3);
        panel.borderStyle = 2;
        // Screens 128 px tall or less centre the list and use the full screen height minus 14.
        if (screenHeight <= 128) {
            panel.setItems(items, choiceWidth, centerY, -1, screenHeight - 14, 3, 0, null, Layout.margin + 2);
        } else {
            panel.setItems(items, choiceWidth, halfHeight, -1, viewHeight - 14, 3, 0, null, Layout.margin + 2);
        }
        panel.showSelection = true;
        panel.textColor = 0x00000000;
        panel.accentColor = 0x001c345f;
        panel.setParent(parent);
        collapseWindow(panel);
        if (keys != null) {
            panel.setSoftKey((byte) 1, false);
        }
        engine.add(panel);
        return panel;
    }

    // Shrinks the panel to a small box around its centre so it can animate back to full size.
    public static final void collapseWindow(MenuPanel panel, boolean grow) {
        if (panel == null) {
            return;
        }
        // Panels 20 px tall or less are left at full size; a 100 px wide panel at targetX 0
        // collapses to a 6 px box at x 47, centred on 50.
        if (panel.height > 20) {
            panel.drawY = panel.targetY + (panel.height >> 1) - 3;
            panel.drawX = panel.targetX + (panel.width >> 1) - 3;
            panel.targetHeight = panel.height;
            panel.targetWidth = panel.width;
            panel.height = 6;
            panel.width = 6;
            panel.animStep = 10;
            panel.animateOpen = grow;
            panel.state = 0;
        }
    }

    public static final void collapseWindow(MenuPanel panel) {
        collapseWindow(panel, true);
    }

    public final MenuPanel createTextPopup(
            String message,
            byte icon,
            int type) {
        // message must not be null, since trim() is called on it; a blank message produces no
        // popup and returns null.
        if (message.trim().equals("")) {
            return null;
        }
        MenuPanel panel = new MenuPanel((byte) 7, 0, 15);
        int lineCount = 2;
        // Two lines of margin, padding and 2 px each, raised to at least TILE_SIZE; a margin of 12
        // and padding of 3 give 34, which becomes 38.
        int stripHeight = Layout.margin * lineCount + MenuPanel.paddingY * lineCount + lineCount * 2;
        if (stripHeight < TILE_SIZE) {
            stripHeight = TILE_SIZE;
        }

        // Only type 0 passes true here; type 1 gets the red frame and any other value the tan
        // frame with pale text.
        panel.setWrappedText(message, screenWidth, stripHeight, icon, type == 0);
        panel.placeAt(0, screenHeight - stripHeight, 0);
        if (type == 1) {
            panel.frameColor = 0x00aa403f;
            panel.accentColor = 0x00400600;
        } else if (type == 0) {
            panel.frameColor = 0x005c7eb7;
            panel.accentColor = 0x001c345f;
        } else {
            panel.frameColor = 0x00b2967e;
            panel.accentColor = 0x006e5946;
            panel.textColor = 0x00ccffcc;
        }
        collapseWindow(panel);
        engine.add(panel);
        return panel;
    }

    public final MenuPanel createUnitMessage(String message, Unit unit) {
        byte icon = -1;
        int type = -1;
        if (unit != null) {
            icon = unit.getRank();
            // Units owned by 2 get popup type 1 and all others type 0; a null unit keeps -1 and so
            // the third style.
            type = unit.owner == 2 ? 1 : 0;
        }
        // Units with no rank icon get a coloured name line prefixed to the text instead.
        if (unit != null && icon == -1) {
            String header = buildResourceKey(unit.unitType.flags + "\uff1a\n",
                    unit.owner == 2 ? 0x00ff3300 : 0x00ccffcc);
            message = header + message;
        }
        return createTextPopup(message, icon, type);
    }

    public final void collectGarbage() {
        System.gc();
    }

    public final void paintTiles(Graphics graphics) {
        drawTiles(graphics);
    }

    public static final boolean isPremiumCode(int code) {
        // Only codes 1 and 80 count as premium.
        switch (code) {
            case 1:
            case 80: {
                return true;
            }
            default: {
            }
        }
        return false;
    }

    private static final String getPurchaseText(int code) {
        String body = "";
        switch (code) {
            case 1: {
                body = "4元(400拉币)开通所有关卡，共10个剧情关卡，永久有效！";
                break;
            }
            case 2: {
                body = "只需2元(200拉币)可在战斗中获得双倍经验，";
                break;
            }
            case 3: {
                body = "2元(200拉币)可为1名角色购买10个技能点数，";
                break;
            }
            case 4: {
                body = "2元(200拉币)永久开通机体涂装功能，";
                break;
            }
            case 5: {
                body = "2元(200拉币)复活所有我方队员，所有队员HP加到最大，";
                break;
            }
            case 6: {
                body = "1元(100拉币)使所有队员AP加到最大，";
                break;
            }
            case 7: {
                body = "2元(200拉币)换取100,000金币，";
                break;
            }
            case 8: {
                body = "2元(200拉币)获得3次卫星加农炮，对一定范围内敌人造成大威力伤害，";
                break;
            }
            case 9: {
                body = "2元(200拉币)永久开通战场保存功能，";
                break;
            }
            case 10: {
                body = "2元(200拉币)永久开通演习场功能，共6种挑战任务，助你赚钱升级，是否支付？";
                break;
            }
            case 11: {
                body = "2元(200拉币)永久使驾驶员等级上限从20变成30，";
                break;
            }
            case 12: {
                body = "2元(200拉币)永久使游戏中所有武器装填弹数变成无限，";
                break;
            }
            default: {
                break;
            }
        }
        // An unknown code still gets this suffix, so it yields only the question.
        body += "是否支付？";
        return body;
    }

    private static final int getPurchasePrice(int code) {
        // Code 1 costs 400 and code 6 costs 100; every other code, known or not, costs 200.
        int price = 200;
        switch (code) {
            case 1: {
                price = 400;
                break;
            }
            case 6: {
                price = 100;
                break;
            }
            default: {
                break;
            }
        }
        return price;
    }

    // Consumable purchases are reset after use so they can be bought again.
    private static final void recordPurchase(int code) {
        try {
            boolean recordable = false;
            switch (code) {
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                    recordable = true;
                    break;
                default: {
                    break;
                }
            }
            if (recordable) {
                String field = "" + code;
                // The key is the decimal code string, the same key hasPurchase and purchaseItem
                // use.
                eldato.b.b(field, 0);
            }
        } catch (Exception ignored) {
        }
    }

    public static final boolean hasPurchase(int code) {
        return eldato.b.a("" + code, getPurchasePrice(code));
    }

    public static final boolean purchaseItem(int code) {
        engine.lock();
        int price = getPurchasePrice(code);
        boolean result = eldato.b.a(GameMIDlet.instance, engine,
                getPurchaseText(code), "YOUR_GAME_ID", "" + code, "0",
                price);
        Layout.display.setCurrent(engine);
        // This runs whether or not the call returned true; the display is restored before the
        // engine is unlocked.
        recordPurchase(code);
        engine.unlock();
        return result;
    }

    public static final boolean showAchievement(String title, String keyword, String key) {
        engine.lock();
        boolean result = eldato.b.a(GameMIDlet.instance, engine,
                title, "YOUR_GAME_ID", key, keyword);
        Layout.display.setCurrent(engine);
        engine.unlock();
        return result;
    }

    public final int calcAchievementScore() {
        int total = 0;
        try {
            int level = 0;
            // Adds one amount per level below playerLevel: index 0 gives 20, index 9 gives 80, the
            // rest 50 each, so playerLevel 3 gives 120 and playerLevel 10 gives 500.
            while (level < playerLevel) {
                if (level == 0) {
                    total += 20;
                } else if (level == 9) {
                    total += 80;
                } else {
                    total += 50;
                }
                level++;
            }
            if (turnCount <= 150) {
                total += 50;
            }
            Unit leader = findUnitByType((byte) 0);
            if (leader != null) {
                if (leader.moveLeft == 5
                        && leader.actionPoints == 5
                        && leader.armor == 5
                        && leader.health == 5) {
                    total += 80;
                }
                if (leader.turn == Unit.baseCapacity() - 1) {
                    total += 60;
                }
                boolean clearQueue = leader.pendingEffects.size() == 0;
                int skillCount = leader.effects.size();
                boolean allMaxed = true;
                int idx = 0;
                while (idx < skillCount) {
                    Skill skill = (Skill) leader.effects.elementAt(idx);
                    if (skill.id != 29 && !skill.hasFlag(22)) {
                        allMaxed = false;
                        break;
                    }
                    idx++;
                }
                // Needs exactly six skills, each either id 29 or carrying flag 22, and an empty
                // pendingEffects queue.
                if (allMaxed && clearQueue && skillCount == 6) {
                    total += 80;
                }
            }
            byte[] rareTypes = new byte[]{4, 9, 14, 22, 30, 35, 40, 45, 50};
            boolean[] slot = new boolean[rareTypes.length];
            Vector items = new Vector();

            int i = 0;
            while (i < Equipment.bag.size()) {
                items.addElement(Equipment.bag.elementAt(i));
                i++;
            }
            i = 0;
            while (i < units.size()) {
                Unit unit = (Unit) units.elementAt(i);
                if (unit != null && unit.owner != 2) {
                    int j = 0;
                    while (j < unit.hand.size()) {
                        items.addElement(unit.hand.elementAt(j));
                        j++;
                    }
                }
                i++;
            }
            i = 0;
            // Each of the nine rare types must appear at least once in the bag or in the hand of a
            // unit not owned by 2; duplicates count once.
            while (i < items.size()) {
                Equipment item = (Equipment) items.elementAt(i);
                int type = item.item.data;
                int j = 0;
                while (j < rareTypes.length) {
                    if (type == rareTypes[j]) {
                        slot[j] = true;
                        break;
                    }
                    j++;
                }
                i++;
            }

            boolean complete = true;
            i = 0;
            while (i < slot.length) {
                if (!slot[i]) {
                    complete = false;
                    break;
                }
                i++;
            }
            if (complete) {
                total += 80;
            }
            if (playerClass == 63) {
                total += 150;
            }

            // The maximum is 500 for ten levels plus 50, 80, 60, 80, 80 and 150, giving the 1000
            // shown in buildAchievementText, which fits in a short.
            achievementScore = (short) total;
            return total;
        } catch (Exception ignored) {
            return 50;
        }
    }

    public static final String buildAchievementText() {
        StringBuffer body = new StringBuffer();
        body.append("您当前的成就：" + buildResourceKey("" + achievementScore
                , 0x00ffff00));
        body.append("\n");
        body.append(buildResourceKey("[成就规则]", 0x00ff0000));
        body.append("\n");
        // These point values mirror the amounts added in calcAchievementScore, so change both
        // together.
        body.append("通过第1关 20");
        body.append("\n");
        body.append("通过第2关 50");
        body.append("\n");
        body.append("通过第3关 50");
        body.append("\n");
        body.append("通过第4关 50");
        body.append("\n");
        body.append("通过第5关 50");
        body.append("\n");
        body.append("通过第6关 50");
        body.append("\n");
        body.append("通过第7关 50");
        body.append("\n");
        body.append("通过第8关 50");
        body.append("\n");
        body.append("通过第9关 50");
        body.append("\n");
        body.append("通过第10关 80");
        body.append("\n");
        body.append("演习任务全通过 150");
        body.append("\n");
        body.append("主角等级升满 60");
        body.append("\n");
        body.append("主角技能全学 80");
        body.append("\n");
        body.append("主角机全能力改造 80");
        body.append("\n");
        body.append("全特殊武器获得 80");
        body.append("\n");
        body.append("总回合数少于150 50");
        body.append("\n");
        body.append("总分1000");
        body.append("\n");
        body.append(buildResourceKey("[按确定键上传]", 0x00ff0000));
        return body.toString();
    }

    public static final void loadCachedData(int code) {
        try {
            engine.lock();
            cachedData = eldato.b.a(GameMIDlet.instance, engine, "YOUR_GAME_ID",
                    "" + code);
            Layout.display.setCurrent(engine);
            engine.unlock();
        } catch (Exception ex) {
            // On failure the engine is still unlocked and cachedData is cleared, so callers see
            // null rather than stale data.
            engine.unlock();
            cachedData = null;
        }
    }

    public static final void drawGroundArea(Graphics graphics, int offsetX, int offsetY, int width, int height) {
        graphics.setColor(0x002d413d);
        graphics.fillRect(offsetX, offsetY, width, height);
        if (groundSprite == null) {
            return;
        }
        int endY = offsetY + height;
        // Only one column at offsetX is tiled, stepping down by the sprite height; the flat fill
        // underneath covers the rest and is all that shows when groundSprite is null.
        for (int row = offsetY; row < endY; row += groundSprite.height) {
            groundSprite.draw(graphics, offsetX, row);
        }
    }

    public final void drawFullGround(Graphics graphics) {
        drawGroundArea(graphics, 0, 0, screenWidth, screenHeight);
    }

    // Tiles the sprite from the screen origin; the clip limits drawing to the given area.
    public static final void tileSpriteArea(Graphics graphics,
                                            int areaX,
                                            int areaY,
                                            int areaWidth,
                                            int areaHeight,
                                            Sprite sprite) {
        if (sprite == null) {
            return;
        }
        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
        int stepX = sprite.width;
        int stepY = sprite.height;
        int drawX = 0;
        int drawY = 0;
        // Sprite width and height must be positive or this loop never ends; the clip is left set
        // to the area on return.
        while (drawY <= areaHeight + areaY) {
            sprite.drawAnchored(graphics, drawX, drawY, 0);
            drawX += stepX;
            if (drawX >= areaWidth + areaX) {
                drawX = 0;
                drawY += stepY;
            }
        }
    }

    public final void loadProgressSprites() {
        if (groundSprite == null) {
            groundSprite = Sprite.create("ground");
        }
        if (loadingBarSprite == null) {
            loadingBarSprite = Sprite.create("loading0");
        }
        if (loadingSpinnerSprite == null) {
            loadingSpinnerSprite = Sprite.create("loading1");
        }
    }

    public final void releaseProgressSprites() {
        loadingBarSprite = null;
        loadingSpinnerSprite = null;
        System.gc();
    }

    public final void advanceLoadingFrame() {
        loadingFrame++;
        // Cycles through frames 0, 1 and 2.
        if (loadingFrame >= 3) {
            loadingFrame = 0;
        }
    }

    public final void paintLoading(Graphics graphics) {
        drawFullGround(graphics);
        if (loadingSpinnerSprite != null) {
            int orbitSize = loadingSpinnerSprite.height;
            int originX = centerX - (orbitSize >> 1);
            int originY = centerY - orbitSize - 2;
            // The spinner frames sit side by side in one strip of square cells.
            graphics.setClip(originX, originY, orbitSize, orbitSize);
            // Shifting the strip left by loadingFrame cells puts that frame's cell under the clip;
            // with 20 px cells, frame 2 draws the strip 40 px left of originX.
            loadingSpinnerSprite.draw(graphics, originX - loadingFrame * orbitSize, originY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        graphics.setColor(0x00bde55e);
        if (loadingBarSprite != null) {
            int originX = centerX - (loadingBarSprite.width >> 1);
            int originY = centerY + 2;
            loadingBarSprite.draw(graphics, originX, originY);
            // The inner fill starts 2 px in and 14 px down from the bar sprite and spans its width
            // minus 4, scaled by fadeLevel as a percentage; a 104 px bar at fadeLevel 50 gets a 50
            // px fill.
            graphics.fillRect(originX + 1 + 1, originY + 13 + 1, (loadingBarSprite.width - 4) * fadeLevel / 100, 5);
            return;
        }
        // Without the bar sprite the fill grows one pixel per fadeLevel unit from 50 px left of
        // centre, so 100 spans the full 100 px.
        graphics.fillRect(centerX - 50, centerY + 2, fadeLevel, 5);
    }

    public final void paintLoadingBar(Graphics graphics) {
        drawFullGround(graphics);
        int fillWidth = screenWidth;
        if (inEvent) {
            // Outside an event the bar is drawn at full width.
            fillWidth = screenWidth * fadeLevel / 100;
        }
        graphics.setColor(0x00044404);
        // Three stacked rectangles, 5, 3 and 1 px tall, give the bar its layered stripe.
        graphics.fillRect(0, screenHeight - 6, fillWidth + 4, 5);
        graphics.setColor(0x00138413);
        graphics.fillRect(0, screenHeight - 6 + 1, fillWidth + 4, 3);
        graphics.setColor(0x00d8e2d8);
        graphics.fillRect(0, screenHeight - 6 + 1 + 1, fillWidth + 4, 1);
        if (inEvent) {
            Layout.drawText(graphics, fadeLevel + ".", centerX, screenHeight - 6, 0,
                    33);
        }
    }

    public final void loadMessageBars() {
        if (msgBarFill == null) {
            msgBarFill = Sprite.create("msgbar6");
        }

        if (msgBarParts == null) {
            msgBarParts = new Sprite[6];
            for (int i = 0; i < 6; i++) {
                if (i == 2 || i == 3) {
                    continue;
                }
                msgBarParts[i] = Sprite.create("msgbar" + i);
            }
            // Right-hand corners are mirrored copies of the left-hand ones.
            msgBarParts[2] = new Sprite(msgBarParts[0], 1);
            msgBarParts[3] = new Sprite(msgBarParts[1], 1);
        }
    }

    public final void releaseMessageBars() {
        msgBarFill = null;
        msgBarParts = null;
        System.gc();
    }

    public final int drawMessageBar(Graphics graphics, int anchorX, int anchorY, int hideFlags) {
        if (msgBarParts == null) {
            return 0;
        }
        int barHeight = Layout.margin;
        // Clear bits draw a piece: bit 4 the upper-left corner, 8 the upper-right, 1 the
        // lower-left, 2 the lower-right.
        boolean top = (hideFlags & 4) == 0;
        boolean right = (hideFlags & 8) == 0;
        boolean bottom = (hideFlags & 1) == 0;
        boolean left = (hideFlags & 2) == 0;
        int fillY = anchorY;
        // The fill is pushed down 10 px whenever the upper strip is drawn, so it sits below that
        // strip.
        if (top || right) {
            fillY += 10;
        }
        tileSpriteArea(graphics, anchorX, fillY, screenWidth, barHeight, msgBarFill);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (top || right) {
            int startX = anchorX;
            if (top) {
                msgBarParts[0].draw(graphics, startX, anchorY);
                startX += msgBarParts[0].width;
            }

            int remainingWidth = screenWidth - startX;
            if (right) {
                // The mirrored right corner has the same width as the left one, so part 0's width
                // is reserved for it.
                remainingWidth -= msgBarParts[0].width;
            }

            int spriteWidth = msgBarParts[5].width;
            // Rounds up so the last tile covers any remainder; 100 px with 16 px tiles needs 7
            // tiles, and the clip trims the overhang.
            int repeatCount = remainingWidth / spriteWidth;
            if (remainingWidth % spriteWidth != 0) {
                repeatCount++;
            }
            graphics.setClip(startX, 0, remainingWidth, screenHeight);
            int curX = startX;
            int writeIdx = 0;
            while (writeIdx < repeatCount) {
                msgBarParts[5].draw(graphics, curX, anchorY);
                curX += msgBarParts[5].width;
                writeIdx++;
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (right) {
                msgBarParts[2].draw(graphics, screenWidth - msgBarParts[0].width, anchorY);
            }
            barHeight += 10;
        }
        int barRegionY = anchorY + barHeight;
        if (bottom || left) {
            int startX = anchorX;
            if (bottom) {
                msgBarParts[1].draw(graphics, startX, barRegionY);
                startX += msgBarParts[1].width;
            }

            int remainingWidth = screenWidth - startX;
            if (left) {
                remainingWidth -= msgBarParts[1].width;
            }
            int spriteWidth = msgBarParts[4].width;
            int repeatCount = remainingWidth / spriteWidth;
            if (remainingWidth % spriteWidth != 0) {
                repeatCount++;
            }
            graphics.setClip(startX, 0, remainingWidth, screenHeight);
            int curX = startX;
            int writeIdx = 0;
            while (writeIdx < repeatCount) {
                msgBarParts[4].draw(graphics, curX, barRegionY);
                curX += msgBarParts[4].width;
                writeIdx++;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (left) {
                msgBarParts[3].draw(graphics, screenWidth - msgBarParts[1].width, barRegionY);
            }
            barHeight += 10;
        }
        // Returns Layout.margin plus 10 for each strip drawn; with a margin of 12 and hideFlags 0
        // that is 32.
        return barHeight;
    }
}
