import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Battle screen: map loading, unit placement and combat resolution.
 */
public final class BattleScreen extends Screen {

    public Sprite background, fleeIcon;
    public Sprite2 mapPanel;
    public Sprite portraitSprite;
    public Sprite2 cursorActor;

    // battle actors
    public Vector units = new Vector();
    public Unit[][] grid;

    // selection state
    public Unit selectedUnit;
    public Unit boardCopy;
    public Unit focusUnit;
    public Unit attackTarget;
    public Unit moveTarget;
    public Unit deadUnit;
    public Unit[] reachableTiles;

    public static byte TILE_SIZE = 38;

    public int viewHeight, halfHeight;

    public byte phase, mode;
    public byte menuKind = -1;
    public byte speedSetting = 3;
    public byte currentSide;
    public byte roundCount;

    public boolean redrawNeeded;
    public boolean actionPending;
    public boolean cursorMoved;
    public boolean clickHeld;
    public boolean dragActive;
    public boolean menuOpen;
    public boolean dialogOpen;
    public byte eventFlags;
    public boolean helpShown;
    public boolean inKeyHeld;

    public Sprite[] spriteList;
    public byte[][] stringBytes;
    public Vector highlightCells;
    public byte[][][] dataTable;
    public byte layerCount;
    public int mapRows, mapCols;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public byte dirX, dirY;
    public boolean[] visitedFlags;

    public byte prevState;
    public byte curLocation;

    public UnitOrder mapLoader;
    public boolean loaded, blocked;

    static byte[][] mapBlobs;

    public String bannerText;

    public byte[][] cfgA, cfgB;

    public MenuPanel infoPanel;

    public byte[][] actionBuffer;
    public static Vector turnLog;

    public int[] counters;

    public static byte[][] eventData;

    public Unit[][] tileLayers;

    public Unit aiTarget;
    public Unit aiCaptureTarget;

    public Unit[] ownUnits;
    public Unit[] enemyUnits;
    public int[][] costMap;
    public Vector gridItems;

    public MenuPanel regionA;
    public static byte[] cachedBytes;

    public final boolean canEndTurn() {
        // True only when no script events are pending, a redraw was flagged and this screen is
        // current.
        if( ScriptEvent.pendingQueue.size() == 0 && redrawNeeded && Screen.engine.currentScreen == this )
            return true;
        else
            return false;
    }

    /**
     * menuKind 99 wins over side 2. Otherwise kinds below 80, including the default -1, give 2.
     */
    public final int getPanelType() {
        if(menuKind == 99)
            return 5;
        if(currentSide == 2)
            return 3;
        return menuKind < 80 ? 2 : 0;
    }

    /**
     * dataTable is indexed [layer][row][col]. Byte -1 marks an empty cell. Other bytes are read
     * unsigned, so results are -1 or 0..254.
     */
    public final int tileValueAt(int layer, int ix, int iy) {
        if (dataTable[layer][iy][ix] == (byte) -1)
            return -1;
        else
            return dataTable[layer][iy][ix] & 0xff;
    }

    public static final void loadMapData()
    {
        // Up to 255 blobs: a short count, then each size as a short, then the data. On failure
        // every slot stays null.
        mapBlobs = new byte[255][];
        try
        {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/m.p"));
            int count = dis.readShort();
            int sizes[] = new int[count];
            for(int i = 0; i < count; i++)
                sizes[i] = dis.readShort();

            for(int i = 0; i < count; i++)
            {
                mapBlobs[i] = new byte[sizes[i]];
                dis.read(mapBlobs[i]);
            }

        }
        catch(Exception ex)
        {
            mapBlobs = new byte[255][];
        }
    }

