/*
 * Reads item definitions from a binary stream into a static table of 120 entries indexed by id,
 * plus a side table of byte arrays keyed by a byte. Each call to readItem or loadCachedData
 * consumes one record, so callers repeat them to load a whole list. getItem only indexes the
 * table: it yields null for ids never loaded and throws for negative ids.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

public final class ItemData {
  public byte[] stats;
  public byte[] altStats;
  public static ItemData[] items = new ItemData[120];
  public byte id;
  public byte type;
  public String name = "";
  public String description = "";
  public byte category;
  public byte subtype;
  public short price;
  public byte bonusKind;
  public byte bonus;
  public byte level;
  public byte flags;
  public static Hashtable cachedData = new Hashtable();

  public static final ItemData getItem(byte id) {
    return items[id];
  }
  /**
   * Bit numbers count from the lowest bit, so hasFlag(2) tests the value 4.
   */
  public final boolean hasFlag(int bit) { return (this.flags & 1 << bit) != 0; }
  public final boolean hasStats() { return this.stats != null; }

  /**
   * The read order below is the record layout, and stats and altStats are mutually exclusive. Any
   * exception, including a truncated stream or an id outside the table, makes the method return
   * null.
   */
  public static final ItemData readItem(DataInputStream stream)
  {
    try {
      ItemData item = new ItemData();
      item.id = stream.readByte();
      item.type = stream.readByte();
      item.name = Layout.readString(stream);
      item.description = Layout.readString(stream);
      item.category = stream.readByte();
      item.subtype = stream.readByte();
      item.level = stream.readByte();
      item.price = stream.readShort();
      item.bonusKind = stream.readByte();
      item.bonus = stream.readByte();

      // a zero marker means the full twelve-byte stat block follows
      int marker = stream.readByte();
      if (marker == 0) {
        item.stats = new byte[12];
        stream.readFully(item.stats);
      } else {
        item.altStats = new byte[6];
        stream.readFully(item.altStats);
      }

      item.flags = stream.readByte();

      // The item is stored only after the whole record has been read, so a failed read leaves the
      // table unchanged.
      items[item.id] = item;
      return item;
    } catch (Exception e) {
    }
    return null;
  }

  public static final byte[] getCachedData(byte key)
  {
    // A key that was never loaded gives null.
    return (byte[])cachedData.get(new Byte(key));
  }

  public static final void loadCachedData(DataInputStream stream) {
    try {
      int key = stream.readByte();
      // The length is a signed byte, so a stored length above 127 becomes negative. Creating the
      // array then throws, the exception is swallowed, and nothing is cached.
      int length = stream.readByte();

      byte[] data = new byte[length];
      stream.readFully(data);
      cachedData.put(new Byte((byte)key), data);
    } catch (Exception e) {
    }
  }
}
