/*
 * Runs one event script at a time out of the scripts loaded for an event group. loadScripts opens
 * the group's resource, reads its flag count and then either every script or a single one. Each
 * frame, updateAll gives the current script's steps the event type, drops steps that become
 * disabled and, once the script turns inactive, moves to the next index, reloading that script
 * alone when its slot is empty. All state is static, so only one group is held at a time.
 */
import java.io.DataInputStream;

public final class EventScript {

   public ScriptStep[] steps;
   public boolean active = true;

   public static boolean waiting = false;

   public static EventScript[] scripts;
   public static byte current;
   public static byte group;

   static byte[] flags;

   public static final void resetWait() {
      waiting = false;

      // Only the current script is checked; an index out of range or an empty slot leaves waiting
      // false.
      if (current >= 0 && current < scripts.length && scripts[current] != null) {
         scripts[current].checkWait();
      }
   }

   public final void update(byte eventType) {
      for (int i = 0; i < steps.length; i++) {
         if (steps[i] != null) {
            steps[i].refreshEntry(eventType);

            // A step that turns disabled is nulled so that later passes skip it.
            if (!steps[i].enabled) {
               steps[i] = null;
            }
         }
      }
   }

   public final void checkWait() {
      for (int i = 0; i < steps.length; i++) {
         // One paused step is enough to set waiting; this method never clears it, which resetWait
         // does first.
         if (steps[i] != null && steps[i].paused) {
            waiting = true;
            return;
         }
      }
   }

   private static final EventScript readScript(DataInputStream dis) {
      try {
         EventScript script = new EventScript();
         // The step count is a signed byte; a negative count throws, and the catch returns null.
         script.steps = new ScriptStep[dis.readByte()];

         for (int i = 0; i < script.steps.length; i++) {
            script.steps[i] = ScriptStep.read(dis, script);
         }

         return script;
      } catch (Exception ex) {
         return null;
      }
   }

   public static final void setFlag(int index, byte value) {
      if (flags == null) return;

      // Indices outside the flags array are ignored.
      if (index >= 0 && index < flags.length) {
         flags[index] = value;
      } else {
         return;
      }
   }

   public static final void tick() {
      // -1 means events of every type.
      updateAll((byte) -1);
   }

   public static final void updateAll(byte eventType) {
      if (scripts == null) return;

      if (current >= 0 && current < scripts.length) {
         if (scripts[current] != null) {
            scripts[current].update(eventType);

            if (!scripts[current].active) {
               scripts[current] = null;
               // current is a byte; once it reaches scripts.length, updateAll does nothing more.
               current++;
            }
         } else {
            // An empty slot loads only that index from the current group and keeps the existing
            // flags; readScripts then points current back at it.
            loadScripts(group, current, false);
         }
      }
   }

   private static final void readScripts(DataInputStream dis, int scriptIndex) throws Exception {
      scripts = new EventScript[dis.readByte()];
      current = 0;

      for (int i = 0; i < scripts.length; i++) {
         // Each script is prefixed by its size in bytes, so unwanted scripts are skipped without
         // parsing.
         short size = dis.readShort();

         if (scriptIndex == -1 || i == scriptIndex) {
            scripts[i] = readScript(dis);
         } else {
            dis.skipBytes(size);
         }
      }

      if (scriptIndex != -1) {
         current = (byte) scriptIndex;
      }
   }

   public static final void loadScripts(int eventId, int scriptIndex, boolean clearFlags) {
      group = (byte) eventId;

      try {
         DataInputStream dis = null;

         if (eventId == -1) {
            dis = new DataInputStream(Layout.openResource("world.e"));  // Load "world.e"
         } else {
            dis = new DataInputStream(Layout.openResource("ev" + eventId));
         }

         // The flag count is always read so that the stream stays aligned, but flags is replaced
         // only when clearFlags is set.
         int flagCount = dis.readByte();

         if (clearFlags) {
            flags = new byte[flagCount];
         }

         readScripts(dis, scriptIndex);
         dis.close();
      } catch (Exception ex) {
        {}  // No-op on error
      }
   }

   public static final void loadEvent(int eventId) {
      // Index -1 loads every script in the group and starts with fresh flags.
      loadScripts(eventId, -1, true);
   }

   public static final void clear() {
      waiting = false;
      scripts = null;
      current = 0;
      ScriptEvent.pendingQueue.removeAllElements();
      // group and flags are left as they are.
      System.gc();
   }
}