    public final void resetLevel(int level, boolean flag, boolean flag1, boolean flag2)
        throws Exception
    {
        Layout.reset();
        turnLog = new Vector();
        actionPending = true;
        inKeyHeld = false;
        helpShown = false;
        focusUnit = null;
        grid = null;
        counters[2] = 0;
        counters[1] = 0;
        roundCount = 1;
        currentSide = 0;
        // flag true also drops units and the bag and sets gold to 5000.
        resetBattle(flag);
        gridItems = null;
        ownUnits = null;
        enemyUnits = null;
        aiTarget = null;
        aiCaptureTarget = null;
        costMap = null;
        tileLayers = null;
        dataTable = null;
        cfgA = null;
        cfgB = null;
        cursorMoved = true;
        bannerText = null;
        // Level 99 keeps prevState and shows no banner.
        if(level != 99)
        {
            prevState = curLocation;
            bannerText = buildBannerText(curLocation, false, eventFlags);
        }
        regionA = null;
        // flag2 skips all file loading.
        if(!flag2)
        {
            // The map loads first because the level file may shuffle units into the base the map
            // defines.
            loadMapFile(level);
            setProgress(10);
            if(flag1)
                loadLevelFile(level);
            setProgress(20);
            EventScript.clear();
            EventScript.loadEvent(level);
            setProgress(30);
        }
        cachedBytes = null;
        clickHeld = false;
        dragActive = false;
        menuOpen = false;
        dialogOpen = false;
        return;
    }

    public final boolean isVisited(int index)
    {
        if(index >= visitedFlags.length)
            return false;
        else
            return visitedFlags[index];
    }

    public final void markVisited(byte index)
    {
        if(index == -1)
            return;

        // Ids are signed bytes, and masking maps negative ones to 128..254.
        visitedFlags[index & 0xff] = true;

    }

    public final void setupView()
        throws Exception
    {
        portraitSprite = null;
        resetWorld();
        System.gc();
        // The view excludes one 38-pixel tile row, so a 320-pixel screen gives 282 and 141.
        viewHeight = screenHeight - (int) TILE_SIZE;
        halfHeight = viewHeight >> 1;
        Layout.reset();
        phase = 11;
        mode = 0;
        setProgress(0);
    }

    public final void loadMapSprites()
    {
        spriteList = null;
        System.gc();
        loadMapData();
        setProgress(35);
        int count = 0;
        try
        {
            spriteList = new Sprite[255];
            for(int n = 0; n < 255; n++)
            {
                if(!isVisited(n))
                    continue;
                // Names are zero-padded to two digits, so 5 loads "map_05" and 12 loads "map_12".
                // Only ids marked by the last loadMapFile are built.
                if(n < 10)
                    spriteList[n] = Sprite.createWithData("map_0" + n, -2, mapBlobs[n]);
                else
                    spriteList[n] = Sprite.createWithData("map_" + n, -2, mapBlobs[n]);
                // Every tenth sprite sets progress to 40 + count (30 sprites gives 70), then it
                // goes to 92 and 100.
                if(++count % 10 == 0)
                    setProgress(0x28 + count);
            }

            mapBlobs = null;
            System.gc();
            setProgress(0x5c);
            Assets.loadImageSet(2);
            setProgress(0x64);

        }
        catch(Exception ex)
        {
            return;
        }
    }

    public final void resetBattle(boolean flag)
    {
        if(flag)
        {
            units = new Vector();
            grid = null;
            Equipment.bag = new Vector();
            Unit.gold = 5000;
        }
        reachableTiles = null;
        boardCopy = null;
        selectedUnit = null;
    }

