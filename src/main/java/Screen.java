/*
 * Screens subclass this and override its empty onShow, update, onHide and paint hooks. Each
 * instance records the screen size and centre from the static engine, so engine must be set before
 * any screen is built. Static helpers share one string table loaded from a resource. They look
 * strings up with a fallback, substitute %U placeholders and wrap text to a pixel width.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//base screen system and text helpers
public class Screen {
   public int screenWidth = engine.getWidth(); 
   public int screenHeight;
   public int centerX;
   public int centerY;
   public static Layout engine;
   public static String[] strings;

   public Screen() {
      this.screenHeight = engine.getHeight();
      this.centerX = this.screenWidth >> 1;
      this.centerY = this.screenHeight >> 1;
   }

   public void onShow() {
   }

   public void update() throws Exception {
   }

   public void onHide() {
   }

   public void paint(Graphics g) {
   }

   //splits text into lines no wider than maxWidth, breaking at newlines, spaces and wide characters
   public static final String[] wrapText(String text, int maxWidth, Font font) {
      // Null or empty text yields one empty line, so callers always get at least one entry.
      if (text != null && !text.equals("")) {
         Vector lines = new Vector();
         int lineStart = 0;
         int length = text.length();
         String line = null;
         int end;

         // Each outer pass builds one line from lineStart. The inner loop extends it word by word
         // through findWordBreak until it would be too wide, reaches a newline or reaches the end.
         do {
            end = lineStart;
            int newline = text.indexOf(10, end);

            do {
               int prevEnd = end;
               String prevLine = line;
               end = findWordBreak(text, end);
               if (newline > -1 && newline < end) {
                  end = newline;
               }

               line = text.substring(lineStart, end);
               if (font.stringWidth(line) > maxWidth) {
                  // A first word too wide on its own is cut to the longest prefix that fits.
                  // Otherwise the line falls back to the last break that fitted.
                  if (prevEnd == lineStart) {
                     for(int cut = line.length() - 1; cut > 0; --cut) {
                        String part = line.substring(0, cut);
                        if (font.stringWidth(part) <= maxWidth) {
                           end = prevEnd + cut;
                           line = part;
                           break;
                        }
                     }
                  } else {
                     end = prevEnd;
                     line = prevLine;
                  }
                  break;
               }

               // A newline ends the line and is skipped, so it does not start the next one.
               if (end == newline) {
                  ++end;
                  break;
               }
            } while(end < length);

            lines.addElement(line);
            lineStart = end;
         } while(end < length);

         String[] result = new String[lines.size()];
         lines.copyInto(result);
         return result;
      } else {
         String[] result = new String[1];
         result[0] = "";
         return result;
      }
   }

   private static final int findWordBreak(String text, int start) {
      // A wide character forms a break by itself, so such text can wrap after any of its
      // characters.
      if (isWideChar(text.charAt(start))) {
         return start + 1;
      } else {
         int space = 0;

         while((space = text.indexOf(32, start)) == 0) {
            ++start;
         }

         // A break falls just after the next space, which stays on the current line, or at the end
         // of the text. A wide character before that point breaks earlier, right before it.
         int end;
         if (space == -1) {
            end = text.length();
         } else {
            end = space + 1;
         }

         for(int i = start + 1; i < end; ++i) {
            if (isWideChar(text.charAt(i))) {
               return i;
            }
         }

         return end;
      }
   }

   private static final boolean isWideChar(int ch) {
      // Characters in these three fixed code-point ranges count as wide.
      return ch >= 11904 && ch < '\uac00' || ch >= '\uf900' && ch < '\ufb00' || ch >= 65280 && ch < 65504;
   }

   public static final void loadStrings(String path, boolean flag) throws Exception {
      InputStream resource = "".getClass().getResourceAsStream(path);
      DataInputStream in = new DataInputStream(resource);
      // The resource starts with an int count, followed by that many UTF strings.
      strings = new String[in.readInt()];
      int count = strings.length;

      for(int i = 0; i < count; ++i) {
         strings[i] = in.readUTF();
      }

      in.close();
   }

   public static final String buildResourceKey(String name, int color) {
      // Example: name "x" with color 3 gives "/c3/ix/c".
      return (new StringBuffer()).append("/c").append(color).append("/i").append(name).append("/c").toString();
   }

   public static final String getString(int index) {
      return getString(index, false);
   }

   public static final String getString(int index, boolean flag) {
      if (index < strings.length) {
         return strings[index];
      } else {
         // An index past the table yields "?: " followed by the index, for example "?: 40",
         // instead of failing.
         return (new StringBuffer()).append("?: ").append(index).toString();
      }
   }

   public static final String formatString(int index, String[] args) {
      String result = new String(getString(index));

      // Each pass replaces only the first remaining %U, so arguments fill placeholders in order:
      // "%U hits %U" with A and B gives "A hits B".
      for(int i = 0; i < args.length; ++i) {
         result = replaceAll(result, "%U", args[i], false);
      }

      return result;
   }

   public static final String formatString(int index, String arg) {
      boolean all = false;
      return replaceAll(getString(index), "%U", arg, all);
   }

   public static final String replaceAll(String source, String target, String replacement, boolean all) {
      String result = source;

      int found;
      while((found = result.indexOf(target)) != -1) {
         result = (new StringBuffer()).append(result.substring(0, found)).append(replacement).append(result.substring(found + target.length())).toString();
         // When all is false, only the first match is replaced.
         if (!all) {
            break;
         }
      }

      return result;
   }

   public static final int countOccurrences(String text, String token) {
      int count = 0;
      int from = 0;
      int tokenLength = token.length();

      int found;
      while((found = text.indexOf(token, from)) != -1) {
         // The search resumes after each match, so matches do not overlap: "aa" occurs once in
         // "aaa".
         from = found + tokenLength;
         ++count;
      }

      return count;
   }

   public static final boolean isBetween(int start, int end, int min, int max) {
      // True when start..end overlaps min..max, with strict bounds: (5,10,8,20) is true and
      // (5,8,8,20) is false.
      return end > min && start < max;
   }
}
