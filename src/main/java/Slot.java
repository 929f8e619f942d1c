/*
 * Loads named slots from a stream into a static table of 15. Each slot refers to an ItemData cache
 * array listing item ids, which getItems turns into fresh Equipment instances. locationPoints is a
 * flat table of pairs read by getTableValue, and findNextSlot walks the first five slots as a ring
 * using slotFlag.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class Slot {
  public static final short[] locationPoints = {4, 1, 4, 20, 4, 39, 4, 58, 80, 58, 62, 27, 38, 64, 78, 17, 60, 16, 109, 33, 13, 53,
      67, 47, 13, 37, 13, 14, 10, 9};
  public static Slot[] slots = new Slot[15];
  String slotName;
  byte slotId;
  byte slotFlag;
  byte[] slotItems;
  public static Vector pendingItems = null;

  public static final boolean isInRange(byte value) {
    // 50 is included and 80 is excluded.
    return (value >= 50) && (value < 80);
  }

  public static final String getName(byte id) {
    Slot slot = getSlot(id);
    return slot != null ? slot.slotName : "";
  }

  public static final int getTableValue(int row, byte column) {
    // Each row is two entries wide: row 3, column 1 reads index 7, which is 58.
    return locationPoints[((row << 1) + column)];
  }

  public static final Slot getSlot(byte id) {
    try {
      // The id is masked to 0..255, and an index past the 15 entries is caught, returning null.
      return slots[(id & 0xFF)];
    } catch (Exception e) {
    }
    return null;
  }

  // steps through the first five slots, wrapping around, until one with a set flag is found
  public static final int findNextSlot(int step, int index) {
    // If nothing flagged is found the loop stops back at start and returns it. For example, with
    // step 1 from index 3 and only slot 0 flagged, the walk goes to 4, wraps past 5 to 0, and
    // returns 0.
    int start = index;
    do
      if ((index += step) < 0) {
        index = 4;
      } else if (index >= 5) {
        if (start < 0) {
          return -1;
        }
        index = 0;
      }
    while ((index != start) && ((slots[index] == null) || (slots[index].slotFlag == 0)));

    return index;
  }

  public static final void resetFlags() {
    for (int i = 0; i < 15; i++)
      if (slots[i] != null)
        slots[i].slotFlag = 0;
  }

  public static final Vector getItems(byte id) {
    Vector list = new Vector();
    Slot slot = getSlot(id);
    if (slot == null) {
      return list;
    }
    if (slot.slotItems != null)
      for (int i = 0; i < slot.slotItems.length; i++) {
        // A negative id makes create return null, and that entry is skipped.
        Equipment equipment = Equipment.createDefault(slot.slotItems[i]);
        if (equipment != null)
          list.addElement(equipment);
      }
    return list;
  }

  public static final Slot readSlot(DataInputStream stream) {
    try {
      Slot slot = new Slot();
      slot.slotId = stream.readByte();
      byte itemsKey = stream.readByte();
      // The slot keeps the cache's own array, so loadCachedData must run first or slotItems stays
      // null.
      slot.slotItems = ItemData.getCachedData(itemsKey);
      slot.slotName = Layout.readString(stream);
      slots[slot.slotId] = slot;
      return slot;
    } catch (Exception e) {
    }
    return null;
  }
}
