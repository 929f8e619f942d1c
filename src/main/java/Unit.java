/*
 * Each Unit holds one battle unit's state: an 11-entry stats array, energy and food pools, a hand
 * of Equipment cards, learned and queued Skills, statuses and sprites. Static gold is shared by
 * all units, and the static `game` screen (units list, unitGrid, sideAlliance, map size, cfgA) is
 * read by most methods, so it must be set before units are built or used. resetTurn and endTurn
 * refill the pools, findPlayableCard and canUse pick a card, and useCard spends one. calcDamage,
 * calcHit and calcCrit turn stats, cards, statuses and terrain into combat numbers. Movement runs
 * floodFill to write reach values into a grid, and findPath or buildRoute turn that into direction
 * steps, while collectTargets and markRange work out attack areas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit
{
    /**
     * Shared battle screen; the registering constructor, the combat and targeting code and the
     * drawing code all dereference it.
     */
    public static BattleScreen game;
    /**
     * Gold shared by every unit; addGold keeps it within 0..9999999.
     */
    public static int gold = 5000;
    public byte attackPower;
    /**
     * Eleven stat bytes; stats[9] is the food cap and stats[2] feeds movement range. getStat and
     * setStat map index 11 to maxEnergy instead of this array.
     */
    public byte stats[];
    public byte moveLeft;
    public byte actionPoints;
    public byte armor;
    public byte health;
    /**
     * Current energy, kept within 0..maxEnergy by setCurrent.
     */
    public short energy;
    public short maxEnergy;
    /**
     * Current food, kept within 0..stats[9] by setSecondary; spent by card use (item.subtype) and
     * by flag-12 skills (apCost). markReach also uses it as the step budget.
     */
    public byte food;
    public byte tileX;
    public byte tileY;
    public byte targetX;
    public byte targetY;
    /**
     * Compared as turn + 1 against skill unlockTurn and item level, so turn 0 already unlocks
     * level-1 content.
     */
    public byte turn;
    public ItemDef unitType;
    /**
     * First card in hand that passes canUse action 2; its card values 4 and 5 give the default
     * attack range.
     */
    public Equipment selectedCard;
    /**
     * endTurn removes from the hand every card with the same item id as this one.
     */
    public Equipment pendingCard;
    public Vector hand;
    /**
     * Skills in force, at most one per id; applyEffect enforces this.
     */
    public Vector effects;
    /**
     * Skills queued to be learned; applyEffect takes them off this list.
     */
    public Vector pendingEffects;
    public Vector statuses;
    public short minX;
    public short score;
    public Prototype faction;
    public byte owner;
    /**
     * Bit n-1 holds flag n. Flag 1 hides the unit: update stops animating it and drawBody skips
     * it.
     */
    public byte flags;
    /**
     * 0 and 1 let update animate the sprite, 2 draws the selection marker, 4 marks a placeholder
     * that drawBody skips; buildRoute sets 1.
     */
    public byte mode;
    public SpriteAnimation sprite;
    public SpriteAnimation secondarySprite;
    public SpriteAnimation pendingSprite;
    public static boolean busy;
    /**
     * Consumed and reset by the non-trigger branch of calcCost.
     */
    public short idleTicks;
    public boolean canAct;
    public int cost;
    public boolean wasMoved;
    
    public final static byte baseCapacity()
    {
        // Capacity is 30 when purchase 11 is owned, otherwise 20.
        return BattleScreen.hasPurchase(11) ? (byte)30 : (byte)20;
    }
    
    public final static void addGold(int i)
    {
        // Clamping after the add means a large negative amount empties the purse instead of going
        // negative, e.g. gold 100 and addGold(-500) gives 0.
        gold += i;
        if(gold < 0)
            gold = 0;
        if(gold >= 9999999)
            gold = 9999999; 
    }
    
    public final static String getStatName(byte i)
    {
        // Stat indices 0..10 map to strings 102..112; any other index gives an empty name.
        return (i < 0 || i >= 11) ? "" : Screen.getString(102 + i);
    }
    
    public final byte getRank()
    {
        if(unitType == null)
            return -1;
        // A missing type and a level of 0 or less both give -1.
        return unitType.level > 0 ? unitType.level : -1; 
    }
    
    public final byte getKind()
    {
        return unitType.index;
    }
    
    /**
     * Keeps at most one status per skill; a second one of the same skill is dropped.
     */
    public final static void addStatus(Unit unit, byte status)
    {
        // A null unit is ignored. The check compares each status's type id with the new one, so a
        // repeat is not added again.
        if(unit != null)
        {
            for(int i = 0; i < unit.statuses.size(); i++)
            {
                StatusEffect effect = (StatusEffect)unit.statuses.elementAt(i);
                if(effect.type.id == status)
                    return;
            }

            unit.statuses.addElement(StatusEffect.createDefault(status));
        }
    }
    
    public final static int getCardValue(Equipment card, int offset)
    {
        // Any missing link (card, item or stats array) gives 0, so callers can pass a null card.
        if(card == null)
            return 0;
        if(card.item == null)
            return 0;
        if(card.item.stats == null)
            return 0;
        // Offsets 0 and 1 go through the card's own getAttack and getHitRate; every other offset
        // reads the raw stats byte. The code here uses 4/5 as range min/max, 7 as hit base, 10 as
        // area shape and 11 as a tile type.
        if(offset == 0)
            return card.getAttack();
        if(offset == 1)
            return card.getHitRate();
        else
            return card.item.stats[offset];
    }
    
    public final static byte getCardFlag(Equipment card, int offset)
    {
        // altStats offsets as useCard reads them: 0 stat index, 1 stat amount, 2 energy in tens, 3
        // and 4 gold range in hundreds, 5 food.
        if(card == null)
            return 0;
        if(card.item == null)
            return 0;
        if(card.item.altStats == null)
            return 0;
        else
            return card.item.altStats[offset];
    }
    
    public final static void resetTurn(Unit unit)
    {
        // Refills both pools and recomputes score from game.totalXpCost at turn - 1. It then
        // reselects a card, because the turn may have unlocked new ones.
        unit.energy = unit.maxEnergy;
        unit.food = unit.stats[9];
        unit.score = (short)game.totalXpCost(unit, unit.turn - 1);
        unit.findPlayableCard();
    }
    
    public final boolean playFirstAvailable(boolean player)
    {
        // Walks the faction's skill id list in order.
        byte[] data = faction.data;
        if(data == null || data.length == 0)
            return false;
        for(int i = 0; i < data.length; i++)
        {
            Skill skill = Skill.byId(data[i]);
            if(skill == null)
                continue;
            // A non-player unit learns every skill unlocked by turn + 1 at once and keeps looping.
            // It never takes the queueing branch below, so for it the method always returns false.
            if(!player && skill.unlockTurn <= turn + 1)
                applyEffect(skill);
            // A player unit queues only the first skill that unlocks exactly at turn + 1 and
            // returns true, whether or not the skill was queued.
            if(player && skill.unlockTurn == turn + 1)
            {
                boolean canQueue = true;
                // An upgrade skill (flag 22) is not queued while its predecessor, id - 1, is still
                // pending.
                if(skill.hasFlag(22))
                {
                    for(int j = 0; j < pendingEffects.size(); j++)
                    {
                        Skill skill1 = (Skill)pendingEffects.elementAt(j);
                        if(skill1.id != skill.id - 1)
                            continue;
                        canQueue = false;
                        break;
                    }

                }
                if(canQueue)
                    pendingEffects.addElement(skill);
                return true;
            }
        }

        return false;
    }
    
    public final void applyEffect(Skill skill)
    {
        if(skill == null)
            return;
        // A skill already in effect is ignored, so the stat bonuses below are never applied twice.
        for(int i = 0; i < effects.size(); i++)
        {
            Skill skill1 = (Skill)effects.elementAt(i);
            if(skill1.id == skill.id)
                return;
        }

        effects.addElement(skill);
        // Cooldown 9 or 10 raises stats[9] (the food cap) or stats[10] by the skill's hitRate.
        if(skill.cooldown == 9)
            stats[9] += skill.hitRate;
        else
        if(skill.cooldown == 10)
            stats[10] += skill.hitRate;
        if(skill.hasFlag(22))
        {
            // an upgraded skill replaces its predecessor
            for(int j = 0; j < effects.size(); j++)
            {
                Skill skill2 = (Skill)effects.elementAt(j);
                if(skill2.id != skill.id - 1)
                    continue;
                effects.removeElement(skill2);
                break;
            }

        }
        // Once learned, the skill leaves the queue.
        pendingEffects.removeElement(skill);
        byte[] data = faction.data;
        if(data == null || data.length == 0)
            return;
        // Queues the next upgrade in the faction list, id + 1 with flag 22, if it is already
        // unlocked. For example, learning skill 5 removes skill 4 above, and queues skill 6 if
        // turn + 1 has reached its unlockTurn.
        for(int k = 0; k < data.length; k++)
        {
            Skill skill1 = Skill.byId(data[k]);
            if(skill1 != null && skill1.id == skill.id + 1 && skill1.hasFlag(22) && skill1.unlockTurn <= turn + 1)
            {
                pendingEffects.addElement(skill1);
                break;
            }
        }

    }
    
    public final static void endTurn(Unit unit)
    {
        unit.energy = unit.maxEnergy;
        unit.food = unit.stats[9];
        // Clearing every flag also clears flag 1, so a hidden unit becomes visible next turn.
        // Statuses are dropped by giving the unit a new empty list.
        unit.flags = 0;
        unit.statuses = new Vector();
        // The hand is walked from the end, so removing an element does not skip the one after it.
        for(int i = unit.hand.size() - 1; i >= 0; i--)
        {
            Equipment equipment = (Equipment)unit.hand.elementAt(i);
            if(equipment.isUsable())
                equipment.reduceDurability(0, true);
            // Every copy of the pending card's item leaves the hand, but pendingCard itself is not
            // cleared here.
            if(unit.pendingCard != null && equipment.item.id == unit.pendingCard.item.id)
                unit.hand.removeElement(equipment);
        }

        unit.mode = 0;
    }
    
    public final boolean findPlayableCard()
    {
        // Cleared first, so when no card qualifies the unit ends up with no selection.
        selectedCard = null;
        if(hand.size() <= 0)
            return false;
        for(int i = 0; i < hand.size(); i++)
        {
            Equipment equipment = (Equipment)hand.elementAt(i);
            // Action 2 checks only the unlock level and whether the faction has the tech for the
            // card kind.
            if(canUse(this, equipment, (byte)2))
            {
                selectedCard = equipment;
                return true;
            }
        }

        return false;
    }
    
    public final boolean selectCard(Equipment equipment)
    {
        if(equipment == null)
            return false;
        // Moving the card to the front lets findPlayableCard prefer it. If it fails canUse, the
        // next playable card in the hand is chosen instead.
        hand.removeElement(equipment);
        hand.insertElementAt(equipment, 0);
        return findPlayableCard();
    }
    
    public final static boolean useCard(Unit unit, Equipment equip, boolean pay)
    {
        if(unit == null)
            return false;
        if(equip == null)
            return false;
        // level counts the charges left; a card with none cannot be used.
        if(equip.level <= 0)
            return false;

        // Gold cards take precedence: altStats 3 and 4 in hundreds give the range, e.g. 2 and 5
        // give a random amount from Layout.randomRange(200, 500).
        int amount = getCardFlag(equip, 3) * 100;
        int maxAmount = getCardFlag(equip, 4) * 100;
        if (amount != 0 || maxAmount != 0) {
          amount = Layout.randomRange(amount, maxAmount);
          addGold(amount);
          game.showEventDialog(Screen.getString(32), new StringBuffer().append(amount).append(Screen.getString(33)).toString(),
                 unit, null, 16776960, -1);
        }
        else {
            // Otherwise energy (altStats 2, in tens) wins over food (altStats 5), which wins over
            // a stat change (altStats 0 and 1).
            int energy = getCardFlag(equip, 2) * 10;
            byte food = getCardFlag(equip, 5);
        if(energy != 0)
        {
            // A refused energy gain (already full) fails the use, so no charge or food is spent.
            if(!advance(unit, energy))
                return false;
        } else
        if(food != 0)
        {
            // The actual gain is measured after clamping. With food 8 and cap 10, a +3 card adds
            // only 2, and a gain of 0 fails the use.
            byte startFood = unit.food;
            setSecondary(unit, unit.food + food);
            int addedFood = unit.food - startFood;
            if(addedFood == 0)
                return false;
            Sprite2 sprite = Sprite2.createLabel(new StringBuffer().append(getStatName((byte)10)).append(addedFood).toString(), 0, -2, (byte)-1);
            sprite.setOffset(unit.sprite.offsetX + 12, unit.sprite.offsetY - 6);
            BattleScreen.effects.addElement(sprite);
        } else
        {
            byte stat = getCardFlag(equip, 0);
            byte addValue = getCardFlag(equip, 1);
            // A stat amount of 0 shows nothing, but the card still loses a charge below.
            if(addValue != 0)
            {
                setStat(unit, stat, unit.stats[stat] + addValue);
                game.showEventDialog(null, new StringBuffer().append(equip.item.name).append(Screen.getString(27)).toString(), unit, getCardIcon(equip), 16776960, -1);
            }
        }
        }
        // Every branch that got here spends one charge and the card's food cost (item.subtype);
        // the card leaves the hand when its charges reach 0.
        equip.level--;
        setSecondary(unit, unit.food - equip.item.subtype);
        if(equip.level <= 0)
            unit.removeCard(equip, false, false);
        return true;
    }
    
    public final static boolean advance(Unit unit, int amount)
    {
        // A full pool gives message 63 and reports failure to useCard.
        if(unit.energy == unit.maxEnergy)
        {
            game.showEventDialog(null, Screen.getString(63), unit, null, -1, -1);
            return false;
        }
        short startEnergy = unit.energy;
        setCurrent(unit, unit.energy + amount);
        // The gain shown is what survived clamping: energy 90 of 100 plus 30 shows 10.
        int addedEnergy = unit.energy - startEnergy;
        game.selectedUnit = null;
        UnitOrder.showDamage(false, unit, addedEnergy, unit.energy, null, true, unit.sprite.offsetX + 12, unit.sprite.offsetY - 6, 0, -4);
        return true;
    }
    
    public final void setPosition(int x, int y)
    {
        tileX = (byte)x;
        tileY = (byte)y;
        if(sprite != null)
        {
            // Tiles are 24 pixels square, so the sprite offset follows the tile position.
            sprite.offsetX = (short)(tileX * 24);
            sprite.offsetY = (short)(tileY * 24);
        }
    }
    
    public Unit(byte category, byte subtype, byte owner, int x, int y, boolean isPlayer)
    {
        // The lists and stats must exist before playEffect below receives this unit.
        hand = new Vector();
        effects = new Vector();
        pendingEffects = new Vector();
        statuses = new Vector();
        stats = new byte[11];
        canAct = true;
        wasMoved = false;
        // category picks the ItemDef and subtype the faction prototype; getSpriteId and isMounted
        // read both.
        unitType = ItemDef.getById(category);
        faction = Prototype.getPrototype(subtype);
        this.owner = owner;
        tileX = (byte)x;
        tileY = (byte)y;
        sprite = new SpriteAnimation(String.valueOf(getSpriteId()), isMounted() ? (byte)1 : (byte)0);
        sprite.setOffset(tileX * 24, tileY * 24);
        // selectedCard is still null at this point.
        sprite.playEffect(this, selectedCard, (byte)0, true);
        sprite.target = this;
        // Only a registering unit joins game.units.
        if(isPlayer)
            game.units.addElement(this);
    }
    
    /**
     * Builds a position-only unit with no type, faction or sprite. addTarget uses such units as
     * tile placeholders.
     */
    public Unit(int x, int y)
    {
        hand = new Vector();
        effects = new Vector();
        pendingEffects = new Vector();
        statuses = new Vector();
        stats = new byte[11];
        canAct = true;
        wasMoved = false;
        tileX = (byte)x;
        tileY = (byte)y;
    }
    
    public final int getSpriteId()
    {
        // For owner 2, levels 12..15 use sprite level + 300 (level 13 gives 313); other levels use
        // faction id + 200.
        if(owner == 2) {
          if (unitType.level < 12) {
            return faction.id + 200;
          } else if (unitType.level > 15) {
            return faction.id + 200;
          }

          return unitType.level + 300;
        }

        // For other owners, category 0 uses faction id + 100 and every other category uses faction
        // id + 200.
        if (unitType.category == 0) {
          return faction.id + 100;
        }

        return faction.id + 200;
    }
    
    public final boolean isMounted()
    {
        // Owner 2 never uses the mounted sprite variant.
        if(owner == 2)
            return false;
        return unitType.category == 1;
    }
    
    public final static Unit create(byte category, byte subtype, byte owner, int x, int y)
    {
        try
        {
            // Any exception while building is logged, and null is returned in place of the unit.
            return spawn(category, subtype, owner, x, y, true);
        }
        catch(Exception exception)
        {
            Layout.log((new StringBuffer()).append("createPlayer() error: ").append(exception).toString());
        }
        return null;
    }
    
    public final static Unit spawn(byte category, byte subtype, byte owner, int x, int y, boolean register)
    {
        return new Unit(category, subtype, owner, x, y, register);
    }
    
    public final void update()
    {
        // A finished secondary animation is dropped, so draw stops painting it.
        if(secondarySprite != null)
        {
            secondarySprite.update();
            if(!secondarySprite.running)
                secondarySprite = null;
        }
        // The pending sprite is handled only once no event script is waiting.
        if(pendingSprite != null && !EventScript.waiting)
        {
            boolean extra = false;
            for(int i = 0; i < effects.size(); i++)
            {
                Skill skill = (Skill)effects.elementAt(i);
                // Every flag-12 skill whose apCost the food covers is paid. Energy is not changed
                // until after the loop, so several skills can each charge food.
                if(skill.hasFlag(12) && energy > 1 && food >= skill.apCost)
                {
                    extra = true;
                    food -= skill.apCost;
                }
            }

            // If any skill paid, the unit survives with 1 energy; otherwise it is hidden with flag
            // 1.
            if(extra)
                energy = 1;
            else
                setFlag((byte)1);
            pendingSprite = null;
        }
        if(hasFlag((byte)1))
            return;
        // Hidden units and units in modes 2 and 4 do not animate.
        if(mode == 0 || mode == 1)
            sprite.update();
    }
    
    public final void removeFromBoard()
    {
        game.units.removeElement(this);
        if(game.unitGrid != null)
        {
            // Clears every grid cell pointing at this unit, taking the row length from
            // unitGrid[0].
            for(int i = 0; i < game.unitGrid.length; i++)
            {
                for(int j = 0; j < game.unitGrid[0].length; j++)
                    if(game.unitGrid[i][j] == this)
                        game.unitGrid[i][j] = null;

            }

        }
    }
    
    public final boolean giveCard(byte itemId, byte count)
    {
        Equipment equipment = Equipment.create(itemId, count);
        return addCard(equipment);
    }
    
    public final boolean addCard(Equipment equipment)
    {
        if(equipment == null)
            return false;
        // Duplicates are allowed; the hand is a plain list.
        hand.addElement(equipment);
        return true;
    }
    
    public final void removeCard(Equipment equipment, boolean reselect, boolean announce)
    {
        if(equipment == null)
            return;
        hand.removeElement(equipment);
        // The selection references are cleared so they never point at a card that is no longer in
        // the hand.
        if(selectedCard == equipment)
            selectedCard = null;
        if(pendingCard == equipment)
            pendingCard = null;
        // reselect picks a playable card again; announce shows a notice of the removal.
        if(reselect)
            findPlayableCard();
        if(announce)
            game.showEventDialog(null, (new StringBuffer()).append(equipment.item.name).append(Screen.getString(35)).toString(), this, getCardIcon(equipment), -1, -1);
    }
    
    public final static boolean canUse(Unit unit, Equipment equip, byte action)
    {
        if(unit == null || equip == null)
            return false;
        // Cards above the unit's unlock level fail every action.
        if(unit.turn + 1 < equip.item.level)
            return false;
        switch(action)
        {
        // Action 0 accepts only kind-10 cards the unit can pay food for.
        case 0:
            if(equip.getKind() != 10)
                return false;
            if(unit.food < equip.item.subtype)
                return false;
            break;

        case 1:
            if(!unit.hasTech(equip.getKind()))
                return false;
            break;

        case 2:
            if(!unit.hasTech(equip.getKind()))
                return false;
            break;

        // Action 3 needs the tech, rejects kind 9, needs enough food, and for usable cards needs
        // durability left.
        case 3:
            if(!unit.hasTech(equip.getKind()))
                return false;
            if(equip.getKind() == 9)
                return false;
            if(unit.food < equip.item.subtype)
                return false;
            if(equip.isUsable() && equip.durability <= 0)
                return false;
            break;
        }
        // Action values without a case pass once the level check is met.
        return true;
    }
    
    public final boolean hasTech(byte kind)
    {
        return faction.hasFlag(kind);
    }
    
    public final static int getStatCap(byte index)
    {
        // Index 11 (maxEnergy) caps at 9999, index 2 (movement) at 10, and every other stat at 99.
        if(index == 11)
            return 9999;
        return index != 2 ? 99 : 10;
    }
    
    public final static int getStat(Unit unit, byte index)
    {
        if(unit == null)
            return 0;
        if(index < 0)
            return 0;
        // maxEnergy is returned without the cap or clamp applied below.
        if(index == 11)
            return unit.maxEnergy;
        if(index >= unit.stats.length)
            return 0;
        int val = unit.stats[index];
        if(index == 2)
        {
            // Ability 13 zeroes movement; otherwise status bonuses are added before the cap, e.g.
            // 8 + 4 gives 12, capped to 10.
            if(StatusEffect.hasAbility(unit, 13))
                return 0;
            val += StatusEffect.sumBonus(unit, null, (byte)2);
        }
        int cap = getStatCap(index);
        if(val > cap)
            val = cap;
        if(val < 0)
            val = 0;
        return val;
    }
    
    public final static void setStat(Unit unit, byte index, int val)
    {
        if(unit == null)
            return;
        if(index < 0)
            return;
        if(index == 11)
        {
            unit.maxEnergy = (short)val;
            int cap = getStatCap(index);
            if(unit.maxEnergy > cap)
                unit.maxEnergy = (short)cap;
            if(unit.maxEnergy < 0)
                unit.maxEnergy = 0;
            return;
        }
        if(index >= unit.stats.length)
            return;
        // The value is stored as a byte and then clamped to 0..cap, e.g. 120 becomes 99.
        unit.stats[index] = (byte)val;
        int cap = getStatCap(index);
        if(unit.stats[index] > cap)
            unit.stats[index] = (byte)cap;
        if(unit.stats[index] < 0)
            unit.stats[index] = 0;
    }
    
    public final static void setCurrent(Unit unit, int val)
    {
        if(unit == null)
            return;
        // Clamps the value to 0..maxEnergy.
        unit.energy = (short)val;
        if(unit.energy >= unit.maxEnergy)
            unit.energy = unit.maxEnergy;
        if(unit.energy < 0)
            unit.energy = 0;
    }
    
    public final static void setSecondary(Unit unit, int val)
    {
        if(unit == null)
            return;
        // Clamps the value to 0..stats[9].
        unit.food = (byte)val;
        if(unit.food >= unit.stats[9])
            unit.food = unit.stats[9];
        if(unit.food < 0)
            unit.food = 0;
    }
    
    public final static int calcDamage(Unit unit, Equipment equip, Unit target, boolean isCrit)
    {
        if(equip == null)
            return 0;
        int damage = getCardValue(equip, 0);
        // Kind-0 cards scale with stat 5 and others with stat 6, at 1/400 per point. Attack 40
        // with stat 20 gives 40 * 420 / 400 = 42.
        if(equip.getKind() == 0)
            damage = damage * (400 + getStat(unit, (byte)5)) / 400;
        else
            damage = damage * (400 + getStat(unit, (byte)6)) / 400;
        if(target != null)
        {
            // Defense is subtracted before the critical x1.5. With defense 12, 42 becomes 30, and
            // a crit makes it 45.
            damage -= calcDefense(target, unit);
            if(isCrit)
                damage = (damage * 3) / 2;
        }
        // The result always lies in 1..700, so a hit never does 0.
        if(damage <= 0)
            damage = 1;
        if(damage >= 700)
            damage = 700;
        return damage;
    }
    
    private final static int calcDefense(Unit target, Unit attacker)
    {
        int defense = getStat(target, (byte)0);
        // A selected card with bonusKind 0 adds its bonus unless the attacker has ability 7;
        // terrain adds getTileRange.
        if(target.selectedCard != null && target.selectedCard.item.bonusKind == 0 && !StatusEffect.hasAbility(attacker, 7))
            defense += target.selectedCard.item.bonus;
        defense += Tile.getTileRange(target.tileX, target.tileY);
        if(defense < 0)
            defense = 0;
        if(defense > 100)
            defense = 100;
        return defense;
    }
    
    public final static int calcHit(Unit unit, Equipment equip, Unit target)
    {
        // Hit is card value 7 plus a quarter of stat 5 or 6 plus status bonus 32, clamped to
        // 0..99.
        int hit = getCardValue(equip, 7);
        if(equip != null)
            if(equip.getKind() == 0)
                hit += getStat(unit, (byte)5) / 4;
            else
                hit += getStat(unit, (byte)6) / 4;
        hit += StatusEffect.sumBonus(unit, equip, (byte)32);
        if(hit > 99)
            hit = 99;
        if(hit < 0)
            hit = 0;
        return hit;
    }
    
    public final static int calcCrit(Unit unit, Equipment equip, Unit target)
    {
        // Base crit from card value 1, plus a third of stat 7 and a quarter of stat 5 or 6.
        // Category 5 adds 20.
        int crit = getCardValue(equip, 1);
        crit += getStat(unit, (byte)7) / 3;
        if(equip != null)
            if(equip.getKind() == 0)
                crit += getStat(unit, (byte)5) / 4;
            else
                crit += getStat(unit, (byte)6) / 4;
        if(unit.unitType.category == 5)
            crit += 20;
        crit += StatusEffect.sumBonus(unit, equip, (byte)31);
        if(crit < 0)
            crit = 0;
        if(crit > 200)
            crit = 200;
        // The attacker-side value is clamped to 0..200 first; the target's speed is then
        // subtracted and the result clamped to 0..100. For example, 18 against speed 10 gives 8.
        if(target != null)
        {
            crit -= calcSpeed(target, target.selectedCard, unit);
            if(crit < 0)
                crit = 0;
            if(crit > 100)
                crit = 100;
        }
        return crit;
    }
    
    public final static int calcSpeed(Unit unit, Equipment equip, Unit target)
    {
        // Speed is stat 1 plus a third of stat 8 plus the tile cost under the unit, clamped to
        // 0..200.
        int total = getStat(unit, (byte)1) + (getStat(unit, (byte)8) / 3) + Tile.getTileCost(unit.tileX, unit.tileY);
        if(total > 200)
            total = 200;
        if(total <= 0)
            total = 0;
        return total;
    }
    
    public final int calcCost(Unit trigger, boolean passive, boolean apCost, boolean useTrigger)
    {
        // Without apCost the cost is always 1.
        if(!apCost)
            return 1;
        int cost;
        if(useTrigger)
            cost = 15;
        else
        if(passive && trigger != null)
        {
            // Passive cost is an eighth of the trigger's max plus current energy, e.g. (80 + 40) /
            // 8 = 15.
            cost = (trigger.maxEnergy + trigger.energy) / 8;
            if(useTrigger)
                cost /= 2;
        } else
        {
            // Otherwise the cost is one per ten idle ticks plus one, and the ticks reset: 37 ticks
            // give 4.
            cost = idleTicks / 10;
            cost++;
            idleTicks = 0;
        }
        // Purchase 2 doubles whichever cost was chosen; the floor of 1 applies afterwards.
        if(BattleScreen.hasPurchase(2))
            cost *= 2;
        if(cost <= 0)
            cost = 1;
        return cost;
    }
    
    public final static int calcPower(Unit unit)
    {
        int power = 0;
        // Weighted sum: maxEnergy, 2x stats 9 and 10, 10x stats 0 and 1, and 8x stats 5 to 8,
        // capped at 9999.
        if(unit != null)
            power += unit.maxEnergy + (unit.stats[9] + unit.stats[10]) * 2 + (unit.stats[0] + unit.stats[1]) * 10 + (unit.stats[5] + unit.stats[6] + unit.stats[8] + unit.stats[7]) * 8;
        if(power > 9999)
            power = 9999;
        return power;
    }

  public final boolean canAttack(Equipment el, Unit u, int x, int y, boolean hit) {
    try {
      if (canAct) {
        // Units whose owners share a sideAlliance entry are on one side and never attack each
        // other.
        if (game.sideAlliance[u.owner] == game.sideAlliance[this.owner]) return false;
        if (el != null) {
          // A card with stat 10 set cannot attack, and neither can any card when u's selected card
          // has it. Types 6 and 8 on either card also block the attack.
          if (el.item.stats[10] != 0) return false;
          if (((u.selectedCard == null) || (u.selectedCard.item.stats[10] == 0))) {
            if ((el.item.type != 8) && (el.item.type != 6)) {
              if ((u.selectedCard != null) && ((u.selectedCard.item.type == 8) || (u.selectedCard.item.type == 6))) {
                return false;
              } else {
                int min = getCardValue(el, 4);
                int max = getCardValue(el, 5);
                int d = Math.abs(this.tileX - x) + Math.abs(this.tileY - y);
                if ((d >= min) && (d <= max)) {
                  // Straight-line cards (flag 3) also need u to be among the targets of an
                  // unblocked line scan from this unit.
                  if (el.item.hasFlag(3)) {
                    Unit[] all = collectTargets(el, this.tileX, this.tileY, min, max, (byte)0);
                    if (all.length > 0) {
                      for (int i = 0; i < all.length; i++)
                        if (all[i] == u) return true;
                      return false;
                    } else
                      return false;
                  } else
                    return true;
                } else
                  return false;
              }
            } else
              return false;
          } else
            return false;
        } else
          return false;
      } else
        return false;
    } catch (Exception ex) {
    }
    return false;
  }

  public final static Sprite getCardIcon(Equipment el) {
    if (el == null)
      return null;
    if (el.item == null)
      return null;
    if (game.itemSprites == null)
      return null;
    if (game.itemSprites.frames == null)
      return null;
    // The item type indexes the item sprite frames; out-of-range types give no icon.
    if ((el.item.type < 0) || (el.item.type >= game.itemSprites.frames.length))
      return null;
    return game.itemSprites.frames[el.item.type];
  }

  public final boolean hasFlag(byte fl) {
    // Flag n uses bit n - 1, so flag 1 is bit 0 and only flags 1..8 fit the byte.
    if ((this.flags & 1 << fl - 1) != 0)
      return true;
    else
      return false;
  }

  public final void setFlag(byte fl) {
    this.flags = (byte)(this.flags | 1 << fl - 1);
  }

  public final void clearFlag(byte fl) {
    // Clearing flag 1 (unhiding) puts the unit back into unitGrid at its tile when that tile is
    // inside the grid; the grid is indexed [x][y].
    if ((fl == 1) && (game.unitGrid != null)) {
      if ((this.tileX >= 0) && (this.tileX < game.unitGrid.length) && (this.tileY >= 0) && (this.tileY < game.unitGrid[0].length))
        game.unitGrid[this.tileX][this.tileY] = this;
    }
    this.flags = (byte)(this.flags & (0xFFFFFFFF ^ 1 << fl - 1));
  }

  public final void markSelected() {
    this.mode = 2;
    // Mode 2 makes drawBody draw the equipImage marker under the unit.
    game.focusTile = this;
  }

  public final int drawInfo(Graphics g, int x, int y, int anchor, int v, int maxV, boolean showIcon, boolean showBar, boolean showText, boolean showTotal) {
    int x1 = x;
    int y1 = y;
    int h = 7;
    // The icon height sets the row height; the 7-pixel bar is centred within it and the text is
    // drawn at half the height.
    if ((showIcon) && (game.background != null)) {
      h = game.background.height;
      game.background.drawAnchored(g, x, y, anchor);
      x1 += game.background.width;
    }
    if (showBar) {
      // Bar and text show v against maxEnergy; the return value is the total width drawn, for
      // laying out what follows.
      drawBar(g, this, v, this.maxEnergy, x1, y1 + (h - 7 >> 1), 0);
      x1 += 24;
    }
    if (showText) {
      String txt = String.valueOf(v);
      if (showTotal)
        txt = txt + "/" + this.maxEnergy;
      int tx = x1;
      int tw = Layout.textWidth((byte)0, txt);
      Layout.drawAligned(g, txt, tx, y1 + (h >> 1), 0, 6);
      x1 += tw;
    }
    return x1 - x;
  }

  public final int drawStats(Graphics g, int x, int y, int anchor, int v, int maxV, boolean showIcon, boolean showBar, boolean showText, boolean showTotal) {
    int x1 = x;
    int y1 = y;
    int h = 7;
    if ((showIcon) && (game.apIcon != null)) {
      h = game.apIcon.height;
      game.apIcon.drawAnchored(g, x, y, anchor);
      x1 += game.apIcon.width;
    }
    if (showBar) {
      // The food counterpart of drawInfo: the bar and text use stats[9] as the maximum, and bar
      // type 1 is drawn in orange.
      drawBar(g, this, v, this.stats[9], x1, y1 + (h - 7 >> 1), 1);
      x1 += 24;
    }
    if (showText) {
      String txt = String.valueOf(v);
      if (showTotal)
        txt = txt + "/" + this.stats[9];
      int tx = x1;
      int tw = Layout.textWidth((byte)0, txt);
      Layout.drawAligned(g, txt, tx, y1 + (h >> 1), 0, 6);
      x1 += tw;
    }
    return x1 - x;
  }

  public final static void drawBar(Graphics g, Unit unit, int cur, int max, int x, int y, int type) {
    g.setColor(3617309);
    // A 24x7 frame with a 22x5 inner track.
    g.fillRect(x, y, 24, 7);
    g.setColor(3758425);
    g.fillRect(x + 1, y + 1, 22, 5);
    g.setColor(12773394);
    if (type == 1)
      g.setColor(16754688);
    // With max 0 only the empty frame is drawn, which avoids dividing by zero.
    if (max == 0)
      return;
    // The fill width is proportional to cur, with at least 1 pixel when cur > 0: 1 of 30 gives 0,
    // raised to 1.
    int bw = 22 * cur / max;
    if ((cur > 0) && (bw == 0))
      bw = 1;
    g.fillRect(x + 1, y + 1, bw, 5);
  }

  public final void draw(Graphics g, int x, int y) {
    // Units off the view are skipped entirely.
    if (!game.isOnScreen(this.sprite, x, y))
      return;
    drawBody(g, x, y, false);
    if (this.secondarySprite != null)
      this.secondarySprite.draw(g, x, y);
  }

  public final void drawBody(Graphics g, int x, int y, boolean soft) {
    if (mode == 4)
        return;
    if (hasFlag((byte)1))
        return;

    // Draws the sprite anchored at the tile's bottom centre (x + 12, y + 24).
    sprite.draw(g, x + 12, y + 24);
    if (soft || mode == 2) {
      // The clip is reset to the whole view before the marker is drawn.
      g.setClip(0, 0, game.viewWidth, game.viewHeight);
      game.equipImage.drawAnchored(g, x + sprite.offsetX, y + sprite.offsetY + 24 - 2, 36);
    }
  }

  public final void markReach(byte[][] cfg) {
    // Capacity is movement + 1, so a reached cell holds at least 1 and cells at 0 or below read as
    // unreached. Food is the step budget: with food 3 the fill goes at most 3 steps.
    floodFill(cfg, this.tileX, this.tileY, getStat(this, (byte)2) + 1, -1, this.faction.kind, this.owner, false, this.food);
  }

  /**
   * Spreads the remaining movement out from (tx, ty). cfg[ty][tx] keeps the largest capacity that
   * has reached each cell, so a cell is only revisited when another path arrives with more left.
   * In check mode it returns true at the first cell unitAt reports empty, and that can be the
   * start cell.
   */
  public final static boolean floodFill(byte[][] cfg, int tx, int ty, int capacity, int prevDir, byte moveType, byte owner, boolean check, int maxMoves) {
    // Out-of-board neighbours cost 10000 in getMoveCost, so the capacity check before each
    // recursion keeps every cfg index inside the map.
    if (capacity > cfg[ty][tx]) {
      cfg[ty][tx] = (byte)capacity;
      if (check)
        if (game.unitAt(tx, ty) == null)
          return true;
      // prevDir is the direction the fill came from (moving up passes 2, down 1, left 8, right 4),
      // so no call steps straight back into the cell it came from.
      if (prevDir != 1) {
        int cap = capacity - getMoveCost(tx, ty - 1, moveType, owner);
        if (cap >= 0) {
          // Each step spends one unit of maxMoves, and the recursion stops when the budget would
          // go negative.
          int mv = maxMoves - 1;
          if ((mv >= 0) && (floodFill(cfg, tx, ty - 1, cap, 2, moveType, owner, check, mv)) && (check))
            return true;
        }
      }
      if (prevDir != 2) {
        int cap = capacity - getMoveCost(tx, ty + 1, moveType, owner);
        if (cap >= 0) {
          int mv = maxMoves - 1;
          if ((mv >= 0) && (floodFill(cfg, tx, ty + 1, cap, 1, moveType, owner, check, mv)) && (check))
            return true;
        }
      }
      if (prevDir != 4) {
        int cap = capacity - getMoveCost(tx - 1, ty, moveType, owner);
        if (cap >= 0) {
          int mv = maxMoves - 1;
          if ((mv >= 0) && (floodFill(cfg, tx - 1, ty, cap, 8, moveType, owner, check, mv)) && (check))
            return true;
        }
      }
      if (prevDir != 8) {
        int cap = capacity - getMoveCost(tx + 1, ty, moveType, owner);
        if (cap >= 0) {
          int mv = maxMoves - 1;
          if ((mv >= 0) && (floodFill(cfg, tx + 1, ty, cap, 4, moveType, owner, check, mv)) && (check))
            return true;
        }
      }
    } else {
      return false;
    }
    return false;
  }

  public final static int getMoveCost(int tx, int ty, byte moveType, byte owner) {
    // Leaving the map costs 10000, which is more than any byte capacity.
    if (tx < 0)
      return 10000;
    if (ty < 0)
      return 10000;
    if (tx >= game.mapCols)
      return 10000;
    if (ty >= game.mapRows) {
      return 10000;
    }
    Unit u = game.unitAt(tx, ty);
    // An enemy costs 1000, so no capacity can pass through it; allied units are crossed at terrain
    // cost.
    if ((u != null) && (game.sideAlliance[u.owner] != game.sideAlliance[owner]))
      return 1000;
    return Tile.getTileAttribute(moveType, tx, ty);
  }

  public final static Vector findPath(int curX, int curY, int tx, int ty, byte dir) {
    Vector nextMove = null;
    // dir is the step that led into this cell. Codes: 1 right, 2 down, 3 left, 4 up.
    byte[] curMove = { dir };
    // The top-level call passes dir 0, so a path from a cell to itself is empty.
    if ((curX == tx) && (curY == ty)) {
      Vector v1 = new Vector();
      if (dir != 0)
        v1.addElement(curMove);
      return v1;
    }
    // walk back along the highest remaining reach value
    byte upRoad = 0;
    byte downRoad = 0;
    byte leftRoad = 0;
    byte rightRoad = 0;
    // Cells off the map read as 0. On ties the order of preference is up, down, left, right.
    if (ty > 0)
      upRoad = game.cfgA[(ty - 1)][tx];
    if (ty < game.mapRows - 1)
      downRoad = game.cfgA[(ty + 1)][tx];
    if (tx > 0)
      leftRoad = game.cfgA[ty][(tx - 1)];
    if (tx < game.mapCols - 1)
      rightRoad = game.cfgA[ty][(tx + 1)];
    // This walks back toward the start over game.cfgA, which must hold a fill from the start.
    // Example: start (2,2)=3, (2,3)=2, target (2,4)=1 gives the steps [2, 2], two moves down.
    int max = Math.max(Math.max(upRoad, downRoad), Math.max(leftRoad, rightRoad));
    if (max == upRoad)
      nextMove = findPath(curX, curY, tx, ty - 1, (byte)2);
    else if (max == downRoad)
      nextMove = findPath(curX, curY, tx, ty + 1, (byte)4);
    else if (max == leftRoad)
      nextMove = findPath(curX, curY, tx - 1, ty, (byte)1);
    else if (max == rightRoad)
      nextMove = findPath(curX, curY, tx + 1, ty, (byte)3);
    // Each level appends its step after the deeper result, so the list runs from start to target.
    if (dir != 0)
      nextMove.addElement(curMove);
    return nextMove;
  }

  public final Vector findRoute(int tx, int ty, boolean isPlayer) {
    return buildRoute(tx, ty, isPlayer, false);
  }

  public final Vector buildRoute(int tx, int ty, boolean isPlayer, boolean lineOnly) {
    Vector v;
    if (isPlayer) {
      // Player routes follow the reach grid and need game.cfgA already filled.
      v = findPath(this.tileX, this.tileY, tx, ty, (byte)0);
    } else {
      if (lineOnly) {
        Unit u = game.unitAt(tx, ty);
        if (u != null) {
          // the target cell is taken: move to a free orthogonal neighbour instead
          boolean success = false;
          // The scan order is left, up, down, right; if none of these is free, the occupied target
          // is kept.
          for (int x = tx - 1; x <= tx + 1; x++) {
            for (int y = ty - 1; y <= ty + 1; y++) {
              if ((((((x != tx) || (y != ty)) && (x == tx)) || (y == ty))) && (game.unitAt(x, y) == null))
                if ((x >= 0) && (x < game.mapCols))
                  if ((y >= 0) && (y < game.mapRows)) {
                    tx = x;
                    ty = y;
                    success = true;
                    break;
                  }
            }
            if (success)
              break;
          }
        }
      }
      // Non-player routes are an L: all horizontal steps first, then all vertical ones, with
      // terrain ignored.
      v = new Vector();
      int dx = Math.abs(tx - this.tileX);
      if (dx > 0) {
        byte dir = 3;
        if (tx > this.tileX)
          dir = 1;
        for (int i = 0; i < dx; i++)
          v.addElement(new byte[] { dir });
      }
      int dy = Math.abs(ty - this.tileY);
      if (dy > 0) {
        byte dir = 4;
        if (ty > this.tileY)
          dir = 2;
        for (int i = 0; i < dy; i++) {
          v.addElement(new byte[] { dir });
        }
      }
    }
    this.targetX = (byte)tx;
    this.targetY = (byte)ty;
    // Records the destination and puts the unit into moving mode 1.
    this.mode = 1;
    return v;
  }

  public final Unit[] getTargets(int x, int y, byte mode) {
    return collectTargets(this.selectedCard, x, y, getCardValue(this.selectedCard, 4), getCardValue(this.selectedCard, 5), mode);
  }

  public final Unit[] collectTargets(Equipment el, int x, int y, int min, int max, byte mode) {
    Vector found = new Vector();
    // The scan box is the square of half-width max around (x, y), clamped to the map.
    int sx = x - max;
    if (sx < 0)
      sx = 0;
    int sy = y - max;
    if (sy < 0)
      sy = 0;
    int ex = x + max;
    if (ex >= game.mapCols)
      ex = game.mapCols - 1;
    int ey = y + max;
    if (ey >= game.mapRows)
      ey = game.mapRows - 1;
    if ((el != null) && (el.item.hasFlag(3)) && (mode == 0)) {
      // straight-line reach: scan outwards in each direction until a cell blocks
      int i = x;
      // Each ray starts at the centre, so the centre cell is checked too when min is 0.
      while (i >= sx) {
        int d = Math.abs(i - x);
        if ((d >= min) && (d <= max) && (!addTarget(el, i, y, mode, found, true)))
          break;
        i--;
      }
      i = x;
      while (i <= ex) {
        int d = Math.abs(i - x);
        if (d >= min)
          if (d <= max)
            if (!addTarget(el, i, y, mode, found, true))
              break;
        i++;
      }
      i = y;
      while (i >= sy) {
        int d = Math.abs(i - y);
        if (d >= min)
          if (d <= max)
            if (!addTarget(el, x, i, mode, found, true))
              break;
        i--;
      }
      i = y;
      while (i <= ey) {
        int d = Math.abs(i - y);
        if (d >= min)
          if (d <= max)
            if (!addTarget(el, x, i, mode, found, true))
              break;
        i++;
      }
    } else {
      // Other cards and modes take every cell in the diamond min <= |dx| + |dy| <= max.
      for (int x1 = sx; x1 <= ex; x1++) {
        for (int y1 = sy; y1 <= ey; y1++) {
          int d = Math.abs(x1 - x) + Math.abs(y1 - y);
          if ((d >= min) && (d <= max)) {
            addTarget(el, x1, y1, mode, found, false);
          }
        }
      }
    }
    Unit[] targets = new Unit[found.size()];
    found.copyInto(targets);
    return targets;
  }

  private final boolean addTarget(Equipment el, int x, int y, byte mode, Vector list, boolean skipBlock) {
    Unit u = game.unitAt(x, y);
    // Category 5 ignores blocking entirely.
    if (this.unitType.category == 5)
      skipBlock = false;
    if (skipBlock) {
      // Without ability 18 an allied unit blocks the line; without ability 19 a flag-0 card is
      // blocked by tiles whose type equals the card's value 11.
      if (!StatusEffect.hasAbility(this, 18))
        if (u != null) {
          if (game.sideAlliance[u.owner] == game.sideAlliance[this.owner])
            return false;
        }
      if (!StatusEffect.hasAbility(this, 19))
        if (el.item.hasFlag(0)) {
          if (Tile.getTileType(x, y) == getCardValue(el, 11))
            return false;
        }
    }
    if (mode == 0) {
      if (u != null) {
        if (game.sideAlliance[u.owner] != game.sideAlliance[this.owner]) {
          list.addElement(u);
          // In a blocking scan an enemy stops the line, so only the first enemy is hit unless the
          // unit has ability 20.
          if ((skipBlock) && (!StatusEffect.hasAbility(this, 20)))
            return false;
        }
        return true;
      }
      // Owner 2 never gets tile placeholders.
      if (this.owner == 2)
        return true;
      int changeType = Tile.getTileValue(x, y, (byte)0);
      if ((changeType == 2) || (changeType == 1)) {
        // Empty tiles whose change type (props[0]) is 1 or 2 become targets as placeholder units
        // in mode 4, which drawBody skips.
        Unit u2 = new Unit(x, y);
        u2.mode = 4;
        list.addElement(u2);
      }
      return true;
    }
    // Mode 2 collects allies. Other modes add nothing and never stop a line.
    if (mode == 2) {
      Unit u2 = game.unitAt(x, y);
      if (u2 != null) {
        if (game.sideAlliance[u2.owner] == game.sideAlliance[this.owner])
          list.addElement(u2);
      }
    }
    return true;
  }

  public final void markRange(byte[][] zoneToShow, int posX, int posY, int t1, int t2, Equipment equip) {
    int range1 = getCardValue(this.selectedCard, 4);
    int range2 = getCardValue(this.selectedCard, 5);
    // t1 and t2 override the selected card's range unless they are -1.
    if (t1 != -1)
      range1 = t1;
    if (t2 != -1)
      range2 = t2;
    int shape = getCardValue(equip, 10);
    if (equip != null) {
      // Area shapes force their own ranges: 3 and 4 give 0..1; 1, 2, 5 and 6 give 0..2.
      if ((shape == 3) || (shape == 4)) {
        range1 = 0;
        range2 = 1;
      }
      if ((shape == 5) || (shape == 6) || (shape == 2) || (shape == 1)) {
        range1 = 0;
        range2 = 2;
      }
    }
    int left = posX - range2;
    if (left < 0)
      left = 0;
    int top = posY - range2;
    if (top < 0)
      top = 0;
    int right = posX + range2;
    if (right >= game.mapCols)
      right = game.mapCols - 1;
    int bottom = posY + range2;
    if (bottom >= game.mapRows)
      bottom = game.mapRows - 1;
    Unit centerUnit = null;
    for (int x = left; x <= right; x++) {
      for (int y = top; y <= bottom; y++) {
        if (equip != null) {
          // Shapes 4 and 6 fill the whole clamped square (3x3 or 5x5), not just the diamond.
          if ((shape == 4) || (shape == 6)) {
            if (zoneToShow[y][x] <= 0)
              zoneToShow[y][x] = Byte.MAX_VALUE;
            continue;
          }
          // Shapes 2 and 1 ask BattleScreen about the unit at the centre and may overwrite marked
          // cells. With no unit there, they fall back to the plain distance rule.
          if (shape == 2) {
            if (centerUnit == null)
              centerUnit = game.unitAt(posX, posY);
            if (centerUnit != null) {
              if (BattleScreen.isInFrontLine(x, y, centerUnit, this))
                zoneToShow[y][x] = Byte.MAX_VALUE;
              continue;
            }
          } else if (shape == 1) {
            if (centerUnit == null)
              centerUnit = game.unitAt(posX, posY);
            if (centerUnit != null) {
              if (BattleScreen.isAdjacentFacing(x, y, centerUnit, this)) {
                zoneToShow[y][x] = Byte.MAX_VALUE;
              }
              continue;
            }
          }
        }
        // plain distance range; straight-line cards only mark their row and column
        int d = Math.abs(x - posX) + Math.abs(y - posY);
        if ((d >= range1) && (d <= range2)) {
          if (zoneToShow[y][x] <= 0) {
            if (this.selectedCard != null) {
              // The straight-line check uses the selected card, not equip.
              if (this.selectedCard.item.hasFlag(3)) {
                if ((x == posX) || (y == posY))
                  zoneToShow[y][x] = Byte.MAX_VALUE;
                continue;
              }
            }
            zoneToShow[y][x] = Byte.MAX_VALUE;
          }
        }
      }
    }
  }

  public final static int calcScore(Unit unit, int tx, int ty, Unit target) {
    if (unit == null)
      return 0;
    int score = calcPower(unit);
    // The score is the unit's power plus half the tile level at the destination.
    score += (Tile.getTileLevel(tx, ty) >> 1);
    return score;
  }

  private final static int findFreeSlot(byte category) {
    int len = ItemDef.table.length;
    for (int i = 0; i < len; i++) {
      // Picks the first type index in this category that no unit on the board uses.
      if ((ItemDef.table[i] != null) && (ItemDef.table[i].category == category)) {
        Unit u = game.findUnit(ItemDef.table[i].index);
        if (u == null)
          return ItemDef.table[i].index;
        // A hidden unit with no energy left gives up its slot: it is taken off the board and its
        // type index is handed out.
        if ((u.hasFlag((byte)1)) && (u.energy <= 0)) {
          u.removeFromBoard();
          return ItemDef.table[i].index;
        }
      }
    }
    return -1;
  }

  public final static Unit spawnFrom(Unit reference, byte category, byte owner) {
    if (reference == null)
      return null;
    // Returns null when the category has no free type index.
    int free = findFreeSlot(category);
    if (free == -1)
      return null;
    Unit u = spawn((byte)free, reference.faction.id, owner, reference.tileX, reference.tileY, true);
    // The clone starts hidden with flag 1 and copies the reference's turn.
    u.setFlag((byte)1);
    u.turn = reference.turn;
    // This shares the reference's stats array, so a setStat on either unit changes both.
    u.stats = reference.stats;
    u.energy = reference.energy;
    u.maxEnergy = reference.maxEnergy;
    u.food = reference.food;
    // Cards are recreated by item id with count -1, and skills are shared objects.
    for (int i = 0; i < reference.hand.size(); i++) {
      Equipment el = (Equipment)reference.hand.elementAt(i);
      if (el != null)
        u.giveCard(el.item.id, (byte)-1);
    }
    for (int i = 0; i < reference.effects.size(); i++) {
      Skill s = (Skill)reference.effects.elementAt(i);
      if (s != null)
        u.effects.addElement(s);
    }
    // resetTurn then refills energy and food to their caps and picks a card.
    resetTurn(u);
    return u;
  }
}