    public final void loadMapFile(int level)
    {
        try
        {
            DataInputStream dis = new DataInputStream(Layout.openResource("m" + level));
            dataTable =  null;
            cfgA =  null;
            cfgB =  null;
            layerCount = dis.readByte();
            mapCols = dis.readByte();
            mapRows = dis.readByte();
            dataTable = new byte[layerCount][mapRows][mapCols];
            cfgA = new byte[mapRows][mapCols];
            cfgB = new byte[mapRows][mapCols];
            // Rebuilt for each map, so loadMapSprites loads only tiles used by the latest map.
            visitedFlags = new boolean[Tile.count];
            int count = 0;
            // Records (x, y, layer) for at most 40 cells whose tile has a nonzero first property.
            byte tile[][] = new byte[40][3];
            for(int i = 0; i < layerCount; i++)
            {
                for(int j = 0; j < mapRows; j++)
                {
                    for(int k = 0; k < mapCols; k++)
                    {
                        dataTable[i][j][k] = dis.readByte();
                        // Level -1 loads only the layers: no visited marks, events or base
                        // position.
                        if(level != -1)
                        {
                            markVisited(dataTable[i][j][k]);
                            Tile tileDef;
                            if((tileDef = Tile.getTile(dataTable[i][j][k])) != null && tileDef.props != null)
                            {
                                byte firstProp;
                                if((firstProp = tileDef.props[0]) != 0)
                                {
                                    // Such cells also mark the id from their attribute 1.
                                    markVisited(Tile.getTileAttribute(k, j, (byte)1));
                                    tile[count][0] = (byte)k;
                                    tile[count][1] = (byte)j;
                                    tile[count][2] = (byte)i;
                                    count++;
                                }
                            }
                        }
                    }
                }
            }

            if(level != -1)
            {
                highlightCells = new Vector();
                stringBytes = new byte[count][];
                for(short n = 0; n < count; n++)
                    stringBytes[n] = tile[n];

                int numEvents;
                if((numEvents = dis.read()) > 0)
                {
                    eventData = new byte[numEvents][7];
                    for(int i = 0; i < numEvents; i++)
                    {
                        boolean mixed = false;
                        int numEffect = 0;
                        eventData[i][0] = dis.readByte();
                        eventData[i][1] = dis.readByte();
                        eventData[i][2] = dis.readByte();
                        // Every event starts with three bytes. Type 1 adds one byte, types 2 and 4
                        // add ints, type 3 adds a counted list and any other type adds nothing, so
                        // the file must match these sizes exactly.
                        switch(eventData[i][0])
                        {
                        default:
                            break;

                        case 1:
                            eventData[i][3] = dis.readByte();
                            break;

                        // Type 4 reads an extra int, then falls into type 2 so the packed int is
                        // combined with it by Layout.mix before unpacking.
                        case 4:
                            numEffect = dis.readInt();
                            mixed = true;
                            // fall through
                        case 2:
                            int packed = dis.readInt();
                            if(mixed)
                                packed = Layout.mix(numEffect, packed);
                            // Unpacked big-endian into slots 3..6, so 0x01020304 gives 1, 2, 3, 4.
                            eventData[i][3] = (byte)(packed >> 24 & 0xff);
                            eventData[i][4] = (byte)(packed >> 16 & 0xff);
                            eventData[i][5] = (byte)(packed >> 8 & 0xff);
                            eventData[i][6] = (byte)(packed & 0xff);
                            break;

                        case 3:
                            // weighted random pick from (value, weight) pairs; -1 if none hit
                            int chance = Layout.roll(100);
                            // All pairs are read even after a pick, which keeps the stream aligned
                            // for the next event. Each weight claims the next slice of the roll:
                            // with weights 30 and 50 and a roll of 40, the first is skipped (40
                            // becomes 10) and the second is picked. Once chance goes negative, no
                            // later pair can match.
                            int rcount = dis.readByte();
                            byte[] rate = new byte[rcount];
                            byte[] ten = new byte[rcount];
                            byte picked = -1;

                            for(int n = 0; n < rcount; n++)
                            {
                                rate[n] = dis.readByte();
                                ten[n] = dis.readByte();
                                if(chance >= 0 && chance < ten[n])
                                    picked = rate[n];
                                chance -= ten[n];
                            }

                            eventData[i][3] = picked;
                            break;
                        }
                    }

                }
                // Base corner for shuffleStartPositions, where -1, -1 means none.
                dirX = dis.readByte();  // base_x
                dirY = dis.readByte();  // base_y
            }
            // Uses 24 pixels per cell, independent of TILE_SIZE, so 20 columns give 480.
            mapPixelWidth = mapCols * 24;
            mapPixelHeight = mapRows * 24;
            dis.close();

        }
        catch(Exception ex) { }

    }

