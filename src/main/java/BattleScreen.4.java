import java.io.DataInputStream;
import java.util.Vector;

public final class BattleScreen extends Screen {
    public Sprite background;
    public Sprite fleeIcon;
    public Sprite2 mapPanel;
    public Sprite2 cursorActor;
    public Vector units = new Vector();
    public Unit selectedUnit2;
    public Unit selectedUnit;
    public Unit attackTarget;
    public static byte TILE_SIZE;
    public int viewHeight;

    public byte[] cursorPattern = {0, 0, 1};
    public boolean cursorMoved;
    public boolean actionPending2;
    
    public int scrollX;
    public int mapRows;
    public int mapCols;
    public byte[][] cfgA;
    
    public MenuPanel actionOk;
    public MenuPanel buttonB;
    public MenuPanel actionMenu;
    public byte actionKind;
    
    public String[] menuLabels;
    public byte[][] actionBuffer;

    static {
        TILE_SIZE = (byte) 38;
    }

    /**
     * Reads one record per unit. Every field of a record is read before the unit is either reused
     * or created, so the stream stays aligned even when a record is skipped or merged.
     */
    public final void loadMap(DataInputStream stream) throws Exception {
        // Occupancy codes are 0 for free, 1 for a tile taken by a placed unit, and 2 for a
        // candidate tile during the current unit's region pass. The grid is indexed [y][x].
        byte[][] occupancy = new byte[this.mapRows][this.mapCols];
        byte unitCount = stream.readByte();

        for (int i = 0; i < unitCount; ++i) {
            byte isRandomName = stream.readByte();
            byte isRandomStats = stream.readByte();
            byte[] stats = new byte[11];
            // Stats are read only when isRandomName is 0. Otherwise the 11 bytes stay zero.
            if (isRandomName == 0) {
                stream.read(stats);
            }

            byte typeId = stream.readByte();
            short maxEnergy = stream.readShort();
            byte level = stream.readByte();
            byte turnDelay = stream.readByte();
            // The stored delay is one higher than the starting turn. A stored 0 stays 0.
            if (turnDelay > 0) turnDelay--;
            byte isAllyToHero = stream.readByte();
            byte behavior = stream.readByte();
            byte attackPower = stream.readByte();
            byte cardPoolType = stream.readByte();
            byte[] cardIds = new byte[2];
            stream.read(cardIds);
            // Pool type 1 keeps only the card at keepIndex and sets every other slot to -1.
            if (cardPoolType == 1) {
                // keep only one randomly chosen card of the pool
                int keepIndex = Layout.randomIndex(1);
                for (int k = 0; k < cardIds.length; ++k) {
                    if (k != keepIndex) {
                        cardIds[k] = -1;
                    }
                }
            }

            byte presetId = stream.readByte();
            byte defaultDropCardId = stream.readByte();
            byte regionCount = stream.readByte();

            byte tileX = -1;
            byte tileY = -1;
            // With no regions the position is fixed. It is not checked against occupancy, so two
            // units may share a tile.
            if (regionCount == 0) {
                tileX = stream.readByte();
                tileY = stream.readByte();
            } else {
                int availableCount = 0;

                for (int r = 0; r < regionCount; ++r) {
                    byte xStart = stream.readByte();
                    byte yStart = stream.readByte();
                    byte xEnd = stream.readByte();
                    byte yEnd = stream.readByte();

                    // Region bounds are inclusive and must lie inside mapCols by mapRows.
                    // Overlapping regions count a tile once because it is already 2 on the second
                    // visit, and tiles already 1 are never candidates.
                    for (byte x = xStart; x <= xEnd; ++x) {
                        for (byte y = yStart; y <= yEnd; ++y) {
                            if (occupancy[y][x] != 1 && occupancy[y][x] != 2) {
                                occupancy[y][x] = 2;
                                ++availableCount;
                            }
                        }
                    }
                }

                // If no candidate exists, tileX and tileY stay -1 and the unit is not placed.
                if (availableCount != 0) {
                    int randomSlot = Layout.randomBelow(availableCount);
                    int matchedSlot = 0;

                    // Candidates are numbered column by column, with x outer and y inner. Every 2
                    // is reset to 0 here so the next unit starts from a clean candidate set.
                    for (byte x = 0; x < this.mapCols; ++x) {
                        for (byte y = 0; y < this.mapRows; ++y) {
                            if (occupancy[y][x] == 2) {
                                if (matchedSlot == randomSlot) {
                                    tileX = x;
                                    tileY = y;
                                }
                                ++matchedSlot;
                                occupancy[y][x] = 0;
                            }
                        }
                    }
                }
            }

            if (tileX != -1 && tileY != -1) {
                occupancy[tileY][tileX] = 1;
                Unit existing = null;
                // Owner 2 always gets a new unit. Other owners reuse an existing unit of the same
                // type, and the rest of this record is then ignored apart from position, flags and
                // a card upgrade.
                if (isAllyToHero != 2) {
                    existing = this.findUnitByType(typeId);
                }

                if (existing != null) {
                    existing.flags = behavior;
                    existing.setPosition(tileX, tileY);

                    // Only the first flag-1 card whose id+1 card exists is upgraded. The upgraded
                    // card keeps the original scales.
                    for (int c = 0; c < existing.hand.size(); ++c) {
                        Equipment base = (Equipment) existing.hand.elementAt(c);
                        if (base != null && base.item.hasFlag(1)) {
                            Equipment upgraded = Equipment.create((byte) (base.item.id + 1), (byte) -1);
                            if (upgraded != null) {
                                upgraded.hitScale = base.hitScale;
                                upgraded.bonusScale = base.bonusScale;
                                existing.addCard(upgraded);
                                existing.pendingCard = upgraded;
                                break;
                            }
                        }
                    }
                    continue;
                }

                Unit newUnit = Unit.create(typeId, isRandomStats, isAllyToHero, tileX, tileY);
                newUnit.turn = turnDelay;
                newUnit.maxEnergy = maxEnergy;
                newUnit.stats = stats;

                int slot;
                Equipment card;
                for (slot = 0; slot < cardIds.length; ++slot) {
                    card = Equipment.create(cardIds[slot], (byte) -1);
                    if (card != null) {
                        card.hitScale = level;
                        card.bonusScale = level;
                        newUnit.addCard(card);
                        // The pendingCard check limits the companion id+1 card to the first flag-1
                        // card.
                        if (newUnit.pendingCard == null && card.item.hasFlag(1)) {
                            Equipment def = Equipment.create((byte) (cardIds[slot] + 1), (byte) -1);
                            if (def != null) {
                                def.hitScale = level;
                                def.bonusScale = level;
                                newUnit.addCard(def);
                                newUnit.pendingCard = def;
                            }
                        }
                    }
                }

                newUnit.hasCard(presetId, (byte) -1);
                // For owner 2 the default drop card replaces any companion card set above.
                if (newUnit.owner == 2) {
                    newUnit.pendingCard = Equipment.createDefault(defaultDropCardId);
                }

                newUnit.flags = behavior;
                newUnit.attackPower = attackPower;
                newUnit.playFirstAvailable(false);
                Unit.resetTurn(newUnit);
            }
        }

    }

