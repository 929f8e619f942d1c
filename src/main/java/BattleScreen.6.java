import java.util.Vector;

/**
 * Battle screen that also receives the results of every menu and dialog opened from it,
 * dispatching on which stored panel reference a result came from.
 */
public final class BattleScreen extends Screen {

    public Sprite backgroundSprite;

    public Sprite cursorSprite;

    public Sprite arrowSprite;

    public Sprite2 hintLabel;

    public Sprite2 damageLabel;

    public Sprite2 statusLabel;

    public Sprite2 titleLabel;

    public Vector units = new Vector<>();

    public Unit selectedUnit2;

    public Unit actingUnit;

    public Unit selectedUnit;

    public Unit targetUnit;

    public Unit defenderUnit;

    public Unit focusUnit;

    public Sprite2 dialog;

    public boolean paused = false;

    public int viewWidth;

    public int viewHeight;

    public int viewY;

    public int viewX;

    public byte phase;

    public byte mode;

    public byte previousMode;

    public byte[] sideOrder = {0, 0, 1};

    public boolean cursorMoved;

    public int savedX;

    public int savedY;

    public byte playerRank;

    public static boolean loadRequested;

    public int cursorCol;

    public int cursorRow;

    public long lastTick;

    public long elapsedTime;

    public boolean fadeActive;

    public Skill selectedSkill;

    public Equipment pendingShot;

    public MenuPanel actionOk;

    public MenuPanel actionMenu;

    public byte actionKind;

    public MenuPanel buttonD;

    public MenuPanel buttonE;

    public MenuPanel buttonF;

    public byte buttonMode;

    public MenuPanel buttonG;

    public MenuPanel buttonH;

    public MenuPanel buttonJ;

    public MenuPanel buttonI;

    public MenuPanel dialogRef;

    public MenuPanel buttonK;

    public MenuPanel buttonL;

    public MenuPanel buttonM;

    public MenuPanel buttonN;

    public String[] menuLabels;

    public static byte[] defaultData;

    boolean newGameStarted;

    public static Vector effects;

    public boolean endTurnRequested;

    public Unit attackerUnit;

    public MenuPanel regionA;

    public MenuPanel activeMenu;

    public MenuPanel confirmMenu;

    MenuPanel regionD;

    static short achievementScore;

