/*
 * Reads prototype records into a static registry of 100 entries by id. Each record holds an id, a
 * skipped byte, 16-bit flags, a kind, a length-prefixed data block and a name.
 */
import java.io.DataInputStream;

public final class Prototype {
  public byte id;
  public byte kind;
  public String protoName = "";
  public byte[] data;
  public short flags;
  public static Prototype[] registry = new Prototype[100];

  public final boolean hasFlag(int bit) {
    // Because flags is a short, bits 0 to 15 can be tested.
    return (this.flags & 1 << bit) != 0;
  }

  public static final Prototype getPrototype(byte id) {
    return registry[id];
  }

  public static final Prototype readPrototype(DataInputStream stream) {
    try {
      Prototype prototype = new Prototype();
      prototype.id = stream.readByte();
      // This byte is read only to keep the following fields aligned.
      stream.readByte();
      prototype.flags = stream.readShort();
      prototype.kind = stream.readByte();
      int length = stream.readByte();
      prototype.data = new byte[length];
      stream.readFully(prototype.data);
      prototype.protoName = Layout.readString(stream);
      registry[prototype.id] = prototype;
      return prototype;
    } catch (Exception e) {
    }
    return null;
  }
}