    public final void loadLevelFile(int level)
    {
        try
        {
            DataInputStream dis;
            // A saved copy in cachedBytes takes precedence over the bundled resource. resetLevel
            // clears it after this load.
            if(hasSavedLevel(level))
                dis = new DataInputStream(new ByteArrayInputStream(cachedBytes));
            else
                dis = new DataInputStream(Layout.openResource("p" + level));
            readLevel(dis);
            // Shuffled after readLevel, once the units exist.
            if(LevelRules.randomStart(menuKind))
                shuffleStartPositions();
            dis.close();
        }
        catch(Exception ex) { }
    }

    // places the kind-0 units at random free cells of the 5x5 block at (dirX, dirY)
    public final void shuffleStartPositions()
    {
        if(this.dirX == -1 && this.dirY == -1)
            return;
        Vector candidates = new Vector();
        for(int i = 0; i < units.size(); i++)
        {
            Unit unit;
            if((unit = (Unit)units.elementAt(i)) != null && unit.unitType.kind == 0)
                candidates.addElement(unit);
        }
        Vector cells = new Vector();
        for(int x = this.dirX; x < this.dirX + 5; x++)
        {
            for(int y = this.dirY; y < this.dirY + 5; y++)
                cells.addElement(new int[]{x, y});
        }
        for(int i = 0; i < candidates.size(); i++)
        {
            // The base block has 25 cells, so units beyond that keep their positions. Removing
            // each used cell keeps units from sharing one.
            if(cells.size() <= 0)
                return;
            int pick = Layout.randomBelow(cells.size() - 1);
            int[] cell = (int[])cells.elementAt(pick);
            Unit unit;
            (unit = (Unit)candidates.elementAt(i)).moveTo(cell[0], cell[1]);
            unit.setState((byte)1);
            cells.removeElementAt(pick);
        }
    }


    public final int resolveAttack(Unit attacker, Unit defender, boolean counter)
    {
        // With no card nothing is rolled or recorded.
        if(attacker.selectedCard == null)
            return 0;
        // The strike connects only when this roll succeeds. Otherwise no damage is dealt and the
        // result code is 1. hit is rolled only for connected strikes and only feeds calcDamage.
        boolean crit = Layout.roll(100) < Unit.calcCrit(attacker, attacker.selectedCard, defender);
        // A card whose value 10 is 7 never connects against a kind-5 defender.
        if(Unit.getCardValue(attacker.selectedCard, 10) == 7 && defender.unitType.kind == 5)
            crit = false;

        boolean hit = false;
        if(crit)
        {
            int hitChance = Unit.calcHit(attacker, attacker.selectedCard, defender);
            // For owner-2 attackers a hit chance of 10 or less becomes 0, so hit is never true.
            if(attacker.owner == 2 && hitChance <= 10)
                hitChance = 0;
            hit = Layout.roll(100) < hitChance;
        }

        int damage = 0;
        if(crit)
        {
            if(StatusEffect.hasAbility(attacker, 10))
                defender.canAct = false;

            // apply the first skill carrying flag 13
            if(StatusEffect.hasAbility(attacker, 11) && defender.unitType.kind != 5)
            {
                for(int n = 0; n < 80; n++)
                {
                    Skill sk;
                    if((sk = Skill.byId(n)) != null && sk.hasFlag(13))
                    {
                        Unit.addStatus(defender, sk.id);
                        break;
                    }
                }
            }
            if(attacker.owner != 2)
                Unit.busy = true;
            damage = Unit.calcDamage(attacker, attacker.selectedCard, defender, hit);
            // Integer division: 7 damage becomes 3 for kind 3 and 2 for kind 4. Outside area
            // attacks, ability 8 multiplies by 1.5 rounding down (7 gives 10) and takes precedence
            // over ability 9, which doubles.
            if(loaded)
            {
                if(attacker.selectedCard.getKind() == 3)
                {
                    // targets other than the main one take half damage
                    if(defender != moveTarget)
                        damage /= 2;
                } else
                if(attacker.selectedCard.getKind() == 4)
                {
                    // targets other than the main one take a third of the damage
                    if(defender != moveTarget)
                        damage /= 3;
                }
            } else
            {
                // damage bonus abilities
                if(StatusEffect.hasAbility(attacker, 8))
                    damage = (damage * 15) / 10;
                else
                if(StatusEffect.hasAbility(attacker, 9))
                    damage <<= 1;
            }
            // Clamping keeps idleTicks and the recorded damage equal to the energy actually
            // removed.
            if(damage > defender.energy)
                damage = defender.energy;
            attacker.idleTicks += damage;
            defender.energy -= damage;

            if(defender.energy <= 0)
                defender.energy = 0;
        }

        // Code 2 means the defender is at 0 energy, 0 a connected strike, 1 a miss.
        int code = 0;
        if(defender.energy <= 0)
            code = 2;
        else
        if(crit)
            code = 0;
        else
            code = 1;
        // Created only when null, so actionType comes from the first attack recorded since it was
        // last cleared. Later calls update subject and cursor and add targets.
        if(mapLoader == null)
        {
            mapLoader = new UnitOrder((byte)3);
            mapLoader.actionType = attacker.selectedCard.getKind();
        }
        mapLoader.subject = attacker;
        mapLoader.cursor = attacker.selectedCard;
        // Damage is recorded negated, as a change in energy.
        mapLoader.addTarget(defender, (byte)code, -damage, (byte)0, hit);
        if(loaded)
            mapLoader.isRanged = true;

        return damage;

    }


