/*
 * Item definitions are kept in one shared static table of 200 slots, filled from a data stream.
 * readStrings must run first, because readEntry looks up each name and description by its byte
 * index into the string list that readStrings loads.
 */
import java.io.DataInputStream;

//item definition table
public final class ItemDef {
   public byte index;
   public String name;
   public String description;
   public byte category;
   public byte level;
   public static ItemDef[] table = new ItemDef[200];
   private static String[] strings;

   public ItemDef() {
      this.name = "";
      this.description = "";
   }

   public static final ItemDef getById(byte id) {
      try {
         // Masking maps the signed byte to 0..255. Ids of 200 or more raise an index exception,
         // which is returned as null.
         return table[id & 255];
      } catch (Exception e) {
         return null;
      }
   }

   public static final void readStrings(DataInputStream in) {
      try {
         byte count = in.readByte();
         strings = new String[count];

         for(int i = 0; i < count; ++i) {
            strings[i] = in.readUTF();
         }
      } catch (Exception e) {
      }

   }

   public static final ItemDef readEntry(DataInputStream in) {
      try {
         ItemDef entry = new ItemDef();
         entry.index = in.readByte();
         byte nameIndex = in.readByte();
         byte descriptionIndex = in.readByte();
         entry.name = strings[nameIndex];
         entry.description = strings[descriptionIndex];
         entry.level = in.readByte();
         entry.category = in.readByte();
         // The entry is stored under its own index and replaces any earlier entry there.
         table[entry.index & 255] = entry;
         return entry;
      } catch (Exception e) {
         return null;
      }
   }
}