    public final void fillGrid(byte[][] grid, int value) {
        for (int y = 0; y < this.mapRows; ++y) {
            for (int x = 0; x < this.mapCols; ++x) {
                grid[y][x] = (byte) value;
            }
        }
    }

    public final void beginTurn(Unit actor) {
        this.setPhase((byte) 1);
        this.cursorMoved = true;
        this.fillGrid(this.cfgA, 0);
        actor.markReach(this.cfgA);
        this.actionPending2 = true;
        this.cursorActor.setSequence(this.actionBuffer[2]);
    }

    /**
     * Returns usable skills, not units. A skill with level 0 skips the range check. Otherwise some
     * unit must lie within speed..level of selectedUnit2: an opponent (type 0) when target is 0,
     * else a same-side unit (type 2). A status whose type has level 0 and the same id locks the
     * skill.
     */
    private final Vector getAttackTargets(Unit actor) {
        Vector targets = new Vector();
        if (actor != null) {
            for (int i = 0; i < actor.effects.size(); ++i) {
                Skill skill = (Skill) actor.effects.elementAt(i);
                if (skill.power != -1 && actor.food >= skill.apCost && (skill.level == 0 || (skill.target != 0 ? this.findTilesInRange(this.selectedUnit2, skill.speed, skill.level, (byte) 2, null).length > 0 : this.findTilesInRange(this.selectedUnit2, skill.speed, skill.level, (byte) 0, null).length > 0))) {
                    boolean locked = false;

                    for (int j = 0; j < actor.statuses.size(); ++j) {
                        StatusEffect status = (StatusEffect) actor.statuses.elementAt(j);
                        if (status.type.level == 0 && status.type.id == skill.id) {
                            locked = true;
                            break;
                        }
                    }

                    if (!locked) {
                        targets.addElement(skill);
                    }
                }
            }
        }

        return targets;
    }