    public final int totalXpCost(Unit unit, int level)
    {
        int cost = 0;

        // A null unit costs 0.
        if(unit != null)
            for (int i = 0; i <= level; i++)
                cost += 100 + i * 25;

        return cost;
    }


    public final void resolveCombat(Unit attacker, Unit defender)
    {
        clearStatus(attacker);
        clearStatus(defender);
        trackDefeat(attacker, defender);

        if (loaded)
        {
            // In an area attack only attackTarget gains, with blocked as its killed flag.
            if(attackTarget.owner != 2)
                grantExperience(attackTarget, moveTarget, blocked, true, false);
        }
        else
        {
            // Experience is skipped when the defeated unit is not owner 2, or when both sides are
            // owner 2.
            boolean attackerIsFastest = true;
            if (deadUnit != null && deadUnit.owner != 2)
                attackerIsFastest = false;

            if (attacker.owner  == 2 && defender.owner == 2)
                attackerIsFastest = false;

            // killed is true only when the defeated unit is owner 2.
            boolean alive = deadUnit != null && deadUnit.owner == 2;

            if (attackerIsFastest)
            {
                Unit actor  = attacker;
                Unit support = defender;

                // Experience goes to the side that is not owner 2.
                if(attacker.owner == 2)
                {
                    actor  = defender;
                    support = attacker;
                }

                grantExperience(actor, support, alive, Unit.busy, false);
            }

            deadUnit = null;
        }

        clearSelection();
        cursorActor.setSequence(actionBuffer[0]);
        setCursorMode((byte) 0);

        // Re-selects whichever combatant belongs to the side whose turn it is.
        if (currentSide == attacker.owner)
            attacker.markSelected();
        else
        if(currentSide == defender.owner)
            defender.markSelected();

        // Cleared for the next exchange. Unit.busy must reset, since resolveAttack sets it.
        attacker.canAct = true;
        defender.canAct = true;
        moveTarget = null;
        attackTarget = null;
        deadUnit = null;
        Unit.busy = false;
        loaded = false;
        blocked = false;
    }


