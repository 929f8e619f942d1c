/*
 * Holds one skill's data as read from a binary stream, and a static table of loaded skills indexed
 * by id. read fills the fields in stream order and registers the skill in all, where byId finds
 * it. The instance helpers test whether a skill applies to a piece of equipment, check flag bits
 * and fetch the icon from the battle screen's skill sprite sheet.
 */
import java.io.DataInputStream;

public final class Skill {

   public static BattleScreen game;

   public byte id;
   public byte sheetIndex;

   public String name = "";
   public String description = "";

   public byte apCost;
   public byte power;
   public byte unlockTurn;
   public byte cooldown;
   public byte hitRate;
   public byte accuracy;
   public byte critRate;
   public byte evasion;

   public byte speed;
   public byte level;
   public byte priority;
   public byte target;

   public byte[] elementIds;

   public int flags;

   /**
    * Ids must lie in 0..79: read returns null when storing an id outside that range throws, and
    * byId gives null for an id that was never loaded.
    */
   public static Skill[] all = new Skill[80];


   public final boolean isTargetOf(Equipment eq) {
      if (eq == null) return false;

      if (elementIds == null) return false;

      for (int i = 0; i < elementIds.length; i++) {
         // Matching uses the type of the equipment's item; a skill with no element list matches
         // nothing.
         if (elementIds[i] == eq.item.type) return true;
      }

      return false;
   }

   public final boolean hasFlag(int bit) {
      // bit is a position 0..31 in flags; bit 3, for example, tests mask 8.
      return (flags & 1 << bit) != 0;
   }

   public final Sprite getIcon() {
      if (game.skillSprites == null) return null;

      // Returns null when the sheet isn't loaded or sheetIndex falls outside its frames.
      if (sheetIndex >= 0 && sheetIndex < game.skillSprites.frames.length) {
         return game.skillSprites.frames[sheetIndex];
      } else {
         return null;
      }
   }

   public static final Skill byId(int id) {
      return all[id];
   }

   public static final Skill read(DataInputStream dis) {
      try {
         Skill skill = new Skill();

         skill.id = dis.readByte();
         skill.sheetIndex = dis.readByte();
         skill.name = Layout.readString(dis);
         skill.description = Layout.readString(dis);

         skill.apCost = dis.readByte();
         // The stream order differs from the field order: unlockTurn comes before power, and
         // target before priority.
         skill.unlockTurn = dis.readByte();
         skill.power = dis.readByte();
         skill.cooldown = dis.readByte();
         skill.hitRate = dis.readByte();
         skill.accuracy = dis.readByte();
         skill.critRate = dis.readByte();
         skill.evasion = dis.readByte();
         skill.speed = dis.readByte();
         skill.level = dis.readByte();
         skill.target = dis.readByte();
         skill.priority = dis.readByte();
         skill.flags = dis.readInt();
         // A length byte precedes the element ids.
         skill.elementIds = new byte[dis.readByte()];
         dis.read(skill.elementIds);
         // Registration happens only after every field has been read, so a failed read leaves all
         // unchanged.
         all[skill.id] = skill;

         return skill;
      } catch (Exception ex) {
         return null;
      }
   }

   public final String getCostText() {
      // Format: "AP消耗 <cost>" + "\n" + description
      String text = "AP\u6d88\u8017 " + Screen.buildResourceKey(apCost + "", 6816541);
      text += "\n" + description;
      return text;
   }
}