    public final byte[] getActionMenu(Unit actor, byte mode) {
        int count = 0;
        // Action codes are 0 to 5. Codes 3 and 5 are always offered and 5 is always last. The
        // array is trimmed to the filled length, so menuLabels must have at least 6 entries.
        byte[] actions = new byte[this.menuLabels.length];
        if (this.getSelectableUnits(actor, (byte) 0).size() > 0 && !StatusEffect.hasAbility(actor, 15)) {
            actions[count++] = 0;
        }

        if (this.getAttackTargets(actor).size() > 0 && !StatusEffect.hasAbility(actor, 14)) {
            actions[count++] = 1;
        }

        if (actor.food >= 2 && this.getMovableUnits(actor).size() > 0) {
            actions[count++] = 2;
        }

        actions[count++] = 3;
        if (this.filterByAction(actor, actor.hand, (byte) 3).size() > 0) {
            actions[count++] = 4;
        }

        actions[count++] = 5;
        byte[] result = new byte[count];
        System.arraycopy(actions, 0, result, 0, count);
        return result;
    }

    /**
     * Action 3 tests canUse mode 0, action 4 tests mode 2, and action 5 takes every card. Any
     * other action yields an empty list.
     */
    public final Vector filterByAction(Unit actor, Vector hand, byte action) {
        Vector result = new Vector();

        for (int i = 0; i < hand.size(); ++i) {
            Equipment base = (Equipment) hand.elementAt(i);
            if (action == 3) {
                if (Unit.canUse(actor, base, (byte) 0)) {
                    result.addElement(base);
                }
            } else if (action == 4) {
                if (Unit.canUse(actor, base, (byte) 2)) {
                    result.addElement(base);
                }
            } else if (action == 5) {
                result.addElement(base);
            }
        }

        return result;
    }

    public final Vector getMovableUnits(Unit actor) {
        Vector result = new Vector();
        if (actor != null) {
            for (int i = 0; i < actor.hand.size(); ++i) {
                Equipment card = (Equipment) actor.hand.elementAt(i);
                if (card.isUsable() && card.durability < Unit.getCardValue(card, 6)) {
                    result.addElement(card);
                }
            }
        }

        return result;
    }

    /**
     * Kind 9 cards are checked only against food, not against the target. The list always ends
     * with the "------" string, which openMenu treats as a plain label.
     */
    public final Vector getTargetList(Unit actor, Unit target) {
        Vector list = new Vector();
        if (actor != null && target != null) {
            for (int i = 0; i < actor.hand.size(); ++i) {
                Equipment card = (Equipment) actor.hand.elementAt(i);
                if (card.getKind() == 9) {
                    if (actor.food >= card.item.subtype) {
                        list.addElement(card);
                    }
                } else if (Unit.canUse(actor, card, (byte) 3) && actor.canAttack(card, target, target.tileX, target.tileY, false)) {
                    list.addElement(card);
                }
            }
        }

        list.addElement(new String("------"));
        return list;
    }

    public final Vector getSelectableUnits(Unit actor, byte mode) {
        Vector items = new Vector();

        for (int i = 0; i < actor.hand.size(); ++i) {
            Equipment card = (Equipment) actor.hand.elementAt(i);
            // Mode 2 requires canUse mode 4. Mode 0 requires canUse mode 3 and a movement rule:
            // with ability 6 only an unmoved actor qualifies. Otherwise a card with value 9 equal
            // to 1 needs an unmoved actor unless ability 5 is present.
            if ((mode != 2 || Unit.canUse(actor, card, (byte) 4)) && (mode != 0 || Unit.canUse(actor, card, (byte) 3) && (StatusEffect.hasAbility(actor, 6) ? !actor.wasMoved : (Unit.getCardValue(card, 9) != 1 || StatusEffect.hasAbility(actor, 5) || !actor.wasMoved)))) {
                int minRange = Unit.getCardValue(card, 4);
                int maxRange = Unit.getCardValue(card, 5);
                if (mode == 2) {
                    if (this.findTilesInRange(actor, minRange, maxRange, mode, null).length > 0) {
                        items.addElement(card);
                    }
                } else if (actor.collectTargets(card, actor.tileX, actor.tileY, minRange, maxRange, mode).length > 0) {
                    items.addElement(card);
                }
            }
        }

        return items;
    }

