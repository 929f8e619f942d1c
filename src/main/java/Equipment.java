/*
 * Wraps an item definition from ItemData with per-instance state: a level (shown as a quantity for
 * item types above 9), two scaling factors, and a durability counter. Instances come from create
 * or createDefault, which look up the ItemData and fill durability from stats[6]; reduceDurability
 * then lowers it unless purchase 12 is held. A static bag holds up to 20 instances, and describe
 * builds display text laid out by item type.
 */
import java.util.Vector;

public final class Equipment {
  ItemData item;
  byte level;
  byte bonusScale;
  byte hitScale;
  byte durability;
  public static Vector bag = new Vector();

  /**
   * With refill true, amount is ignored and durability is reset to stats[6] when a stat block
   * exists. Otherwise nothing changes while BattleScreen.hasPurchase(12) is true, and the result
   * is clamped at zero: durability 3 minus 5 gives 0.
   */
  public final void reduceDurability(int amount, boolean refill)
  {
    if (refill) {
      if (this.item.stats != null) {
        this.durability = this.item.stats[6];
      }
      return;
    }
    if (BattleScreen.hasPurchase(12)) {
      return;
    }
    this.durability -= amount;
    if (this.durability < 0)
      this.durability = 0;
  }

  /**
   * A negative stats[6] marks an item without a durability count, the same case describe shows as
   * "--".
   */
  public final boolean isUsable()
  {
    if (this.item.stats == null)
      return false;
    if (this.item.stats[6] < 0) {
      return false;
    }

    return true;
  }

  /**
   * Null or a bag already holding 20 entries returns false without adding anything; the same
   * instance can be added more than once.
   */
  public static final boolean addToBag(Equipment equipment) {
    if ((bag.size() >= 20) || (equipment == null)) {
      return false;
    }
    bag.addElement(equipment);
    return true;
  }

  public Equipment() {}

  /**
   * A count of -1 takes the item's category as the level. Durability is filled before level is
   * assigned.
   */
  private Equipment(byte itemId, byte count) {
    if (itemId < 0)
      return;
    this.item = ItemData.getItem(itemId);
    if (count == -1) {
      count = this.item.category;
    }
    reduceDurability(0, true);
    this.level = count;
  }

  public static final Equipment create(byte itemId, byte count) {
    if (itemId < 0) {
      return null;
    }
    return new Equipment(itemId, count);
  }

  public static final Equipment createDefault(byte itemId) {
    return create(itemId, (byte) -1);
  }

  public final byte getKind() {
    return this.item.type;
  }

  /**
   * Integer halving: price 25 sells for 12.
   */
  public static final int getSellPrice(Equipment equipment) {
    if (equipment == null) {
      return 1;
    }
    return equipment.item.price / 2;
  }

  public final int getAttack()
  {
    if (!this.item.hasStats()) {
      return 0;
    }
    // stats[0] is read unsigned, so a stored -56 counts as 200; with stats[8] = 3 and bonusScale 2
    // the result is 206.
    return (this.item.stats[0] & 0xFF) + this.item.stats[8] * this.bonusScale;
  }

  public final int getHitRate() {
    if (!this.item.hasStats()) {
      return 0;
    }
    // Each hitScale step adds 5: stats[1] 60 with hitScale 2 gives 70.
    return this.item.stats[1] + 5 * this.hitScale;
  }

  public final String describe(boolean withPrice)
  {
    String str = "";
    if (withPrice) {
      str = str + "价格 " + Screen.buildResourceKey(this.item.price + "", 6816541) + "  " + "等级" + Screen.buildResourceKey(this.item.level + "", 6816541) + "\n";
    }

    // Types up to 8 show attack times stats[2], hit rate, the stats[4]-stats[5] range, AP from
    // subtype, stats[3] and durability. Type 9 shows a stat bonus, and any other type shows the
    // level as a quantity.
    if (this.item.type <= 8) {
      str = str + "攻 " + Screen.buildResourceKey(getAttack() + "x" + this.item.stats[2], 6816541) + "  ";
      str = str + "命 " + Screen.buildResourceKey(getHitRate() + "", 6816541) + "  ";
      str = str + "射 " + Screen.buildResourceKey(this.item.stats[4] + "-" + this.item.stats[5], 6816541) + "  \n";
      str = str + "AP消耗 " + Screen.buildResourceKey(this.item.subtype + "", 6816541) + "   重 " + Screen.buildResourceKey(this.item.stats[3] + "", 6816541) + "   装填 ";
      if (this.item.stats[6] < 0)
        str = str + Screen.buildResourceKey("--", 6816541);
      else {
        str = str + Screen.buildResourceKey(this.durability + "", 6816541);
      }
    } else if (this.item.type <= 9) {
      str = str + Unit.getStatName(this.item.bonusKind);
      // A positive bonus gets an explicit "+" and the highlight wrapper; zero or negative values
      // are appended bare, so the minus sign comes from the number itself.
      if (this.item.bonus > 0)
        str = str + Screen.buildResourceKey("+" + this.item.bonus, 6816541);
      else {
        str = str + this.item.bonus;
      }
      str = str + "\n";
      str = str + "AP消耗 " + Screen.buildResourceKey(this.item.subtype + "", 6816541) + "重 " + Screen.buildResourceKey(this.item.stats[3] + "", 6816541);
    } else {
      str = str + "数量 " + Screen.buildResourceKey(this.level + "", 6816541) + "  ";
      str = str + "AP消耗 " + Screen.buildResourceKey(this.item.subtype + "", 6816541);
    }
    str = str + "\n" + this.item.description;
    return str;
  }
}