    /**
     * Handles the result of a closed menu panel or a chosen menu action.
     */
    public final void onButtonResult(MenuPanel source, int arg, String action, byte result) {
        // Each branch matches the source by reference against a stored panel and usually sets that
        // field back to null afterwards, so a panel that is shown again later cannot match an old
        // branch.
        try {
            if (source == confirmMenu) {
                if (result == 0) {
                    // A result of 0 confirms the dialog: the battle screen is shown again before
                    // the engine mode is set to -1.
                    Screen.engine.show(this);
                    Screen.engine.setMode((byte) -1);
                }
                confirmMenu = null;
                return;
            }
            if (source == regionD) {
                if (result == 0) {
                    Screen.engine.show(this);
                    showMessage(new StringBuffer().append("你已经获得").append(achievementScore)
                            .append("成就了,想知道你的成就排在多少人前面吗?还不赶快上传成就?查询成就排名,请到www.mechranking.example查询.")
                            .toString(), Screen.getString(113), new StringBuffer().append("").append(achievementScore).toString());
                }
                regionD = null;
                return;
            }
            if (source == MenuScreen.choiceDialog) {
                if (result == 0) {
                    // Picking a scheme needs unlock 4 first. If it is not unlocked yet, this
                    // return leaves choiceDialog open and playerRank unchanged, whatever unlock
                    // returns.
                    if (!isUnlocked(4)) {
                        boolean ok;
                        if (ok = unlock(4)) {
                            showMessage("机体涂装功能开启！", source, ((MenuPanel) source.parent).parent, 1500, -1);
                        }
                        return;
                    }
                    // The chosen row index is stored in playerRank and used as the scheme index,
                    // so it stays in 0..4.
                    playerRank = (byte) MenuScreen.choiceDialog.selectedIndex;
                    Screen.engine.show(source.parent);
                    MenuScreen.choiceDialog = null;
                }
                if (result == 1) {
                    MenuScreen.choiceDialog = null;
                }
                return;
            }
            if (source == buttonH) {
                if (result == 0) {
                    // Row 0 of this list is the fixed "机体" entry, so item rows are shifted by one.
                    // Selected row 3 reads extraItems element 2.
                    if (buttonH.selectedIndex == 0) {
                        new UpgradePanel(selectedUnit2, "机体", ((MenuScreen) ((MenuPanel) source.parent).parent).macIcon, source, (byte) 1, null);
                    } else {
                        Equipment item;
                        if ((item = (Equipment) buttonH.extraItems.elementAt(buttonH.selectedIndex - 1)) != null) {
                            new UpgradePanel(selectedUnit2, item.item.name, ((MenuScreen) ((MenuPanel) source.parent).parent).macIcon, source, (byte) 2, item);
                        }
                    }
                }
                if (result == 1) {
                    buttonH = null;
                }
                return;
            }
            if (source == buttonG) {
                if (result == 0) {
                    // The sell price is read before the item leaves the hand, while selectedItem
                    // still refers to it.
                    Unit.addGold(Equipment.getSellPrice(EquipmentPanel.selectedItem));
                    selectedUnit2.hand.removeElement(EquipmentPanel.selectedItem);
                    EquipmentPanel.refreshLists();
                    MenuPanel parentPanel;
                    // The list is only returned to when the chain is panel, then panel, then
                    // EquipmentPanel. Any other chain leaves the current screen in place.
                    if (source.parent != null && source.parent instanceof MenuPanel && (parentPanel = (MenuPanel) source.parent).parent != null && parentPanel.parent instanceof EquipmentPanel) {
                        EquipmentPanel equipPanel = (EquipmentPanel) parentPanel.parent;
                        Screen.engine.show(equipPanel);
                    }
                }
                buttonG = null;
                return;
            }
            if (source == UpgradePanel.dialog) {
                if (result == 0 && source.subScreen != null && source.subScreen instanceof UpgradePanel) {
                    ((UpgradePanel) source.subScreen).commit();
                    Screen.engine.show(source.parent);
                }
                UpgradePanel.dialog = null;
                return;
            }
            if (source == actionMenu) {
                // Results 2 and 3 only show a description of the highlighted entry. Choosing an
                // action is handled by the actionOk branch.
                if (result == 3 || result == 2) {
                    if (actionKind == 2) {
                        showMessage(((Skill) actionMenu.extraItems.elementAt(actionMenu.selectedIndex)).getCostText());
                        return;
                    }
                    if (actionKind == 4) {
                        // For counter-weapon lists the last entry is a String, not an Equipment,
                        // so it must be read before the Equipment cast below.
                        if (actionMenu.selectedIndex == actionMenu.extraItems.size() - 1) {
                            String text = (String) actionMenu.extraItems.elementAt(actionMenu.selectedIndex);
                            showMessage(new StringBuffer().append("[反击武器选择]\n").append(text).toString());
                            return;
                        }
                        Equipment item = (Equipment) actionMenu.extraItems.elementAt(actionMenu.selectedIndex);
                        showMessage(new StringBuffer().append("[反击武器选择]\n").append(item.describe(false)).toString());
                        return;
                    }
                    showMessage(((Equipment) actionMenu.extraItems.elementAt(actionMenu.selectedIndex)).describe(false));
                    return;
                }
                return;
            }
            if (source == actionOk) {
                if (result != 0 || actionMenu == null) {
                    return;
                }
                if (actionKind == 4) {
                    if (attackerUnit != null) {
                        // Cleared first so that picking the last entry, the String, leaves no
                        // counter weapon selected.
                        attackerUnit.selectedCard = null;
                        if (actionMenu.selectedIndex < actionMenu.extraItems.size() - 1) {
                            attackerUnit.selectedCard = (Equipment) actionMenu.extraItems.elementAt(actionMenu.selectedIndex);
                        }
                    }
                    Screen.engine.show(this);
                    afterAction();
                    return;
                }
                if (actionKind == 2) {
                    selectedSkill = (Skill) actionMenu.extraItems.elementAt(actionMenu.selectedIndex);
                    // The skill's AP cost is taken from food before the skill is applied.
                    Unit.setSecondary(selectedUnit2, selectedUnit2.food - selectedSkill.apCost);
                    // Skills with a nonzero level start a targeted action, with index 2 when the
                    // skill has a target and 0 otherwise. Level 0 skills apply to the user at
                    // once.
                    if (selectedSkill.level != 0) {
                        int index = 0;
                        if (selectedSkill.target != 0) {
                            index = 2;
                        }
                        beginAction((byte) index, selectedSkill.speed, selectedSkill.level, (byte) 7, (byte) 1);
                        afterAction();
                        return;
                    }
                    Unit.advance(selectedUnit2, selectedSkill.id);
                    actingUnit = selectedUnit2;
                    Sprite2 label;
                    (label = Sprite2.createLabel(selectedSkill.name, 0, -2, (byte) -1)).setOffset(actingUnit.sprite.offsetX + 12 - 7, actingUnit.sprite.offsetY - 6);
                    label.icon = selectedSkill.getIcon();
                    effects.addElement(label);
                    SpriteAnimation effect = SpriteAnimation.create(actingUnit.sprite.offsetX, actingUnit.sprite.offsetY, (byte) 13);
                    effects.addElement(effect);
                    dialog = label;
                    Screen.engine.show(this);
                    afterAction();
                    return;
                }
                if (actionKind == 1) {
                    pendingShot = (Equipment) actionMenu.extraItems.elementAt(actionMenu.selectedIndex);
                    Screen.engine.show(this);
                    // Items with flag 2 need a target first: state 23 is entered and the current
                    // mode is kept in previousMode so it can be restored afterwards.
                    if (pendingShot.item.hasFlag(2)) {
                        previousMode = mode;
                        changeState((byte) 23);
                        return;
                    }
                    Unit.useCard(selectedUnit2, pendingShot, true);
                    selectedUnit2.markSelected();
                    clearSelection();
                    mode = 0;
                    updateCursor();
                    activeMenu = null;
                    afterAction();
                    return;
                }
                if (actionKind == 0) {
                    pendingShot = (Equipment) actionMenu.extraItems.elementAt(actionMenu.selectedIndex);
                    selectedUnit2.selectedCard = pendingShot;
                    beginAction((byte) 0, -1, -1, (byte) 6, (byte) 0);
                    afterAction();
                    return;
                }
                if (actionKind == 3) {
                    // Reloading costs a flat 2 AP, whatever the item.
                    Unit.setSecondary(selectedUnit2, selectedUnit2.food - 2);
                    pendingShot = (Equipment) actionMenu.extraItems.elementAt(actionMenu.selectedIndex);
                    pendingShot.reduceDurability(0, true);
                    afterAction();
                    // After a reload the action menu for the same unit is rebuilt so it can keep
                    // acting, and the message stays for 1200 ms over it.
                    activeMenu = createPopup((byte) 0, getActionMenu(selectedUnit2, (byte) 0), menuLabels, selectedUnit2.sprite, this);
                    showMessage(new StringBuffer().append(pendingShot.item.name).append("\n").append("装弹完毕").toString(), activeMenu, this, 1200, -1);
                }
                return;
            }
            if (source == activeMenu && result == 1) {
                // In mode 3 an enabled menu ends the unit's action. A disabled one undoes the last
                // move.
                if (mode == 3) {
                    if (activeMenu.enabled) {
                        changeState((byte) 0);
                        selectedUnit2.markSelected();
                        clearSelection();
                        afterAction();
                        activeMenu = null;
                        return;
                    }
                    // The undone move's tile distance is given back as AP. A move from (3,4) to
                    // (5,1) refunds 2+3 = 5.
                    int index = Math.abs(selectedUnit2.tileX - savedX) + Math.abs(selectedUnit2.tileY - savedY);
                    Unit.setSecondary(selectedUnit2, selectedUnit2.food + index);
                    selectedUnit2.setPosition(savedX, savedY);
                    // The unit list is re-sorted after the position changes.
                    units = sortByDistance(units);
                    beginTurn(selectedUnit2);
                    cursorMoved = true;
                }
                return;
            }
            if (source == AttributeScreen.confirmDialog) {
                if (result == 0 && source.subScreen != null && source.subScreen instanceof AttributeScreen) {
                    ((AttributeScreen) source.subScreen).commit();
                    Screen.engine.show(((AttributeScreen) source.subScreen).parent);
                }
                AttributeScreen.confirmDialog = null;
                return;
            }
            if (source == regionA) {
                if (result == 0) {
                    Screen.engine.show(this);
                }
                return;
            }
            if (source == buttonI) {
                if (result == 0) {
                    // Loads the slot highlighted in the save list.
                    loadSlot(ItemListScreen2.activeSub.selectedIndex, true);
                }
                buttonI = null;
                return;
            }
            if (source == buttonK) {
                if (result == 0) {
                    Screen.engine.show(this);
                    loadRequested = true;
                    // Only this branch sets newGameStarted. Both this one and buttonL set
                    // loadRequested before loadSlot(-1, false).
                    newGameStarted = true;
                    loadSlot(-1, false);
                    activeMenu = null;
                }
                buttonK = null;
                return;
            }
            if (source == buttonL) {
                if (result == 0) {
                    Screen.engine.show(this);
                    loadRequested = true;
                    loadSlot(-1, false);
                    activeMenu = null;
                }
                buttonL = null;
                return;
            }
            if (source == buttonM) {
                if (result == 0) {
                    Screen.engine.show(this);
                    byte[] data;
                    // When no defaultData is held, record 1 of "jijia" is read instead.
                    if ((data = defaultData) == null) {
                        data = Layout.loadRecord("jijia", 1);
                    }
                    loadData(data, false);
                    activeMenu = null;
                }
                buttonM = null;
                return;
            }
            if (source == buttonE) {
                // Only results 2 and 3 refresh the detail text.
                if (result != 2 && result != 3) {
                    return;
                }
                if (buttonMode == 1) {
                    // In buttonMode 1 the text is string 53 plus arg, so arg picks the entry in
                    // that string range.
                    buttonF.setText(null, Screen.getString(53 + arg), viewWidth, buttonF.height);
                }
                buttonF.refresh();
                return;
            }
            if (source == buttonD) {
                // Closing buttonD drops the active popup and all three linked panels together.
                PopupScreen.active = null;
                buttonD = null;
                buttonE = null;
                buttonF = null;
                return;
            }
            if (source == buttonN) {
                if (result == 0) {
                    Screen.engine.show(this);
                    retryBattle();
                    activeMenu = null;
                }
                buttonN = null;
                return;
            }
            if (source == dialogRef) {
                if (result == 0) {
                    Screen.engine.show(this);
                    quitBattle();
                    activeMenu = null;
                }
                dialogRef = null;
                return;
            }
            if (source == buttonJ) {
                if (result == 0) {
                    Screen.engine.setMode((byte) 1);
                }
                buttonJ = null;
                return;
            }
            // Any panel with kind 7 exits the game, whatever its result.
            if (source.kind == 7) {
                Screen.engine.show(this);
                Screen.engine.exitGame();
                return;
            }
            // Past here only confirmed choices are handled, and each action is matched by
            // comparing its label with the localized strings from getString.
            if (action == null || result != 0) {
                return;
            }
            if (action.equals(Screen.getString(47))) {
                buttonN = createDefaultWindow(null, Screen.formatString(44, new String[]{action, ""}), null, source);
                return;
            }
            if (action.equals(Screen.getString(48))) {
                if (regionA != null) {
                    regionA.setSoftKey((byte) 0, false);
                    regionA.setParent(source);
                    layoutWindow(regionA, false);
                    Screen.engine.show(regionA);
                }
                return;
            }
            // This branch has no return, so the later label comparisons still run.
            if (action.equals(Screen.getString(20))) {
                openChoiceDialog(Screen.getString(20), Screen.getString(53), (byte) 1, this);
            }
            if (action.equals(Screen.getString(17))) {
                String[] labels = Layout.slotNames;
                ItemListScreen2 list;
                (list = new ItemListScreen2((byte) 2, action, labels)).setSoftKeys(Screen.getString(3), Screen.getString(4));
                list.setParent(this);
                Screen.engine.show(list);
                return;
            }
            if (action.equals(Screen.getString(13))) {
                buttonK = createDefaultWindow(null, Screen.getString(73), null, source);
                Layout.showTip("按'0'键激活存档，战斗中就能随时保存进度了！！");
                return;
            }
            if (action.equals(Screen.getString(94))) {
                buttonL = createDefaultWindow(null, Screen.formatString(44, new String[]{Screen.getString(94), ""}), null, source);
                return;
            }
            if (action.equals(Screen.getString(14))) {
                // In phase 4 the default data is loaded at once, without the confirmation window.
                if (phase == 4) {
                    Screen.engine.show(this);
                    byte[] data;
                    if ((data = defaultData) == null) {
                        data = Layout.loadRecord("jijia", 1);
                    }
                    loadData(data, false);
                    return;
                }
                buttonM = createDefaultWindow(null, Screen.formatString(44, new String[]{action, ""}), null, source);
                return;
            }
            if (action.equals(Screen.getString(49))) {
                dialogRef = createDefaultWindow(null, Screen.formatString(44, new String[]{action, ""}), null, source);
                return;
            }
            if (action.equals(Screen.getString(23))) {
                openActionList(selectedUnit2, source, (byte) 0);
                return;
            }
            if (action.equals(Screen.getString(101))) {
                openActionList(selectedUnit2, source, (byte) 3);
                return;
            }
            if (action.equals(Screen.getString(98))) {
                openActionList(selectedUnit2, source, (byte) 2);
                return;
            }
            if (action.equals(Screen.getString(25))) {
                openActionList(selectedUnit2, source, (byte) 1);
                return;
            }
            if (action.equals(Screen.getString(24))) {
                Sprite icon = null;
                if (source.parent != null && source.parent instanceof MenuScreen) {
                    MenuScreen screen;
                    icon = (screen = (MenuScreen) source.parent).itemIcons[screen.selected];
                }
                if (icon == null) {
                    icon = getRankIcon(selectedUnit2.getRank());
                }
                new KitbagScreen(selectedUnit2, icon, source);
                return;
            }
            if (action.equals(Screen.getString(28))) {
                new EquipmentPanel(selectedUnit2, ((MenuScreen) source.parent).macIcon, source);
                return;
            }
            if (action.equals(Screen.getString(29))) {
                if (selectedUnit2 != null) {
                    Vector items;
                    // Only hand items that pass the weight filter are listed, plus one leading
                    // "机体" row, so names has one more entry than items.
                    String[] names = new String[(items = ItemListScreen.filterItems(selectedUnit2, selectedUnit2.hand, ItemListScreen.FILTER_FITS_WEIGHT)).size() + 1];
                    int index = 0;
                    for (int row = 0; row < names.length; row++) {
                        if (row == 0) {
                            names[row] = "机体";
                        } else {
                            names[row] = ((Equipment) items.elementAt(index++)).item.name;
                        }
                    }
                    // extraItems keeps the filtered items in the same order as rows 1 and up,
                    // which the buttonH branch relies on.
                    buttonH = MenuScreen.showChoice(names, source, centerX, centerY);
                    buttonH.extraItems = items;
                }
                return;
            }
            if (action.equals(Screen.getString(39)) || action.equals(Screen.getString(38))) {
                int index = 0;
                if (action.equals(Screen.getString(38))) {
                    index = 1;
                }
                byte kind = 0;
                if (source instanceof MenuPanel) {
                    MenuPanel sourcePanel = source;
                    if (source.parent != null && sourcePanel.parent instanceof EquipmentPanel) {
                        EquipmentPanel equipPanel;
                        // Equipment rows 1 and 2 filter the list by type, and rows from bagStart
                        // on list unequipped items. Any other row uses filter 0.
                        if ((equipPanel = (EquipmentPanel) sourcePanel.parent).selectedIndex >= 1 && equipPanel.selectedIndex <= 2) {
                            kind = ItemListScreen.FILTER_BY_TYPE;
                        } else if (equipPanel.selectedIndex >= EquipmentPanel.bagStart) {
                            kind = ItemListScreen.FILTER_UNEQUIPPED;
                        }
                    }
                }
                // The second list kind uses the action text as its title. The first uses string
                // 37.
                new ItemListScreen((byte) index, index == 1 ? action : Screen.getString(37), source, kind);
                return;
            }
            if (action.equals(Screen.getString(40))) {
                int sellPrice = Equipment.getSellPrice(EquipmentPanel.selectedItem);
                buttonG = createWindow(null, Screen.formatString(100, new String[]{new StringBuffer().append("").append(sellPrice).toString(), EquipmentPanel.selectedItem.item.name}), source, source, screenHeight);
                return;
            }
            if (action.equals(Screen.getString(99))) {
                if (source instanceof MenuPanel) {
                    MenuPanel sourcePanel;
                    if ((sourcePanel = (MenuPanel) source) != null && sourcePanel.parent != null && sourcePanel.parent instanceof EquipmentPanel) {
                        EquipmentPanel equipPanel = (EquipmentPanel) sourcePanel.parent;
                        // The storage bag holds at most 20 items. At 20, nothing is moved.
                        if (Equipment.bag.size() >= 20) {
                            showMessage("仓库已满！", equipPanel, source, 1200, -1);
                        } else if (EquipmentPanel.selectedItem != null) {
                            selectedUnit2.hand.removeElement(EquipmentPanel.selectedItem);
                            Equipment.bag.addElement(EquipmentPanel.selectedItem);
                            EquipmentPanel.refreshLists();
                            Screen.engine.show(equipPanel);
                        }
                    }
                }
                return;
            }
            if (action.equals(Screen.getString(31))) {
                AttributeScreen attributes = new AttributeScreen(selectedUnit2, ((MenuScreen) source.parent).itemIcons[((MenuScreen) source.parent).selected], source);
                Screen.engine.show(attributes);
                return;
            }
            if (action.equals(Screen.getString(30))) {
                MenuScreen.choiceDialog = new MenuPanel((byte) 11, 12, 3);
                MenuScreen.choiceDialog.textColor = 0;
                (MenuScreen.choiceDialog = MenuScreen.choiceDialog).accentColor = 14801599;
                MenuScreen.choiceDialog.frameColor = 14801599;
                MenuScreen.choiceDialog.useBorderFill = false;
                MenuScreen.choiceDialog.centered = true;
                Sprite[] schemeSprites = null;
                Sprite palette;
                if ((palette = Sprite.create("pl")) != null) {
                    // The palette image holds five icons side by side, so each is one fifth of its
                    // width. A 100-pixel strip gives 20-pixel icons.
                    MenuScreen.choiceDialog.iconWidth = palette.width / 5;
                    MenuScreen.choiceDialog.iconHeight = palette.height;
                    schemeSprites = new Sprite[5];
                    for (int index = 0; index < schemeSprites.length; index++) {
                        schemeSprites[index] = new Sprite(palette, index, 0, MenuScreen.choiceDialog.iconWidth, MenuScreen.choiceDialog.iconHeight);
                    }
                }
                String[] schemeNames;
                (schemeNames = new String[5])[0] = " 默 认";
                schemeNames[1] = "空军之蓝";
                schemeNames[2] = "海军之白";
                schemeNames[3] = "沙漠之狼";
                schemeNames[4] = "森林迷彩";
                String[] schemeLabels = new String[5];
                String open = "<";
                String close = ">";
                // the current scheme is shown in angle brackets
                for (int index = 0; index < schemeLabels.length; index++) {
                    schemeLabels[index] = schemeNames[index];
                    if (index == playerRank) {
                        schemeLabels[index] = new StringBuffer().append(open).append(schemeLabels[index]).append(close).toString();
                    }
                }
                int index = -1;
                // On screens 128 pixels high or less the list height is capped at the screen
                // height. Otherwise -1 is passed.
                if (screenHeight <= 128) {
                    index = screenHeight;
                }
                MenuScreen.choiceDialog.configureList(schemeLabels, schemeSprites, null, false, centerX, centerY, -1, index, 3, 0, null, false, Layout.listFont);
                MenuScreen.choiceDialog.setSoftKey((byte) 0, true);
                // subScreen keeps the panel above source, which the choiceDialog branch shows
                // again after a choice.
                MenuScreen.choiceDialog.subScreen = source.parent;
                MenuScreen.choiceDialog.setParent(source);
                Screen.engine.show(MenuScreen.choiceDialog);
                return;
            }
            if (action.equals(Screen.getString(26))) {
                Screen.engine.show(this);
                endTurnRequested = true;
                selectedUnit2.markSelected();
                clearSelection();
                // After ending the turn, the selection moves to whatever tileAt finds under the
                // cursor.
                selectedUnit = tileAt(cursorCol, cursorRow);
                mode = 0;
                updateCursor();
                return;
            }
            if (action.equals(Screen.getString(113))) {
                countAchievements();
                regionD = new MenuPanel((byte) 10, 15, 15);
                regionD.useCustomBackground = true;
                int spare = 0;
                regionD.setTitledText(null, null, achievementText(), viewWidth, screenHeight, (byte) 3);
                regionD.setSoftKey((byte) 0, true);
                regionD.setParent(source);
                Screen.engine.show(regionD);
            }
            if (action.equals(Screen.getString(74))) {
                Screen.engine.show(this);
                boolean ok;
                if (ok = unlock(11)) {
                    showNotice("恭喜", "等级上限开放到30级！");
                }
                return;
            }
            if (action.equals(Screen.getString(81))) {
                Screen.engine.show(this);
                boolean ok;
                if (ok = unlock(12)) {
                    for (int index = 0; index < units.size(); index++) {
                        Unit unit;
                        // Units with owner 2 are skipped. Every other unit has each hand item
                        // reloaded through reduceDurability(0, true).
                        if ((unit = (Unit) units.elementAt(index)) != null && unit.owner != 2) {
                            for (int row = 0; row < unit.hand.size(); row++) {
                                Equipment item;
                                (item = (Equipment) unit.hand.elementAt(row)).reduceDurability(0, true);
                            }
                        }
                    }
                    showNotice("恭喜", "武器装填弹数无限，永久有效！");
                }
                return;
            }
            if (action.equals(Screen.getString(75))) {
                Screen.engine.show(this);
                boolean ok;
                if (ok = unlock(2)) {
                    showNotice("恭喜", "双倍经验功能启动，永久有效！！");
                }
                return;
            }
            if (action.equals(Screen.getString(76))) {
                boolean ok;
                if (ok = unlock(7)) {
                    // The same 100000 is both added as gold and shown in the message.
                    int index = 100000;
                    Unit.addGold(100000);
                    showMessage(new StringBuffer().append(Screen.getString(32)).append("\n").append(index).append(Screen.getString(33)).toString(), source, source.parent, 1500, -1);
                }
                return;
            }
            if (action.equals(Screen.getString(77))) {
                boolean ok;
                if (ok = unlock(3)) {
                    // The message announces 10 points, matching this increment.
                    selectedUnit2.minX += 10;
                    showMessage(new StringBuffer().append(selectedUnit2.unitType.name).append("成功增机10个技能点数").toString(), source, source.parent, 1500, -1);
                }
                return;
            }
            if (action.equals(Screen.getString(79))) {
                Screen.engine.show(this);
                boolean ok;
                if (ok = unlock(6)) {
                    for (int index = 0; index < units.size(); index++) {
                        Unit unit;
                        if ((unit = (Unit) units.elementAt(index)) != null && unit.owner != 2) {
                            // food is set to stat 9 of the unit, which the notice below calls full
                            // AP.
                            unit.food = (byte) Unit.getStat(unit, (byte) 9);
                        }
                    }
                    showNotice("恭喜", "己方队伍全体AP加到最大！");
                }
                return;
            }
            if (action.equals(Screen.getString(78))) {
                Screen.engine.show(this);
                boolean ok;
                if (ok = unlock(5)) {
                    for (int index = 0; index < units.size(); index++) {
                        Unit unit;
                        // Only units with owner other than 2 and below maxEnergy are changed.
                        // Units already at full energy are not revived.
                        if ((unit = (Unit) units.elementAt(index)) != null && unit.owner != 2 && unit.energy != unit.maxEnergy) {
                            unit.energy = unit.maxEnergy;
                            // Units that tileAt does not find at their own tile also get mode 0,
                            // flag 1 cleared and effect 16 at their sprite.
                            if (tileAt(unit.tileX, unit.tileY) == null) {
                                unit.mode = 0;
                                unit.clearFlag((byte) 1);
                                SpriteAnimation effect = SpriteAnimation.create(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 16);
                                effects.addElement(effect);
                            }
                        }
                    }
                    showNotice("恭喜", "己方队伍全体复活并且HP加到最大！");
                }
                return;
            }
            if (action.equals(Screen.getString(80))) {
                Screen.engine.show(this);
                // The bag limit is checked before unlock 8, so unlock is not called when the new
                // item could not be stored.
                if (Equipment.bag.size() >= 20) {
                    showNotice(null, Screen.formatString(42, Screen.getString(38)));
                    return;
                }
                boolean ok;
                if (ok = unlock(8)) {
                    Equipment item = Equipment.createDefault((byte) 60);
                    Equipment.bag.addElement(item);
                    showNotice(Screen.getString(32), new StringBuffer().append(item.item.name).append(",存入仓库").toString());
                }
                return;
            }
            if (action.equals(Screen.getString(95))) {
                Screen.engine.show(this);
                boolean ok;
                if (ok = unlock(9)) {
                    showNotice("恭喜", "战场存档激活！");
                }
                return;
            }
            if (!action.equals(Screen.getString(90))) {
                return;
            }
            openExtraMenu();
            return;
        } catch (Exception ex) {
            return;
        }
    }

}