    /**
     * Units with flag 1 are never returned. Type 0 keeps the other side, type 2 the same side (the
     * source itself included), type 3 the same owner, and type 4 everyone except attackTarget. Any
     * other type applies no side filter.
     */
    public final Unit[] findTilesInRange(Unit source, int minRange, int maxRange, byte targetType, Equipment card) {
        Vector targets = new Vector();
        int size = this.units.size();

        for (int i = 0; i < size; ++i) {
            Unit unit = (Unit) this.units.elementAt(i);
            if (!unit.hasFlag((byte) 1)) {
                if (targetType == 4) {
                    if (unit == this.attackTarget) {
                        continue;
                    }
                } else if (!((targetType != 0 || this.cursorPattern[unit.owner] != this.cursorPattern[source.owner]) && (targetType != 2 || this.cursorPattern[unit.owner] == this.cursorPattern[source.owner]) && (targetType != 3 || unit.owner == source.owner))) {
                    continue;
                }

                // Manhattan distance. For example, (3,4) to (1,5) gives 2+1 = 3.
                int distance = Math.abs(unit.tileX - source.tileX) + Math.abs(unit.tileY - source.tileY);
                // With a card, minRange and maxRange are ignored and the card's value 10 sets the
                // shape. 4 is the 3x3 square, 6 the 5x5 square, 3 Manhattan 1, and 5 Manhattan 2.
                // 2 and 1 only apply when attackTarget is set. Any other value has no limit.
                if (card != null) {
                    int weaponRange = Unit.getCardValue(card, 10);
                    if (weaponRange == 4) {
                        if (Math.abs(unit.tileX - source.tileX) > 1 || Math.abs(unit.tileY - source.tileY) > 1) {
                            continue;
                        }
                    } else if (weaponRange == 6) {
                        if (Math.abs(unit.tileX - source.tileX) > 2 || Math.abs(unit.tileY - source.tileY) > 2) {
                            continue;
                        }
                    } else if (weaponRange == 3) {
                        if (!(distance >= 0 && distance <= 1)) {
                            continue;
                        }
                    } else if (weaponRange == 5) {
                        if (!(distance >= 0 && distance <= 2)) {
                            continue;
                        }
                    } else if (weaponRange == 2) {
                        if (this.attackTarget != null && !isInFrontLine(unit.tileX, unit.tileY, source, this.attackTarget)) {
                            continue;
                        }
                    } else if (weaponRange == 1 && this.attackTarget != null && !isAdjacentFacing(unit.tileX, unit.tileY, source, this.attackTarget)) {
                        continue;
                    }

                    targets.addElement(unit);
                } else if (distance >= minRange && distance <= maxRange) {
                    targets.addElement(unit);
                }
            }
        }

        Unit[] result = new Unit[targets.size()];
        targets.copyInto(result);
        return result;
    }

    /**
     * True for p's own tile and for the three tiles on the side of p facing away from other. For
     * example, p at (5,5) with other at (7,5) accepts x=4 with y from 4 to 6. The x comparison
     * wins over y, and if both share a tile only p's tile passes.
     */
    public static final boolean isAdjacentFacing(int kx, int ky, Unit p, Unit other) {
        if (kx == p.tileX && ky == p.tileY) {
            return true;
        } else {
            if (p.tileX < other.tileX) {
                if (kx == p.tileX - 1 && Math.abs(ky - p.tileY) <= 1) {
                    return true;
                }
            } else if (p.tileX > other.tileX) {
                if (kx == p.tileX + 1 && Math.abs(ky - p.tileY) <= 1) {
                    return true;
                }
            } else if (p.tileY < other.tileY) {
                if (ky == p.tileY - 1 && Math.abs(kx - p.tileX) <= 1) {
                    return true;
                }
            } else if (p.tileY > other.tileY && ky == p.tileY + 1 && Math.abs(kx - p.tileX) <= 1) {
                return true;
            }

            return false;
        }
    }

