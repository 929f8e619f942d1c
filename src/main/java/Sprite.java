/*
 * Wraps an Image, or a rectangle of one, with a draw offset and a drawRegion transform, and offers
 * static helpers that load PNG images and rewrite a PNG's PLTE chunk. Sheet cells come from the
 * cell constructor and transformed copies from the flags constructor. align then positions
 * unclipped sprites within a frame. Drawing uses drawRegion whenever a source rectangle or
 * transform applies, and drawImage otherwise. The PNG helpers grey the palette on request and
 * recompute the chunk CRC so the bytes still match.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  public Image image;
  private boolean clipped = false;
  private int srcX;
  private int srcY;
  public int width;
  public int height;
  public int x;
  public int y;
  public int transform;

  public Sprite(Sprite src, int col, int row, int cellWidth, int cellHeight)
  {
    this.image = src.image;
    this.width = cellWidth;
    this.height = cellHeight;
    // The cell origin is offset by the source's own origin, so column 2 of 16-pixel cells in a
    // source at srcX 0 starts at 32.
    this.srcX = (col * cellWidth + src.srcX);
    this.srcY = (row * cellHeight + src.srcY);
    this.clipped = true;
  }

  public Sprite(Sprite src, int flags)
  {
    this.image = src.image;
    this.width = src.width;
    this.height = src.height;
    this.x = src.x;
    this.y = src.y;
    this.srcX = src.srcX;
    this.srcY = src.srcY;
    this.clipped = src.clipped;
    this.transform = 0;
    // Only the lowest set flag counts: flags 0x3 gives transform 2, and the 0x2 bit is ignored.
    if ((flags & 0x1) != 0) {
      this.transform = 2;
      return;
    }
    if ((flags & 0x2) != 0) {
      this.transform = 1;
      return;
    }
    if ((flags & 0x4) != 0) {
      this.transform = 6;
      return;
    }
    if ((flags & 0x8) != 0) {
      this.transform = 3;
      return;
    }
    if ((flags & 0x10) != 0)
      this.transform = 5;
  }

  private Sprite(String name)
    throws Exception
  {
    if (this.image == null)
      this.image = loadImage(name);
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
  }

  private Sprite(String name, int mode, byte[] data)
    throws Exception
  {
    if (this.image == null)
    {
      // Mode -2 means no palette processing: given bytes are decoded directly, otherwise the image
      // is loaded by name.
      if (mode != -2) {
        this.image = loadImageProcessed(name, mode);
      }
      else if (data != null)
        this.image = Image.createImage(data, 0, data.length);
      else {
        this.image = loadImage(name);
      }
    }
    // A failed load leaves image null, so getWidth throws here and create returns null.
    this.width = this.image.getWidth();
    this.height = this.image.getHeight();
  }

  public static final Sprite create(String name, int mode)
  {
    return create(name, mode, null);
  }

  public static final Sprite create(String name, int mode, byte[] data)
  {
    try
    {
      return new Sprite(name, mode, data);
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public static final Sprite create(String name)
  {
    try
    {
      return new Sprite(name);
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public final void align(int flags, int areaW, int areaH)
  {
    if (this.clipped)
      return;
    // Bits 1, 4 and 8 select horizontal placement and bits 2, 16 and 32 vertical placement,
    // matching the Graphics anchor constants.
    int horizontal = flags & 0xD;
    int vertical = flags & 0x32;
    // A mirrored sprite swaps left with right, and a vertically flipped one swaps top with bottom,
    // so alignment follows the image as drawn.
    if (this.transform == 2)
    {
      if ((horizontal & 0x4) != 0)
        horizontal = 8;
      else if ((horizontal & 0x8) != 0)
        horizontal = 4;
    }
    else if (this.transform == 1)
    {
      if ((vertical & 0x10) != 0)
        vertical = 32;
      else if ((vertical & 0x20) != 0)
        vertical = 16;
    }
    int combined;
    if (((combined = horizontal | vertical) & 0x8) != 0) {
      // Right alignment mirrors the current x inside the area: areaW 32, x 0 and width 20 give 12.
      // Centring ignores x: (32 - 20) >> 1 gives 6.
      this.x = (areaW - this.x - this.width);
    } else if ((combined & 0x1) != 0) {
      this.x = (areaW - this.width >> 1);
    }
    if ((combined & 0x20) != 0) {
      this.y = (areaH - this.height);
    } else if ((combined & 0x2) != 0)
      this.y = (areaH - this.height >> 1);
  }

  public final void move(int dx, int dy)
  {
    this.x += dx;
    this.y += dy;
  }

  public final void draw(Graphics graphics, int x, int y)
  {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    drawAnchored(graphics, x, y, 20);
  }

  public final void drawAnchored(Graphics graphics, int x, int y, int anchor)
  {
    if (this.image == null)
      return;
    // drawImage cannot crop or transform, so either case needs drawRegion.
    if ((this.clipped) || (this.transform != 0)) {
      graphics.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, this.transform, x + this.x, y + this.y, anchor);
      return;
    }
    graphics.drawImage(this.image, x + this.x, y + this.y, anchor);
  }

  public static final void processPng(byte[] png)
  {
    applyPngFilter(png, -2, true);
  }

  // Locates the PLTE chunk, optionally converts it to grayscale (mode -1) and rewrites its CRC
  public static final void applyPngFilter(byte[] png, int mode, boolean keepColor)
  {
    try
    {
      int typeOffset = 0;
      int crc = -1;
      // The first byte run spelling the PLTE type anywhere in the array is taken as the chunk.
      for (int i = 0; i < png.length - 3; i++)
      {
        if ((png[i] != 80) || (png[(i + 1)] != 76) || (png[(i + 2)] != 84) || (png[(i + 3)] != 69))
          continue;
        typeOffset = i;
        break;
      }
      // The CRC starts at all ones and covers the four type bytes, then the palette data.
      for (int i = 0; i < 4; i++)
        crc = crcUpdate(png[(typeOffset + i)], crc);
      // This is the big-endian chunk length just before the type. If no PLTE is found, typeOffset
      // stays 0, this index is negative, the exception is swallowed and nothing is written.
      int length = (png[(typeOffset - 4)] & 0xFF) << 24 | (png[(typeOffset - 3)] & 0xFF) << 16 | (png[(typeOffset - 2)] & 0xFF) << 8 | png[(typeOffset - 1)] & 0xFF;
      // Entries are three bytes each. With keepColor set, only the CRC is recomputed, and modes
      // other than -1 leave the colours unchanged.
      for (int i = 0; i < length; i += 3)
      {
        if (!keepColor) {
          int red = png[(typeOffset + 4 + i)] & 0xFF;
          int green = png[(typeOffset + 4 + i + 1)] & 0xFF;
          int blue = png[(typeOffset + 4 + i + 2)] & 0xFF;
          if (mode == -1) {
            // The grey level is the plain average: 200, 168 and 112 give 160.
            int gray = (red + green + blue) / 3;
            png[(typeOffset + 4 + i)] = (byte)gray;
            png[(typeOffset + 4 + i + 1)] = (byte)gray;
            png[(typeOffset + 4 + i + 2)] = (byte)gray;
          }
        }
        crc = crcUpdate(png[(typeOffset + 4 + i)], crc);
        crc = crcUpdate(png[(typeOffset + 4 + i + 1)], crc);
        crc = crcUpdate(png[(typeOffset + 4 + i + 2)], crc);
      }
      // The stored CRC is the inverted register, written big-endian right after the chunk data.
      int inverted = crc ^ 0xFFFFFFFF;
      png[(typeOffset + 4 + length)] = (byte)(inverted >> 24);
      png[(typeOffset + 4 + length + 1)] = (byte)(inverted >> 16);
      png[(typeOffset + 4 + length + 2)] = (byte)(inverted >> 8);
      png[(typeOffset + 4 + length + 3)] = (byte)inverted;
    }
    catch (Exception e)
    {
    }
  }

  // One byte step of the standard CRC-32 used by PNG chunks
  public static final int crcUpdate(byte value, int crc)
  {
    // Bits are processed least significant first with the reflected polynomial, as the PNG CRC
    // requires.
    int c = crc ^ value & 0xFF;
    for (int bit = 0; bit < 8; bit++) {
      if ((c & 0x1) != 0)
        c = c >>> 1 ^ 0xEDB88320;
      else
        c >>>= 1;
    }
    return c;
  }

  public static final Image loadImage(String name)
  {
    try
    {
      byte[] data;
      Image image;
      // Bytes found by Layout.findPakData take precedence over the resource of the same name.
      if ((data = Layout.findPakData(name + ".png")) == null)
        image = Image.createImage("/" + name + ".png");
      else
        image = Image.createImage(data, 0, data.length);
      return image;
    } catch (Exception e) {
    }
    return null;
  }

  public static final Image loadImageProcessed(String name, int mode)
  {
    byte[] data;
    try
    {
      if ((data = Layout.findPakData(name + ".png")) == null) {
        // Bytes from Layout.readPng are used when no pak data exists for the name.
        data = Layout.readPng(name);
      }
      // The filter runs on a copy, so the array returned by findPakData is not changed here.
      byte[] copy = new byte[data.length];
      System.arraycopy(data, 0, copy, 0, data.length);
      applyPngFilter(copy, mode, false);
      data = copy;
    }
    catch (Exception e)
    {
      return null;
    }
    return Image.createImage(data, 0, data.length);
  }

  static
  {
    short[][][] palettes = { { { 200, 168, 112 }, { 216, 184, 128 }, { 232, 200, 144 }, { 240, 216, 168 }, { 120, 88, 64 }, { 128, 104, 72 }, { 152, 128, 80 }, { 176, 152, 96 }, { 200, 184, 120 }, { 232, 224, 160 } }, { { 64, 136, 16 }, { 80, 152, 24 }, { 96, 168, 32 }, { 128, 184, 40 }, { 80, 64, 88 }, { 96, 72, 80 }, { 112, 80, 64 }, { 144, 112, 48 }, { 168, 128, 56 }, { 192, 152, 64 } }, { { 96, 64, 104 }, { 104, 80, 96 }, { 120, 88, 80 }, { 136, 104, 64 }, { 64, 56, 80 }, { 80, 72, 80 }, { 104, 96, 88 }, { 120, 128, 96 }, { 152, 160, 112 }, { 184, 192, 144 } } };

    byte[][] pairs = { { 0, 1 }, { 0, 2 } };
  }
}
