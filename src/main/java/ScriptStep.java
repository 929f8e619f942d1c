/*
 * Holds one list of script events read from a stream, with a cursor (index) over them and an
 * optional bound (end) that hasNext checks. pause and resume also drive EventScript's shared
 * waiting flag.
 */
import java.io.DataInputStream;

public final class ScriptStep
{
  public ScriptEvent []frames;
  public short index;
  public boolean enabled = true;
  public short end = -1;
  public EventScript owner;
  public boolean paused = false;

  public final void pause()
  {
    paused = true;
    EventScript.waiting = true;
  }

  public final void resume()
  {
    paused = false;
    // resetWait runs only when the shared flag is set.
    if (!EventScript.waiting)
      return;
    EventScript.resetWait();
  }

  public final void refresh()
  {
    refreshEntry((byte)-1);
  }

  // An event type of -1 refreshes the current entry whatever its type
  public final void refreshEntry(byte eventType)
  {
    if ((eventType == -1) || (frames[index].type == eventType))
    {
      frames[index].execute();
    }
  }

  public final ScriptEvent currentEntry()
  {
    return frames[index];
  }

  public final void advance()
  {
    // Once the cursor reaches end, end drops to -1, so hasNext stays false until end is set again;
    // with index 2 and end 3, one advance gives index 3 and end -1.
    index += 1;
    if (index >= end)
      end = -1;
  }

  public final boolean hasNext()
  {
    if (index < end)
      return true;
    return false;
  }

  public final boolean isLast()
  {
    if (index == frames.length - 1)
      return true;
    return false;
  }

  public final void setIndex(short index)
  {
    this.index = index;
    if (this.index >= end)
      end = -1;
  }

  public static final ScriptStep read(DataInputStream stream, EventScript owner)
  {
    try
    {
      ScriptStep step = new ScriptStep();
      step.owner = owner;
      step.frames = new ScriptEvent[stream.readShort()];
      for (int i = 0; i < step.frames.length; i++)
        step.frames[i] = ScriptEvent.readEvent(stream, step);
      return step;
    }
    catch (Exception e)
    {
    }
    return null;
  }

}
