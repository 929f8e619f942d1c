/*
 * Plays frame animations loaded from ".spr" resources. frameParts lists the drawing parts of each
 * frame, and sequences lists frame and hold-tick pairs after a two-byte header whose first byte is
 * the id matched by indexOf. Both arrays are cached per resource name in two static tables, so
 * instances of one name share them. update steps through the selected sequence on a timer, counts
 * down repeats and then runs pendingAction; draw blits each part using a five-byte clip record
 * from Assets.fileBytes.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation extends Sprite2 {
  public byte currentFrame;
  public byte holdTicks;
  public byte[][] frameParts;
  public byte pendingAction = -1;
  public byte effectType;
  Unit target;
  public byte variant = 0;
  public boolean looping;
  public boolean holdLast;

  public static Hashtable frameCache = new Hashtable();
  public static Hashtable infoCache = new Hashtable();

  public SpriteAnimation(String name, byte variant) {
    super(0, 0);
    reset();
    this.variant = variant;
    load(name);
    this.frameDelay = 1;
  }

  public final void setIndex(int index) {
    if (index < 0) {
      return;
    }

    // The old frameHeight is copied into frameWidth first, so frameWidth keeps the previous
    // sequence index, which update restores through setIndex(frameWidth). Starting sequenceIndex
    // at 2 skips the header.
    this.frameWidth = this.frameHeight;
    this.frameHeight = index;
    selectSequence(index, false);
    this.sequenceIndex = 2;
    this.holdTicks = 0;
  }

  public final void playEffect(Unit unit, Equipment equipment, byte effect, boolean flag) {
    byte index = mapEffectId(unit, equipment, effect, flag);
    if (index < 0) {
      return;
    }

    setIndex(index);
  }

  public static final SpriteAnimation createAt(int x, int y, byte effectId)
  {
    // Resource "99" is loaded with variant 0; a repeatCount of 1 plays once, and removeWhenDone
    // stops the animation after that.
    SpriteAnimation anim = new SpriteAnimation(String.valueOf(99), (byte)0);

    // If no sequence has this id, index is -1 and setIndex leaves the sequence unselected.
    byte index = anim.indexOf(effectId);

    anim.setIndex(index);

    anim.repeatCount = 1;
    anim.setOffset(x + 12, y + 24);
    anim.removeWhenDone = true;
    return anim;
  }

  /**
   * Effect 3 maps the equipment's kind and returns -1 for null equipment. An unlisted effect or
   * kind leaves id at -1, which still goes through indexOf, so the result is -1 unless some
   * sequence header holds -1.
   */
  public final byte mapEffectId(Unit unit, Equipment equipment, byte effect, boolean flag) {
    int id = -1;
    try
    {
      switch (effect)
      {
      case 5:
        id = 11;
        break;
      case 0:
        id = 0;
        break;
      case 1:
        id = 1;
        break;
      case 2:
        id = 12;
        break;
      case 3:
        if (equipment == null) {
          return -1;
        }
        switch (equipment.getKind())
        {
        case 0:
          id = 2;
          break;
        case 1:
        case 2:
          id = 3;
          break;
        case 3:
          id = 5;
          break;
        case 4:
          id = 9;
          break;
        case 5:
          id = 10;
          break;
        case 6:
          id = 4;
          break;
        case 7:
          id = 7;
          break;
        case 8:
          id = 6;
          break;
        case 9:
          id = 11;
        }

        break;
      case 4:
        id = 8;
      }
    } catch (Exception e) {
      id = -1;
    }

    return indexOf(id);
  }

  /**
   * Linear search in which the first matching sequence wins.
   */
  public final byte indexOf(int id) {
    int count = this.sequences.length;

    for (int i = 0; i < count; i++) {
      if (getFirstByte(this.sequences[i]) == id) {
        return (byte)i;
      }
    }
    return -1;
  }

  /**
   * After the last pair the index wraps to 2, so sequenceIndex equal to 2 right after a step means
   * a loop just finished, which update checks.
   */
  public final void nextFrame() {
    this.currentFrame = this.sequence[(this.sequenceIndex++)];
    this.holdTicks = this.sequence[(this.sequenceIndex++)];
    if (this.sequenceIndex >= this.sequence.length)
      this.sequenceIndex = 2;
  }

  public final int frameCount()
  {
    // Counts the pairs consumed in the current loop: sequenceIndex 6 gives 2.
    return (this.sequenceIndex - 2) / 2;
  }

  public final byte getFirstByte(byte[] data) {
    return data[0];
  }
  public final byte getFrameTwo() { return this.sequence[1]; }

  public final void update() {
    if (!this.running) {
      return;
    }
    // The timer is incremented before the check. With frameDelay 1 and holdTicks 3, the frame
    // advances on the third update.
    this.timer += 1;
    if (this.shakeTimer >= 0) {
      this.shakeTimer -= 1;
    }
    setOffset(this.offsetX + this.xAmplitude, this.offsetY + this.yAmplitude);
    this.yOffset += this.velocity;

    // A repeatCount of 0 freezes frame stepping, and a negative one loops without counting down.
    // Repeats are counted only while state is 0.
    if (this.repeatCount != 0) {
      if (this.timer >= this.holdTicks + this.frameDelay - 1)
      {
        nextFrame();
        if ((this.state == 0) && 
          (this.sequenceIndex == 2) && (this.repeatCount > 0)) {
          this.repeatCount -= 1;
          if (this.repeatCount <= 0) {
            // Actions 8 and 2 return to the previously selected sequence and loop it forever.
            // Action 2 also reports the target's death.
            if (this.pendingAction == 8) {
              setIndex(this.frameWidth);
              this.repeatCount = -1;
            } else if (this.pendingAction == 2) {
              setIndex(this.frameWidth);
              this.repeatCount = -1;
              UnitOrder.onDeath(this.target);
            }
            this.pendingAction = -1;
            if (this.removeWhenDone) {
              this.running = false;
            }
          }
        }
        this.timer = 0;
      }
    }
  }

  public final void draw(Graphics graphics, int x, int y) {
    if ((!this.visible) || (!this.running))
      return;
    x += this.offsetX;
    y += this.offsetY;
    if (this.shakeTimer > 0) {
      // Horizontal jitter alternates between -2 and +2 with the parity of shakeTimer.
      int jitter = (this.shakeTimer & 0x1) == 0 ? -2 : 2;
      x += jitter;
      y += Layout.nextRandom() % 2;
    }

    int transform = 0;
    switch (this.effectType) {
    case 1:
      transform = 2;
    }

    byte[] parts = this.frameParts[this.currentFrame];
    int length = parts.length;

    // each part is four bytes: clip index (high, low), x offset, y offset
    for (int pos = 0; pos < length; ) {
      int hi = parts[(pos++)];
      int lo = parts[(pos++)];
      int dx = parts[(pos++)];
      int dy = parts[(pos++)];
      // The clip index is a 16-bit value built from two bytes: hi 1, lo 2 gives 258, whose record
      // starts at byte 1290. srcX and srcY are read unsigned, width and height signed, and the
      // fifth byte is the image index.
      int index = (0xFF & hi) << 8 | lo & 0xFF;
      index *= 5;
      int srcX = toUnsigned(Assets.fileBytes[(index++)]);
      int srcY = toUnsigned(Assets.fileBytes[(index++)]);
      int width = Assets.fileBytes[(index++)];
      int height = Assets.fileBytes[(index++)];
      index = Assets.fileBytes[index];
      Image image = null;
      if (this.variant > 0) {
        // Each variant step moves 400 entries further into Assets.images.
        index += this.variant * 400;
      }
      switch (this.effectType) {
      case 1:
        // For mirrored drawing (drawRegion transform 2 is a mirror) the offset is flipped around
        // the anchor: dx 4 with width 10 becomes -14.
        dx = -dx - width;
        image = Assets.images[index];
        if (image == null) {
          continue;
        }
        break;
      default:
        image = Assets.images[index];
      }
      if (image == null)
        continue;
      // Anchor 20 is TOP|LEFT, so x + dx, y + dy is the part's top-left corner.
      graphics.drawRegion(image, srcX, srcY, width, height, transform, x + dx, y + dy, 20);
    }
  }

  // drops cached sprites whose ids are 200 or higher
  public static final void clearCache()
  {
    // Keys are parsed as integers, so a non-numeric resource name would throw
    // NumberFormatException out of this method.
    Enumeration keys = frameCache.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      int id = Integer.parseInt(key);
      if (id >= 200)
      {
        frameCache.remove(key);
        infoCache.remove(key);
      }
    }
  }

  public final void load(String name) {
    byte[][] cached = (byte[][])frameCache.get(name);
    if (cached != null) {
      // On a cache hit both arrays are shared with every other instance of the same name.
      this.frameParts = cached;
      this.sequences = ((byte[][])infoCache.get(name));
      return;
    }
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(Layout.openResource(name + ".spr"));

      // frame count, then per frame a part count followed by four bytes per part
      int count = stream.readByte() & 0xFF;
      this.frameParts = new byte[count][];
      for (int i = 0; i < count; i++) {
        // The part count is a signed byte, and each part takes four bytes.
        int partCount = stream.readByte();
        this.frameParts[i] = new byte[partCount * 4];
        stream.readFully(this.frameParts[i]);
      }

      // sequence count, then per sequence a step count, two header bytes and two bytes per step
      int seqCount = stream.readByte();
      this.sequences = new byte[seqCount][];
      for (int i = 0; i < seqCount; i++) {
        int stepCount = stream.readByte();
        int size = 2 + 2 * stepCount;
        byte[] sequenceData = new byte[size];
        sequenceData[0] = stream.readByte();
        sequenceData[1] = stream.readByte();
        for (int p = 2; p < sequenceData.length; p++) {
          sequenceData[p] = stream.readByte();
        }
        this.sequences[i] = sequenceData;
      }

      // Caching happens only after a complete read. A failed load caches nothing and may leave the
      // fields partly filled.
      frameCache.put(name, this.frameParts);
      infoCache.put(name, this.sequences);

      stream.close();
    }
    catch (Exception e) {
      if (stream != null)
        try { stream.close(); } catch (Exception e2) { }
    }
  }

  public static final int toUnsigned(byte value) {
    // -1 becomes 255.
    if (value < 0)
      return value + 256;
    return 0xFF & value;
  }

  public final int getWidth() {
    return 36;
  }
  public final int getHeight() {
    return 36;
  }

  public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    // The comparisons are strict, so rectangles whose edges only touch still count as
    // intersecting: x1 0 with w1 10 against x2 10 returns true.
    if (x1 + w1 < x2) {
      return false;
    }
    if (x1 > x2 + w2) {
      return false;
    }
    if (y1 + h1 < y2) {
      return false;
    }
    if (y1 > y2 + h2) {
      return false;
    }
    return true;
  }
}