    public final void runExchange(Unit attacker, Unit defender)
    {
        // Reset per exchange, because resolveAttack adds to idleTicks and may clear canAct.
        loaded = false;
        attacker.canAct = true;
        defender.canAct = true;
        attacker.idleTicks = 0;
        defender.idleTicks = 0;
        // Evaluated before any swap, against the attacker's current tile.
        boolean canCounter = defender.canAttack(defender.selectedCard, attacker, attacker.tileX, attacker.tileY, false);
        // swap roles so that the other side strikes first
        boolean swapRole = false;
        // A defender with ability 3 strikes first unless the attacker has it too. Abilities 8 or 9
        // on the attacker also hand over the first strike. Both cases need canCounter.
        if(StatusEffect.hasAbility(defender, 3) && canCounter && !StatusEffect.hasAbility(attacker, 3))
            swapRole = true;
        else
        if((StatusEffect.hasAbility(attacker, 8) || StatusEffect.hasAbility(attacker, 9)) && canCounter)
            swapRole = true;
        if(swapRole)
        {
            // Roles swap through attackTarget and moveTarget, not the parameters, so on entry
            // those fields must hold this attacker and defender.
            Unit temp = attackTarget;
            attackTarget = moveTarget;
            moveTarget = temp;
            attacker = attackTarget;
            defender = moveTarget;
        }
        int attackerCount = 1;
        int defenderCount = 1;
        // Ability 1 grants a second round.
        if(StatusEffect.hasAbility(attacker, 1))
            attackerCount++;
        if(StatusEffect.hasAbility(defender, 1))
            defenderCount++;

        for(int i = 0; i < attackerCount; i++)
        {
            if(attacker.selectedCard.isUsable() && attacker.selectedCard.durability <= 0)
                break;
            // Each round strikes card value 2 plus the ability-30 bonus times, stopping once the
            // target reaches 0 energy.
            int necessaryHits = Unit.getCardValue(attacker.selectedCard, 2);
            int extraHits = StatusEffect.sumBonus(attacker, attacker.selectedCard, (byte)30);
            for(int n = 0; n < necessaryHits + extraHits; n++)
            {
                resolveAttack(attacker, defender, false);
                if(defender.energy <= 0)
                    break;
            }

            // Durability and food are charged once per round, not per strike.
            attacker.selectedCard.reduceDurability(1, false);
            Unit.setSecondary(attacker, attacker.food - attacker.selectedCard.item.subtype);
            // A defender holding a kind-9 card also pays its food cost every attacker round.
            if(defender.selectedCard != null && defender.selectedCard.getKind() == 9)
                Unit.setSecondary(defender, defender.food - defender.selectedCard.item.subtype);
            flushPendingEvent();
            if(defender.energy <= 0)
                return;
        }

        // canAct may have been cleared by ability 10 during the first strikes.
        if(!canCounter || !defender.canAct)
            return;

        for(int j = 0; j < defenderCount; j++)
        {
            if(defender.selectedCard.isUsable() && defender.selectedCard.durability <= 0)
                break;

            int hitsRequired = Unit.getCardValue(defender.selectedCard, 2);
            int extraHits = StatusEffect.sumBonus(defender, defender.selectedCard, (byte)30);
            for(int n = 0; n < hitsRequired + extraHits; n++)
            {
                resolveAttack(defender, attacker, true);
                if(attacker.energy <= 0)
                    break;
            }

            defender.selectedCard.reduceDurability(1, false);
            Unit.setSecondary(defender, defender.food - defender.selectedCard.item.subtype);

            flushPendingEvent();
            if(attacker.energy <= 0)
                return;
        }
    }


    /**
     * Sets attacker.selectedCard, or leaves it null when nothing scores above 0. On equal scores
     * the earlier card is kept.
     */
    private static final void pickSkill(Unit attacker, Unit defender)
    {
        if(attacker == null)
            return;
        attacker.selectedCard = null;

        int score = 0;
        for(int i = 0; i < attacker.hand.size(); i++)
        {
            Equipment eq = (Equipment)attacker.hand.elementAt(i);
            if(!eq.item.hasStats())
                continue;
            int denom;
            // Kind-9 cards need enough food and are considered only when the defender's crit
            // chance exceeds 45 + energy/30 (energy 300 gives 55). If the predicted damage times
            // the card's value 2 exceeds the attacker's energy, the card is taken 80% of the time,
            // otherwise 20%. If not taken, it scores 10.
            if( eq.getKind() == 9)
            {
                if(attacker.food < eq.item.subtype)
                    continue;
                denom = 10;
                int crit = Unit.calcCrit(defender, defender.selectedCard, attacker);
                if(crit > 45 + attacker.energy / 30)
                {
                    int dmg = Unit.calcDamage(defender, defender.selectedCard, attacker, false) * Unit.getCardValue(eq, 2);
                    int roll = Layout.randomBelow(100);
                    if(dmg > attacker.energy)
                    {
                        if(roll < 80)
                        {
                            attacker.selectedCard = eq;
                            return;
                        }
                    } else
                    if(roll < 20)
                    {
                        attacker.selectedCard = eq;
                        return;
                    }
                }
            } else
            if(Unit.canUse(attacker, eq, (byte)3))
            {
                if(!attacker.canAttack(eq, defender, defender.tileX, defender.tileY, false))
                    continue;
                // Score is value 2 times (value 0 × value 1 / 100), rounded down inside: 2 × (80 ×
                // 90 / 100) = 144.
                denom = Unit.getCardValue(eq, 2) *
                                  ((Unit.getCardValue(eq, 0) * Unit.getCardValue(eq, 1)) / 100);
            } else
            {
                continue;
            }

            if(denom > score)
            {
                score = denom;
                attacker.selectedCard = eq;
            }
        }

    }