    /**
     * Accepts src's tile and the two tiles beyond it, pointing away from dst along the row or
     * column. For example, src (5,5) and dst (8,5) accept (5,5), (4,5) and (3,5). If src and dst
     * share a tile, every tile passes.
     */
    public static final boolean isInFrontLine(int kx, int ky, Unit src, Unit dst) {
        if (src.tileX < dst.tileX) {
            if (ky != src.tileY) {
                return false;
            }

            if (kx != src.tileX && kx != src.tileX - 1 && kx != src.tileX - 2) {
                return false;
            }
        } else if (src.tileX > dst.tileX) {
            if (ky != src.tileY) {
                return false;
            }

            if (kx != src.tileX && kx != src.tileX + 1 && kx != src.tileX + 2) {
                return false;
            }
        } else if (src.tileY < dst.tileY) {
            if (kx != src.tileX) {
                return false;
            }

            if (ky != src.tileY && ky != src.tileY - 1 && ky != src.tileY - 2) {
                return false;
            }
        } else if (src.tileY > dst.tileY) {
            if (kx != src.tileX) {
                return false;
            }

            if (ky != src.tileY && ky != src.tileY + 1 && ky != src.tileY + 2) {
                return false;
            }
        }

        return true;
    }

    public final MenuPanel createPopup(byte panelType, byte[] selectableIndices, String[] texts, SpriteAnimation anim, Screen parent) {
        Object unusedRef = null;
        String[] items;

        // A null index array uses texts itself as the item array.
        if(selectableIndices != null) {
            items = new String[selectableIndices.length];
            for (int i = 0; i < selectableIndices.length; i++) {
                items[i] = texts[selectableIndices[i]];
            }
        }else{
            items = texts;
        }
        int offsetX = 0;
        int offsetY = 0;
        int panelWidth = 20;
        int maxLines = 11;

        // When the anchor sprite is right of centre, the panel moves to the screenWidth offset,
        // widens to 24 and shows at most 7 lines.
        if (anim.offsetX + this.scrollX > centerX) {
            offsetX = screenWidth;
            panelWidth = 24;
            maxLines = 7;
        }

        MenuPanel panel = new MenuPanel((byte) 11, 12, maxLines);
        int listItemSpacing = Layout.lineHeight;
        if (panelType == 0) {
            listItemSpacing = Layout.lineHeight + 2;
            panel.borderStyle = 14;
            panel.textColor = 0;
            panel.accentColor = 1848415;
        }else{
            panel.textColor = 0;
            panel.accentColor = 14801599;
            panel.frameColor = 14801599;
            panel.useBorderFill = false;
        }
        panel.showSelection = true;
        panel.setItems(items, offsetX, 14, -1, this.viewHeight - 14, panelWidth, offsetY, null, listItemSpacing);


        this.attachWindow(panel);
        panel.setParent(parent);
        Screen.engine.showWindow(panel);
        return panel;
    }

    public final void clearWindows() {
        this.actionOk = null;
        this.buttonB = null;
        this.actionMenu = null;
    }

    /**
     * Does nothing until buttonB exists. openMenu creates it just before calling.
     */
    private final void showMessage(String msg) {
        if (this.buttonB == null) {
            return;
        }

        // Two text lines plus padding, never shorter than one tile. For example, lineHeight 14 and
        // paddingY 4 give 28+8+2 = 38.
        int h = Layout.lineHeight * 2 + MenuPanel.paddingY * 2 + 2;
        if (h < TILE_SIZE) {
            h = TILE_SIZE;
        }

        this.buttonB.setTitledText(null, null, msg, screenWidth, h, (byte) 2);
        this.buttonB.accentColor = this.buttonB.frameColor = 10140277;
        this.buttonB.useBorderFill = false;
        this.buttonB.textColor = 0;
        this.buttonB.horizontal = true;
        this.buttonB.itemIndent = 1;
    }

