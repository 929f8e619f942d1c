/*
 * Animates a list of Sprite frames by stepping through a sequence of frame indices. It also serves
 * as a short-lived effect, a floating text label with an optional gauge bar, or a group of
 * settling shake offsets. Frames come from a .sp descriptor that slices a sprite sheet or loads
 * per-part images, applies flags and alignment, and lists indexed sequences and per-frame offsets.
 * Each update call counts as 50 ms: it moves offsets, picks the next sequence entry according to
 * state, and clears running when an effect ends. draw then renders the current frame or the label
 * at offsetX and offsetY.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite2
{
  /**
   * In update, 0 plays frames with repeat counting, 5 settles shakeOffsets and 6 bounces a label.
   * States 1 and 10 stop once velocity climbs to 16, and draw hides state 1. Any other value takes
   * the default animation path.
   */
  public byte state;
  public Sprite[] frames;
  public byte[] sequence;
  public int sequenceIndex;
  public byte[][] sequences;
  public int frameWidth;
  public int frameHeight;
  public short offsetX;
  public short offsetY;
  public boolean visible;
  public short velocity;
  public short yOffset;
  /**
   * -1 means not counting, and 0 freezes the animation. A positive count is decremented in state 0
   * each time the sequence wraps.
   */
  public int repeatCount;
  public int timer;
  public short frameDelay;
  public byte xAmplitude;
  public byte yAmplitude;
  public boolean running;
  public boolean removeWhenDone;
  /**
   * Decremented each update down to -1; draw jitters the position while it is above 0.
   */
  public byte shakeTimer;
  public String label;
  public byte labelStyle;
  public Sprite icon;
  public byte[] shakeOffsets;
  public byte[] shakeVelocities;
  /**
   * Holds the shown value, target value and maximum, in that order, as set by setGauge.
   */
  public int[] gauge;

  public final void reset()
  {
    this.sequenceIndex = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    this.visible = true;
    this.state = 0;
    this.repeatCount = -1;
    this.running = true;
    this.shakeTimer = -1;
  }

  public Sprite2(String imageName, String fileName, byte mode)
  {
    reset();
    loadSprites(imageName, fileName, mode);
  }

  public Sprite2(String imageName)
  {
    this(imageName, null, (byte)-2);
  }

  public Sprite2(Sprite[] frames)
  {
    reset();
    this.frames = frames;
    int length = this.frames.length;
    this.sequence = new byte[length];
    for (byte index = 0; index < length; index = (byte)(index + 1))
      this.sequence[index] = index;
    this.frameWidth = this.frames[0].width;
    this.frameHeight = this.frames[0].height;
  }

  public Sprite2(int width, int height)
  {
    reset();
    this.frameWidth = width;
    this.frameHeight = height;
  }

  public Sprite2(Sprite2 other)
  {
    reset();
    // Arrays are shared, not copied, so changing a frame or sequence in one sprite shows in the
    // other; label, gauge and state are not taken over.
    this.frames = other.frames;
    this.sequence = other.sequence;
    this.sequenceIndex = other.sequenceIndex;
    this.offsetX = other.offsetX;
    this.offsetY = other.offsetY;
    this.yOffset = other.yOffset;
    this.visible = other.visible;
    this.frameWidth = other.frameWidth;
    this.frameHeight = other.frameHeight;
    this.frameDelay = other.frameDelay;
    this.sequences = other.sequences;
  }

  private final int getSequenceLength()
  {
    return this.sequence.length;
  }

  public final int getFrameCount()
  {
    return this.frames.length;
  }

  public final void setSequenceIndex(int index)
  {
    // Out-of-range values are ignored.
    if (index < this.sequence.length)
      this.sequenceIndex = ((byte)index);
  }

  public void nextFrame()
  {
    this.sequenceIndex += 1;
    if (this.sequenceIndex >= this.sequence.length)
      this.sequenceIndex = 0;
  }

  public final void setSequence(byte[] sequence)
  {
    this.sequence = sequence;
    this.sequenceIndex = 0;
    this.timer = 0;
  }

  // Mirrored sequences use the second half of the frame list
  public final void selectSequence(int index, boolean mirror)
  {
    if ((this.sequences != null) && (index < this.sequences.length)) {
      byte[] seq = this.sequences[index];
      if (mirror) {
        byte[] shifted = new byte[seq.length];
        for (int pos = 0; pos < seq.length; pos++)
          shifted[pos] = ((byte)(seq[pos] + getFrameCount() / 2));
        seq = shifted;
      }
      setSequence(seq);
    }
  }

  public final void setOffset(int x, int y)
  {
    this.offsetX = ((short)x);
    this.offsetY = ((short)y);
  }

  private final void loadSprites(String imageName, String fileName, int mode)
  {
    InputStream stream = null;
    try
    {
      if (fileName == null)
        fileName = imageName;
      stream = Layout.openResource(fileName + ".sp");
      // The descriptor header is part count, frame width and frame height, one byte each.
      byte count = (byte)stream.read();
      this.frameWidth = (byte)stream.read();
      this.frameHeight = (byte)stream.read();
      this.frames = new Sprite[count];
      Sprite[] parts = new Sprite[count];
      try
      {
        Sprite sheet = Sprite.create(imageName, mode);
        // Cells are numbered row by row: a 64 by 32 sheet of 16 by 16 cells gives 4 columns, with
        // part 5 at row 1, column 1.
        int cols = sheet.width / this.frameWidth;
        int rows = sheet.height / this.frameHeight;
        int idx = 0;
        for (int row = 0; row < rows; row++)
          for (int col = 0; col < cols; col++) {
            parts[idx] = new Sprite(sheet, col, row, this.frameWidth, this.frameHeight);
            idx++;
          }
      }
      catch (Exception e)
      {
        // No sprite sheet: fall back to one image per part
        try
        {
          // A null sheet throws on sheet.width and lands here, as does a sheet with more cells
          // than count. Parts are then named imageName, an underscore and a two-digit number, as
          // in name_03 or name_12.
          for (int i = 0; i < count; i++)
          {
            StringBuffer buffer = new StringBuffer(imageName);
            buffer.append('_');
            if (i < 10)
              buffer.append('0');
            buffer.append(i);
            if (mode == -2)
              parts[i] = Sprite.create(buffer.toString());
            else
              parts[i] = Sprite.create(buffer.toString(), mode);
          }
        }
        catch (Exception e2)
        {
        }
      }
      for (int i = 0; i < count; i++)
      {
        // Each frame is a part index plus a transform flag byte, so several frames may share one
        // part with different flips.
        int partIndex = stream.read();
        int flags = stream.read();
        this.frames[i] = new Sprite(parts[partIndex], flags);
      }
      int alignment;
      // A nonzero alignment byte is applied to every frame; clipped sheet cells ignore it.
      if ((alignment = stream.read()) > 0) {
        for (int i = 0; i < count; i++)
          this.frames[i].align(alignment, this.frameWidth, this.frameHeight);
      }
      int seqCount;
      if ((seqCount = stream.read()) > 0) {
        this.sequences = new byte[seqCount][];
        // The delay byte is in 50 ms ticks, matching update's step: 3 gives 150 ms.
        this.frameDelay = (short)(stream.read() * 50);
        for (int si = 0; si < seqCount; si++) {
          int seqLength = stream.read();
          this.sequences[si] = new byte[seqLength];
          for (int fi = 0; fi < seqLength; fi++)
            this.sequences[si][fi] = ((byte)stream.read());
        }
      }
      for (int i = 0; i < count; i++)
      {
        byte dx = (byte)stream.read();
        byte dy = (byte)stream.read();
        // A 0xFF byte, read as -1, ends the offset list early; later frames keep their offsets.
        if ((dx == -1) || (dy == -1))
          break;
        this.frames[i].move(dx, dy);
      }
      stream.close();
      // Sequence 0 plays first; without sequences, every frame plays in order.
      if (this.sequences != null)
        this.sequence = this.sequences[0];
      else {
        this.sequence = new byte[count];
        for (byte idx = 0; idx < count; idx++)
          this.sequence[idx] = idx;
      }
    } catch (Exception e) {
      // On any failure, the stream is closed and fields keep whatever was loaded so far.
      if (stream != null)
        try { stream.close(); } catch (Exception e2) { }
    }
  }

  public final void drawFrame(Graphics graphics, int frame, int x, int y, int anchor)
  {
    if (!this.visible)
      return;
    int drawX = this.offsetX + x;
    int drawY = this.offsetY + y;
    // frame indexes frames directly, bypassing the sequence.
    this.frames[frame].drawAnchored(graphics, drawX, drawY, anchor);
  }

  public final void drawCurrent(Graphics graphics, int x, int y, int anchor)
  {
    drawFrame(graphics, this.sequence[this.sequenceIndex], x, y, anchor);
  }

  public void draw(Graphics graphics, int x, int y)
  {
    if (!this.visible)
      return;
    int drawX = this.offsetX + x;
    int drawY = this.offsetY + y;
    if (this.state == 1)
      return;
    if (this.label != null)
    {
      // Style -1 draws a framed box with the default font, widened by 14 pixels for an icon,
      // centred on drawX and ending at drawY.
      if (this.labelStyle == -1)
      {
        graphics.setFont(Layout.font);
        int width = this.frameWidth;
        if (this.icon != null)
          width += 14;
        MenuPanel.paintFrame(graphics, drawX - (width >> 1) - MenuPanel.paddingX, drawY - this.frameHeight - MenuPanel.paddingY, width + MenuPanel.paddingX * 2, this.frameHeight + MenuPanel.paddingY * 2, 0, 3758425, 3758425, 0, 5, false);

        graphics.setColor(16776960);
        int labelX = drawX - (width >> 1);
        if (this.icon != null) {
          this.icon.draw(graphics, labelX, drawY - this.frameHeight + 1);
          labelX += 14;
        }
        graphics.drawString(this.label, labelX, drawY - this.frameHeight, 0);
      }
      else
      {
        Layout.drawAligned(graphics, this.label, drawX, drawY, this.labelStyle, 33);
      }
      if (this.gauge != null) {
        // Each draw also moves the shown value toward the target, so the bar animates even without
        // update.
        this.gauge[0] = BattleScreen.smoothValue(this.gauge[0], this.gauge[1], false);
        graphics.setColor(5253120);
        graphics.fillRect(drawX - 12, drawY - this.yOffset, 24, 2);
        if (this.gauge[2] == 0) return;
        // The bar is 24 pixels wide. A positive value always fills at least one pixel: 5 of 200
        // gives 0, which is raised to 1. A max of 0 draws only the background.
        int filled = 24 * this.gauge[0] / this.gauge[2];
        if ((this.gauge[0] > 0) && (filled == 0))
          filled = 1;
        graphics.setColor(16760371);
        graphics.fillRect(drawX - 12, drawY - this.yOffset, filled, 2);
      }
      return;
    }
    if (this.shakeTimer > 0) {
      drawX += Layout.randomRange(-4, 5);
      drawY += Layout.randomRange(-1, 2);
    }
    byte frame = this.sequence[this.sequenceIndex];
    this.frames[frame].draw(graphics, drawX, drawY);
  }

  public static final Sprite2 createLabel(String text, int xAmplitude, int velocity, byte style)
  {
    int stringWidth = Layout.font.stringWidth(text);
    int textHeight = Layout.fontLineHeight;
    if (style != -1)
    {
      stringWidth = Layout.textWidth(style, text);
      textHeight = Layout.fontHeightOf(style);
    }
    Sprite2 sprite = new Sprite2(stringWidth, textHeight);
    sprite.labelStyle = style;
    sprite.label = text;
    sprite.xAmplitude = ((byte)xAmplitude);
    sprite.velocity = ((short)velocity);
    // State 6 makes update bounce the label and stop it after a 400 ms rest.
    sprite.state = 6;
    return sprite;
  }

  public static final void setGauge(Sprite2 sprite, int value, int target, int max)
  {
    sprite.gauge = new int[3];
    sprite.gauge[0] = value;
    sprite.gauge[1] = target;
    sprite.gauge[2] = max;
  }

  public static final Sprite2 createEffect(Sprite2 source, int xAmplitude, int yAmplitude, int velocity, int repeat, int delay, byte effectState)
  {
    Sprite2 effect;
    if (source != null)
      effect = new Sprite2(source);
    else
      effect = new Sprite2(0, 0);
    effect.state = effectState;
    effect.repeatCount = repeat;
    effect.frameDelay = ((short)delay);
    effect.xAmplitude = ((byte)xAmplitude);
    effect.yAmplitude = ((byte)yAmplitude);
    effect.velocity = ((short)velocity);
    // Effects stop running when their repeats run out.
    effect.removeWhenDone = true;
    return effect;
  }

  public void update()
  {
    if (this.running)
    {
      this.timer += 50;
      if (this.shakeTimer >= 0)
        this.shakeTimer -= 1;
      switch (this.state)
      {
      case 1:
      case 10:
        this.velocity += 1;
        // Velocity rises by one per tick, so from zero these states end after 16 ticks.
        if (this.velocity >= 16) {
          this.running = false;
          return;
        }
        break;
      case 5:
        if (this.repeatCount == -1) {
          if (this.gauge != null) {
            this.gauge[0] = BattleScreen.smoothValue(this.gauge[0], this.gauge[1], false);
          }
          int allSettled = 1;
          // shakeOffsets and shakeVelocities must be set by the caller and have the same length.
          // Each offset moves toward 0 under a velocity growing by 1 per tick. On reaching 0, it
          // bounces back at half speed, so 7 becomes -3.
          for (int idx = 0; idx < this.shakeOffsets.length; idx++) {
            this.shakeOffsets[idx] = ((byte)(this.shakeOffsets[idx] + this.shakeVelocities[idx]));
            if (this.shakeOffsets[idx] >= 0) {
              this.shakeOffsets[idx] = 0;
              this.shakeVelocities[idx] = ((byte)(-this.shakeVelocities[idx] / 2));
              if (this.shakeVelocities[idx] != 0)
                allSettled = 0;
              continue;
            }
            this.shakeVelocities[idx] = ((byte)(this.shakeVelocities[idx] + 1));
            allSettled = 0;
          }

          // The group counts as settled once every velocity left after a bounce is zero. The
          // sprite then rests 400 ms, eight more updates, before stopping.
          if (allSettled != 0) {
            this.repeatCount = 1;
            this.timer = 0;
            return;
          }

        }
        else if (this.timer >= 400)
          this.running = false;
        break;
      case 6:
        // Bouncing label: falls back to rest, then lingers for 400 ms
        if (this.repeatCount == -1) {
          // The label drifts sideways by xAmplitude each tick.
          setOffset(this.offsetX + this.xAmplitude, this.offsetY);
          this.yOffset = ((short)(this.yOffset + this.velocity));
          if (this.yOffset >= 0) {
            this.yOffset = 0;
            // Each bounce halves the speed toward zero: 5 becomes -2, and 1 becomes 0, which ends
            // the bounce.
            this.velocity = ((short)(-this.velocity / 2));
            if (this.velocity == 0) {
              this.repeatCount = 1;
              this.timer = 0;
              return;
            }
          }
          else
          {
            this.velocity = ((short)(this.velocity + 1));
            // Velocity reaching 4 while yOffset is still negative also ends the bounce.
            if (this.velocity == 4) {
              this.repeatCount = 1;
              this.timer = 0;
              return;
            }
          }
          return;
        }
        if (this.timer >= 400) {
          this.running = false;
        }
        break;
      default:
        // The default path drifts by both amplitudes every tick but changes frames only once timer
        // reaches frameDelay; a delay of 100 advances every second update.
        setOffset(this.offsetX + this.xAmplitude, this.offsetY + this.yAmplitude);
        this.yOffset = ((short)(this.yOffset + this.velocity));
        if (this.repeatCount != 0)
        {
          if (this.timer < this.frameDelay) {
            return;
          }
          nextFrame();
          // Only state 0 counts repeats, on each wrap to index 0. After the last one, the sprite
          // holds the final sequence entry.
          if ((this.state == 0) && (this.sequenceIndex == 0) && (this.repeatCount > 0)) {
            this.repeatCount -= 1;
            if (this.repeatCount <= 0) {
              setSequenceIndex(getSequenceLength() - 1);
              if (this.removeWhenDone)
                this.running = false;
            }
          }
          this.timer = 0;
        }
        break;
      }
    }
  }
}