    public final void grantExperience(Unit unit, Unit enemy, boolean killed, boolean isAttacker, boolean isCrit)
    {
        // Units at the cap (baseCapacity() - 1) gain nothing, and the loop below also stops there.
        if(unit.turn == Unit.baseCapacity() - 1)
            return;
        int cost = 0;
        // In an area attack each listed target adds its own cost, counted as killed when its
        // energy is 0 or less.
        if(loaded && reachableTiles != null && reachableTiles.length > 0)
        {
            for(int i = 0; i < reachableTiles.length; i++)
                if(reachableTiles[i] != null)
                    cost += unit.calcCost(reachableTiles[i], reachableTiles[i].energy <= 0, isAttacker, isCrit);
        } else
        {
            cost = unit.calcCost(enemy, killed, isAttacker, isCrit);
        }
        // Queued in order: the gain label, then the level panel, then the AttributeScreen.
        // canEndTurn stays false until the queue drains.
        ScriptEvent xpPop = new ScriptEvent();
        Sprite2 label;
        (label = Sprite2.createLabel("经验+" + cost, 0, 0, (byte)-1)).setOffset(unit.sprite.offsetX + 12, unit.sprite.offsetY - 6);
        xpPop.delay = -99;
        UnitOrder o;
        (o = new UnitOrder((byte)2)).anchor = unit;
        o.label = label;
        xpPop.payload = o;
        ScriptEvent.pendingQueue.addElement(xpPop);
        int levelsGained = 0;
        byte oldLevel = unit.turn;
        boolean teacherGot = false;
        int skillGot = 0;
        // totalXpCost sums 100 + 25*i for i = 0..level, giving thresholds of 100, 225, 375 and so
        // on. A unit at turn 0 with score 80 that gains 160 reaches 240 and rises two levels.
        while(unit.score + cost >= totalXpCost(unit, unit.turn))
        {
            levelsGained++;
            unit.turn++;
            unit.minX += 5;
            teacherGot = unit.playFirstAvailable(true);
            if(teacherGot)
                skillGot = 1;
            if(unit.turn == Unit.baseCapacity() - 1)
                break;
        }
        // Score is added only after the loop, which compares against score + cost throughout.
        unit.score += cost;
        if(levelsGained > 0)
        {
            // Levels are shown one-based, so turn 2 rising to 3 reads as 3 to 4.
            String label2 = "等级" + (oldLevel+1) + " -- " + "等级" + (unit.turn+1);
            if(skillGot != 0)
                label2 += "\n" + Screen.buildResourceKey("(获得新技能)", 0xffff00);
            MenuPanel m;
            (m = createLabel(Screen.getString(41), label2, viewHeight, 1500)).textColor = 0xffff00;
            ScriptEvent e2;
            (e2 = new ScriptEvent()).delay = -99;
            (o = new UnitOrder((byte)2)).anchor = unit;
            o.owner = m;
            e2.payload = o;
            ScriptEvent.pendingQueue.addElement(e2);
            AttributeScreen levelUp = new AttributeScreen(unit, rankSkills(unit.getRank()), this);
            ScriptEvent e3;
            (e3 = new ScriptEvent()).delay = -99;
            (o = new UnitOrder((byte)2)).anchor = unit;
            o.owner = levelUp;
            e3.payload = o;
            ScriptEvent.pendingQueue.addElement(e3);
        }
    }


}