    /**
     * menuType must be 0 to 4, or entries stays null. entries must be non-empty because its first
     * item builds the message. Kind 4 always has at least its separator.
     */
    public final void openMenu(Unit actor, Screen parent, byte menuType) {
        if (actor == null) {
            return;
        }

        this.actionKind = menuType;
        this.actionOk = new MenuPanel((byte) 15, 15, 15);
        this.actionOk.baseHeight = screenHeight;
        this.actionOk.needsRedraw = false;

        int offsetX = 0;
        int offsetY = 0;
        int panelWidth = 20;
        // selectedUnit2 must be set, because its sprite decides which side the menu opens on.
        if (this.selectedUnit2.sprite.offsetX + this.scrollX > centerX) {
            offsetX = screenWidth;
            panelWidth = 24;
        }

        Vector entries = null;
        if (this.actionKind == 0) {
            entries = this.getSelectableUnits(actor, (byte) 0);
        } else if (this.actionKind == 1) {
            entries = this.filterByAction(actor, actor.hand, (byte) 3);
        } else if (this.actionKind == 2) {
            entries = this.getAttackTargets(actor);
        } else if (this.actionKind == 3) {
            entries = this.getMovableUnits(actor);
        } else if (this.actionKind == 4) {
            entries = this.getTargetList(actor, this.selectedUnit2);
        }

        int itemCount = entries.size();
        Vector labels = new Vector(itemCount);
        Vector icons = new Vector(itemCount);
        new Vector();
        Object unusedRef = null;

        for (int i = 0; i < itemCount; ++i) {
            // The last kind-4 entry is the separator string, so it gets a label and no icon.
            if (this.actionKind == 4 && i == itemCount - 1) {
                labels.addElement((String) entries.elementAt(i));
                icons.addElement(null);
            } else if (this.actionKind == 2) {
                Skill skill = (Skill) entries.elementAt(i);
                labels.addElement(skill.name);
                icons.addElement(skill.getIcon());
            } else {
                Equipment equipment = (Equipment) entries.elementAt(i);
                labels.addElement(equipment.item.name);
                icons.addElement(Unit.getCardIcon(equipment));
            }
        }

        String[] labelArray = new String[labels.size()];
        Sprite[] iconArray = new Sprite[icons.size()];
        labels.copyInto(labelArray);
        icons.copyInto(iconArray);

        this.actionMenu = new MenuPanel((byte) 11, 12, 15);
        this.actionMenu.textColor = 0;
        MenuPanel menu = this.actionMenu;
        this.actionMenu.accentColor = 14801599;
        menu.frameColor = 14801599;
        this.actionMenu.useBorderFill = false;
        
        this.actionMenu.showSelection = true;
        if (this.actionKind == 2) {
            this.actionMenu.iconWidth = 14;
        }

        this.actionMenu.configureList(labelArray, iconArray, null, false, offsetX, 14, -1, this.viewHeight - 14, panelWidth, offsetY, null, false, Layout.lineHeight);
        // The raw entries are kept so a chosen row maps back to its card or skill.
        this.actionMenu.extraItems = entries;

        this.buttonB = new MenuPanel((byte) 10, 0, 15);
        String message = null;
        if (this.actionKind == 2) {
            Skill skill;
            message = (skill = (Skill) entries.elementAt(0)).getCostText();
        } else if (this.actionKind == 4) {
            // A single entry means only the separator is present, so its text is shown instead of
            // a card description.
            if (entries.size() == 1) {
                String name = (String) entries.elementAt(0);
                message = new StringBuffer().append("[反击武器选择]\n").append(name).toString();
            } else {
                Equipment first = (Equipment) entries.elementAt(0);
                String desc = first.describe(false);
                message = new StringBuffer().append("[反击武器选择]\n").append(desc).toString();
            }
        } else {
            Equipment first;
            message = (first = (Equipment) entries.elementAt(0)).describe(false);
        }

        this.showMessage(message);
        this.actionOk.addChild(this.actionMenu, this.actionMenu.targetX, this.actionMenu.targetY, 0);
        this.actionOk.addChild(this.buttonB, 0, screenHeight, 36);
        // The kind-4 menu gets no parent, unlike the other kinds.
        if (this.actionKind != 4) {
            this.actionOk.setParent(parent);
        }

        this.actionOk.setSoftKey((byte) 0, true);
        this.actionOk.forwardInput = true;
        Screen.engine.showWindow(this.actionOk);
    }

}
