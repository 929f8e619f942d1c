/*
 * Loads and runs the byte-coded commands of a stage script. read decodes one command: an opcode
 * byte followed by an operand layout specific to that opcode, stored in one of the argument
 * fields. execute is then called once per update and steps a small state machine held in state;
 * each call either finishes at once, waits on the camera, an effect, a wait or the Action in task,
 * or tests a condition. finish and advance move the owning Script forward, and apply either
 * continues or jumps to shortArgs[0]. enqueue and runPending separately drive a static queue of
 * movement Actions outside any script.
 */
import eldato.Account;

import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptCommand
{
	/**
	 * Shared by every command and used during read (opcode 11 builds its dialog there), so it must
	 * be set before any script is loaded.
	 */
	public static Game game;
	/**
	 * Action that a timed opcode waits on; completeTask polls it and clears it when it reports
	 * done, and advance will not move the script while it is marked parallel.
	 */
	Action task;
	/**
	 * 0 means not started, 1 and 2 mean in progress, and 3 means finished inside a parallel block.
	 * advance writes 0 back outside a block so the command can run again if the script reaches it
	 * again.
	 */
	byte state = 0;
	Unit unit;
	Script scriptRunner;
	byte opcode = -1;
	/**
	 * Used only by queued opcode -99 commands, which have no scriptRunner; runPending removes a
	 * command from the queue once this is true.
	 */
	boolean finished = false;
	/**
	 * For conditional opcodes, element 0 is the index jumped to when the condition is false;
	 * opcode 0 jumps there unconditionally; opcode 8 holds one value per entry of textArray.
	 */
	short[] shortArgs;
	byte[] cameraArgs;
	byte[] animationArgs;
	byte[] attackArgs;
	byte[] effectArgs;
	byte[] delayArgs;
	public byte[] speechArgs;
	String speechText;
	public byte[] bubbleArgs;
	String bubbleText;
	String[] textArray;
	byte[] questArgs;
	byte[] waitArgs;
	String dialogText;
	MenuPanel dialog;
	byte[] markerArgs;
	byte[] behaviorArgs;
	byte[] behaviorTargets;
	byte[] moveArgs;
	byte[] areaArgs;
	byte[] positionArgs;
	byte[] highlightArgs;
	/**
	 * Static copy of the four opcode-17 arguments, visible to other code while non-null; counter
	 * counts updates since they were published.
	 */
	public static byte[] pendingArgs;
	public static byte counter;
	byte[] walkArgs;
	byte[] spawnArgs;
	byte[] healArgs;
	byte[] hideModeArgs;
	byte[] hideTargetArgs;
	byte[] focusArgs;
	byte[] giveItemArgs;
	byte[] rewardArgs;
	short[] parallelArgs;
	byte[] requiredDone;
	byte[] requiredOpen;
	byte[] statCheckArgs;
	byte[] flagArgs;
	byte[] turnArgs;
	byte[] sideArgs;
	byte[] countArgs;
	byte[] statChangeArgs;
	byte[] goldArgs;
	byte[] pauseArgs;
	byte[] controlArgs;
	byte[] reserveArgs;
	byte[] pathArgs;
	byte[] placeArgs;
	byte[] targetArgs;
	byte[] pairArgs;
	byte[] faceArgs;
	byte[] objectStateArgs;
	byte[] mapEffectArgs;
	byte[] objectCheckArgs;
	byte[] commandArgs;
	byte[] objectFocusArgs;
	byte[] tileEffectArgs;
	byte[] hudArgs;
	byte[] skipArgs;
	byte[] branchArgs;
	String noticeText;
	/**
	 * Commands run side by side by opcode 25, taken from the script's own command array, so they
	 * are the same objects the script holds.
	 */
	ScriptCommand[] children;

	// Commands queued by enqueue, run one at a time outside the script
	public static Vector pending = new Vector();

	/**
	 * Runs only the head of the queue on each call, so queued movements play one after another
	 * rather than together. A command leaves the queue only once its finished flag is true. When
	 * the last one leaves, screenDirty is set so the screen is redrawn.
	 */
	public static final void runPending()
	{
		if (!hasPending())
		{
			return;
		}
		else
		{
			ScriptCommand command = (ScriptCommand)pending.firstElement();
			command.execute();
			if (command.finished)
			{
				pending.removeElement(command);
				if (pending.size() == 0)
				{
					game.screenDirty = true;
				}
			}
			return;
		}
	}

	public static final boolean hasPending()
	{
		if (pending.size() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns null if any read throws, including a truncated stream, a bad UTF string, or a
	 * negative count byte in opcodes 8 and 30, which gives a negative array size. Opcodes without
	 * a case here (26 to 29, 42 to 44, 47, 55, -99 and any other value) read no operands, so the
	 * next command starts right after the opcode byte.
	 */
	public static final ScriptCommand read(DataInputStream in, Script script)
	{
		try
		{
		ScriptCommand command = new ScriptCommand();
		command.scriptRunner = script;
		command.opcode = in.readByte();
		switch (command.opcode)
		{
			case 0:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				break;
			case 1:
				command.cameraArgs = new byte[3];
				in.read(command.cameraArgs);
				break;
			case 2:
				command.animationArgs = new byte[2];
				in.read(command.animationArgs);
				break;
			case 3:
				command.attackArgs = new byte[6];
				in.read(command.attackArgs);
				break;
			case 4:
				command.effectArgs = new byte[1];
				in.read(command.effectArgs);
				break;
			case 5:
				command.delayArgs = new byte[2];
				in.read(command.delayArgs);
				break;
			case 6:
				command.speechArgs = new byte[2];
				in.read(command.speechArgs);
				command.speechText = in.readUTF();
				break;
			case 7:
				command.bubbleArgs = new byte[1];
				in.read(command.bubbleArgs);
				command.bubbleText = in.readUTF();
				break;
			case 8:
				// The count is a signed byte, so at most 127 entries; each entry is a short
				// followed by a UTF string, read in that order.
				byte count = in.readByte();
				command.shortArgs = new short[count];
				command.textArray = new String[count];
				for (int i = 0; i < count; i++)
				{
					command.shortArgs[i] = in.readShort();
					command.textArray[i] = in.readUTF();
				}
				break;
			case 9:
				command.questArgs = new byte[2];
				in.read(command.questArgs);
				break;
			case 10:
				command.waitArgs = new byte[1];
				in.read(command.waitArgs);
				break;
			case 11:
				command.dialogText = in.readUTF();
				// The dialog is built while loading, not when the command runs. Each command keeps
				// its own, and execute makes it game.storyDialog before showing it.
				game.storyDialog = command.dialog = game.createDialog(null, command.dialogText, game.dialogStyle, -1);
				game.storyDialog.skippable = false;
				game.storyDialog.setOption((byte)0, true);
				game.storyDialog.setOption((byte)1, false);
				break;
			case 12:
				command.markerArgs = new byte[4];
				in.read(command.markerArgs);
				break;
			case 13:
				command.behaviorArgs = new byte[2];
				in.read(command.behaviorArgs);
				// The first byte picks the layout: 0 targets a single unit id (one byte), anything
				// else targets a rectangle x1,y1,x2,y2 plus a side mask (five bytes).
				if (command.behaviorArgs[0] == 0)
				{
					command.behaviorTargets = new byte[1];
				}
				else
				{
					command.behaviorTargets = new byte[5];
				}
				in.read(command.behaviorTargets);
				break;
			case 14:
				command.moveArgs = new byte[7];
				in.read(command.moveArgs);
				break;
			case 15:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.areaArgs = new byte[5];
				in.read(command.areaArgs);
				break;
			case 16:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.positionArgs = new byte[3];
				in.read(command.positionArgs);
				break;
			case 17:
				command.highlightArgs = new byte[4];
				in.read(command.highlightArgs);
				break;
			case 18:
				command.walkArgs = new byte[6];
				in.read(command.walkArgs);
				break;
			case 19:
				command.spawnArgs = new byte[7];
				in.read(command.spawnArgs);
				break;
			case 20:
				command.healArgs = new byte[4];
				in.read(command.healArgs);
				break;
			case 21:
				command.hideModeArgs = new byte[1];
				in.read(command.hideModeArgs);
				// Same two layouts as opcode 13: one unit id, or a rectangle plus side mask.
				if (command.hideModeArgs[0] == 0)
				{
					command.hideTargetArgs = new byte[1];
				}
				else
				{
					command.hideTargetArgs = new byte[5];
				}
				in.read(command.hideTargetArgs);
				break;
			case 22:
				command.focusArgs = new byte[1];
				in.read(command.focusArgs);
				break;
			case 23:
				command.giveItemArgs = new byte[2];
				in.read(command.giveItemArgs);
				break;
			case 24:
				command.rewardArgs = new byte[5];
				in.read(command.rewardArgs);
				break;
			case 25:
				command.parallelArgs = new short[1];
				command.parallelArgs[0] = in.readShort();
				break;
			case 30:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				// Layout: jump target short, then a length byte and that many quest ids that must
				// be done, then a length byte and that many quest ids that must still be open.
				command.requiredDone = new byte[(int)in.readByte()];
				in.read(command.requiredDone);
				command.requiredOpen = new byte[(int)in.readByte()];
				in.read(command.requiredOpen);
				break;
			case 31:
			case 32:
			case 61:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				break;
			case 33:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.statCheckArgs = new byte[5];
				in.read(command.statCheckArgs);
				break;
			case 34:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.flagArgs = new byte[4];
				in.read(command.flagArgs);
				break;
			case 35:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.turnArgs = new byte[3];
				in.read(command.turnArgs);
				break;
			case 36:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.sideArgs = new byte[1];
				in.read(command.sideArgs);
				break;
			case 37:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.countArgs = new byte[4];
				in.read(command.countArgs);
				break;
			case 38:
				command.statChangeArgs = new byte[5];
				in.read(command.statChangeArgs);
				break;
			case 39:
				command.goldArgs = new byte[4];
				in.read(command.goldArgs);
				break;
			case 40:
				command.pauseArgs = new byte[3];
				in.read(command.pauseArgs);
				break;
			case 41:
				command.controlArgs = new byte[1];
				in.read(command.controlArgs);
				break;
			case 45:
				command.reserveArgs = new byte[2];
				in.read(command.reserveArgs);
				break;
			case 46:
				command.pathArgs = new byte[5];
				in.read(command.pathArgs);
				break;
			case 48:
				command.placeArgs = new byte[3];
				in.read(command.placeArgs);
				break;
			case 49:
			case 51:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.targetArgs = new byte[1];
				in.read(command.targetArgs);
				break;
			case 50:
				command.pairArgs = new byte[2];
				in.read(command.pairArgs);
				break;
			case 52:
				command.faceArgs = new byte[3];
				in.read(command.faceArgs);
				break;
			case 53:
				command.objectStateArgs = new byte[2];
				in.read(command.objectStateArgs);
				break;
			case 54:
				command.mapEffectArgs = new byte[1];
				in.read(command.mapEffectArgs);
				break;
			case 56:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.objectCheckArgs = new byte[2];
				in.read(command.objectCheckArgs);
				break;
			case 57:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.commandArgs = new byte[1];
				in.read(command.commandArgs);
				break;
			case 58:
				command.objectFocusArgs = new byte[1];
				in.read(command.objectFocusArgs);
				break;
			case 59:
				command.tileEffectArgs = new byte[5];
				in.read(command.tileEffectArgs);
				break;
			case 60:
				command.hudArgs = new byte[1];
				in.read(command.hudArgs);
				break;
			case 62:
				command.skipArgs = new byte[2];
				in.read(command.skipArgs);
				break;
			case 63:
				command.shortArgs = new short[1];
				command.shortArgs[0] = in.readShort();
				command.branchArgs = new byte[2];
				in.read(command.branchArgs);
				break;
			case 64:
				command.noticeText = in.readUTF();
				break;
			default:
				break;
		}
		return command;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Called once per update while this command is current, or by a parallel parent for each
	 * unfinished child. Commands that must wait return early and are called again; a command ends
	 * its turn through finish, completeTask or apply. Opcodes 8, 12, 34, 40 and 45 only break, so
	 * they neither finish nor jump.
	 */
	public final void execute()
	{
		switch (opcode)
		{
			case 0:
			{
				// When this jump is the script's last command, control goes back to the player
				// before the jump.
				if (scriptRunner.atEnd())
				{
					game.playerControl = true;
				}
				scriptRunner.jumpTo(shortArgs[0]);
				scriptRunner.refresh();
				break;
			}
			case 1:
			{
				switch (state)
				{
					case 0:
					{
						// cameraArgs[0] picks the motion: 0 scrolls to tile
						// cameraArgs[1],cameraArgs[2], any other value jumps there. The next
						// update waits for cameraIdle.
						if (cameraArgs[0] == 0)
						{
							game.scrollCameraTo(cameraArgs[1],cameraArgs[2]);
						}
						else
						{
							game.jumpCameraTo(cameraArgs[1],cameraArgs[2]);
						}
						state = 2;
						break;
					}
					case 2:
					{
						if (game.cameraIdle)
						{
							finish();
						}
					}
				}
				break;
			}
			case 2:
			{
				unit = game.findUnit(animationArgs[0]);
				if (unit != null)
				{
					// Only plays the animation when the sprite has an action with that id; a
					// missing unit or action still finishes the command.
					byte boxIndex = unit.sprite.indexOfAction(animationArgs[1]);
					if (boxIndex >= 0)
					{
						unit.sprite.setAction((int)boxIndex);
						unit.sprite.frameDelay = 8;
						unit.sprite.repeatCount = 1;
					}
				}
				finish();
				break;
			}
			case 3:
			{
				if (state == 0)
				{
					unit = game.findUnit(attackArgs[0]);
					state = 1;
				}
				else if (state == 1)
				{
					// state 0 only finds the attacker. On later updates any earlier task must
					// first report done through update (null counts as done) before the attack
					// Action is built.
					if (task == null || task.update())
					{
						Unit target = game.findUnit(attackArgs[1]);
						Action setQ = new Action((byte)3);
						setQ.attacker = unit;
						setQ.weapon = unit.weapon;
						if (unit.weapon != null)
						{
							setQ.weaponData = unit.weapon.getData();
						}
						boolean crit = false;
						// attackArgs[2]: 1 forces a critical, 2 rolls Util.random(100) against 50,
						// and anything else is never critical. The roll is made once and shared by
						// every hit.
						if (attackArgs[2] == 1)
						{
							crit = true;
						}
						else if (attackArgs[2] == 2)
						{
							if (Util.random(100) < 50)
							{
								crit = true;
							}
						}
						// One hit per shot; a weapon value of 0 or less still gives one hit. If
						// getWeaponValue returns 3, three identical hits with attackArgs[3] and
						// the int read from offset 4 are added to the same Action.
						int shots = Unit.getWeaponValue(unit.weapon, 2);
						if (shots <= 0)
						{
							shots = 1;
						}
						for (int i = 0; i < shots; i++)
						{
							setQ.addHit(target, attackArgs[3], Util.readInt(attackArgs, 4), (byte)0, crit);
						}
						task = setQ;
						state = 2;
					}
				}
				else
				{
					completeTask();
				}
				break;
			}
			case 4:
			{
				switch (state)
				{
					case 0:
					{
						game.playEffect(effectArgs[0], 0);
						state = 2;
						break;
					}
					case 2:
					{
						if (!game.effectPlaying)
						{
							finish();
						}
					}
				}
				break;
			}
			case 5:
			{
				switch (state)
				{
					case 0:
					{
						// The wait length is delayArgs[0] times 50; for example, 4 gives 200.
						game.startWait(delayArgs[0] * 50, false);
						state = 2;
						break;
					}
					case 2:
					{
						if (!game.waiting)
						{
							finish();
						}
					}
				}
				break;
			}
			case 6:
			{
				// Acts as a guard rather than a loop, because every path inside returns. When
				// speechArgs[1] is 0 and Util.settings[1] is false, the speech is skipped and the
				// command finishes at once.
				for (; speechArgs[1] != 0 || Util.settings[1];)
				{
					if (state == 0)
					{
						unit = game.findUnit(speechArgs[0]);
						try
						{
							// %U is replaced by the first entry of Account.getUserInfo(). Any
							// exception leaves the text as it is. The replacement is written back
							// into speechText, so later runs find no %U.
							if (speechText.indexOf("%U") >= 0)
							{
								String username = null;
								String users[] = Account.getUserInfo();
								username = users[0];
								speechText = Resources.replace(speechText, "%U", username, true);
							}
						}
						catch (Exception exception) { }
						// Moves the camera only for a found unit and only when gameState is not
						// 20. The camera jumps if the unit is under 6 tiles away on both axes and
						// scrolls otherwise. Example: unit at (10,4) with the camera at (7,8)
						// gives distances 3 and 4, so it jumps.
						if(unit != null && game.gameState != 20){
   							int dis_x = Math.abs(unit.tileX - game.cameraX);
							int dis_y = Math.abs(unit.tileY - game.cameraY);

							if(dis_x < 6 && dis_y < 6){
								game.jumpCameraTo(unit.tileX, unit.tileY);
							} else {
								game.scrollCameraTo(unit.tileX, unit.tileY);
							}

       						game.cursor = null;
						}

						state = 2;
						return;
					}
					// Speech is shown only after the camera settles. A unit gets showSpeech.
					// Otherwise the same id is looked up as an Npc, whose portrait appears on side
					// 1 when its type is 5 and on side 0 otherwise. If no Npc is found either,
					// portrait -1 and side -1 are used.
					if (game.cameraIdle)
					{
						if (unit != null)
						{
							game.showSpeech(speechText, unit);
							finish();
							return;
						}
						Npc npc = Npc.find(speechArgs[0]);
						if (npc != null)
						{
							int side = 0;
							if (npc.type == 5)
							{
								side = 1;
							}
							game.showNpcSpeech(speechText, npc.portrait, side);
						}
						else
						{
							game.showNpcSpeech(speechText, (byte)-1, -1);
						}
						finish();
					}
					return;
				}

				finish();
				break;
			}
			case 7:
				unit = game.findUnit(bubbleArgs[0]);
				game.showBubble(unit, bubbleText);
				finish();
				break;
			case 8:
				break;
			case 9:
				Quests.setState(questArgs[0], questArgs[1]);
				finish();
				break;
			case 10:
				switch (state)
				{
					case 0:
						// Builds an Action of kind 1 that lasts waitArgs[0]; completeTask finishes
						// the command when that Action reports done.
						task = new Action((byte)1);
						task.duration = waitArgs[0];
						state = 2;
						break;

					case 2:
						completeTask();
						break;
				}
				break;
			case 11:
			{
				if (state == 0)
				{
					// Shows the dialog built by read. Completion is then detected on later updates
					// by the display's current screen being game again.
					game.storyDialog = dialog;
					if (game.storyDialog != null)
					{
						Resources.display.show(game.storyDialog);
					}
					game.screenDirty = true;
					game.playerControl = true;
					Util.playSound(game.getMusic(), 0);
					state = 2;
					return;
				}
				if (Resources.display.current == game)
				{
				    // In battle types 1, 2, 5 and 6, a hint is shown when MapObject.hasEnoughAp
				    // reports that the party falls short.
				    if(game.battleType==1 || game.battleType==2 || game.battleType==5 || game.battleType==6){
						if(!MapObject.hasEnoughAp(game.party)){
							Util.showHint("AP\u4e0d\u591f\uff0c\u53ef\u63090\u952e\u8d2d\u4e70AP\u56de\u590d\u5242,\u4f7f\u6240\u6709\u961f\u5458AP\u52a0\u5230\u6700\u5927.");
						}
					}
					finish();
				}
			}
			break;
			case 12:
				break;
			case 13:
			{
				byte catbox = behaviorArgs[1];
				// behaviorArgs[1] is the new behavior. Mode 0 sets it on one unit; otherwise it
				// goes to every unit of the masked sides standing inside the inclusive rectangle.
				// collectUnits is called with enemy false, so units with state 1 are included.
				if (behaviorArgs[0] == 0)
				{
					Unit unit = game.findUnit(behaviorTargets[0]);
					if (unit != null)
					{
						unit.behavior = catbox;
					}
				}
				else
				{
					byte x1 = behaviorTargets[0];
					byte y1 = behaviorTargets[1];
					byte x2 = behaviorTargets[2];
					byte y2 = behaviorTargets[3];
					Vector list = collectUnits(behaviorTargets[4], false);
					for (int i = 0; i < list.size(); i++)
					{
						Unit unit = (Unit)list.elementAt(i);
						if (unit.tileX >= x1 && unit.tileX <= x2 && unit.tileY >= y1 && unit.tileY <= y2)
						{
							unit.behavior = catbox;
						}
					}

				}
				finish();
				break;
			}
			case 14:
			{
				if (state == 0)
				{
					unit = game.findUnit(moveArgs[0]);
					if (unit == null)
					{
						finish();
						return;
					}
					// moveArgs layout: 0 unit id, 1-2 target tile (-1,-1 leaves the unit where it
					// is), 3 facing mode for setMode, 4 behavior, 5 where 0 adds state 1 and
					// anything else removes it, 6 where 0 jumps the camera to the unit first.
					if (moveArgs[6] == 0)
					{
						game.jumpCameraTo(unit.tileX, unit.tileY);
					}
					state = 2;
					return;
				}
				// The move and changes wait for cameraIdle. When the camera was not moved, this
				// normally passes on the next update.
				if (game.cameraIdle)
				{
					if (!isUnset(moveArgs[1], moveArgs[2]))
					{
						unit.moveTo((int)moveArgs[1], (int)moveArgs[2]);
					}
					if (moveArgs[5] == 0)
					{
						unit.addState((byte)1);
					}
					else
					{
						unit.removeState((byte)1);
					}
					unit.behavior = moveArgs[4];
					setMode(unit, moveArgs[3]);
					finish();
				}
				break;
			}
			case 15:
				boolean inPlace = false;
				if (state == 0)
				{
					unit = game.findUnit(areaArgs[0]);
					state = 2;
					return;
				}
				// Re-checked on every update while gameState is not 0. Only a unit in phase 2 can
				// count as inside the inclusive rectangle areaArgs[1..4]. A missing unit evaluates
				// as false and takes the jump.
				if (game.gameState != 0)
				{
					return;
				}
				if (unit != null && unit.phase == 2)
				{
					if (unit.tileX >= areaArgs[1] && unit.tileX <= areaArgs[3] && unit.tileY >= areaArgs[2] && unit.tileY <= areaArgs[4])
					{
						inPlace = true;
					}

				}
				apply(inPlace);
				break;
			case 16:
				inPlace = false;
				if (state == 0)
				{
					unit = game.findUnit(positionArgs[0]);
					state = 2;
					return;
				}
				if (game.gameState != 0)
				{
					return;
				}
				// Same as opcode 15, but the unit must stand exactly on tile
				// positionArgs[1],positionArgs[2].
				if (unit != null && unit.phase == 2)
				{
					if (unit.tileX == positionArgs[1] && unit.tileY == positionArgs[2])
					{
						inPlace = true;
					}
				}

				apply(inPlace);
				break;
			case 17:
				// Publishes the arguments for 40 updates, then clears them
				if (state == 0)
				{
					counter = 0;
					pendingArgs = new byte[4];
					pendingArgs[0] = highlightArgs[0];
					pendingArgs[1] = highlightArgs[1];
					pendingArgs[2] = highlightArgs[2];
					pendingArgs[3] = highlightArgs[3];
					state = 1;
					return;
				}
				// The update that publishes does not count. Finishing happens on the call where
				// counter reaches 40, which is the 40th update after publishing.
				counter++;
				if (counter < 40)
				{
					break;
				}
				pendingArgs = null;
				finish();
				break;
			case 18:
				if (state == 0)
				{
					unit = game.findUnit(walkArgs[0]);
					task = createTaskAt(this, unit, walkArgs[1], walkArgs[2], walkArgs[4]);
					if (task != null)
					{
						// speed is 12 divided by walkArgs[5] in integers, so 3 gives 4 and 5 gives
						// 2. walkArgs[5] must be nonzero, because 0 would throw
						// ArithmeticException.
						task.speed = (short)(12 / (int)walkArgs[5]);
					}

					setMode(unit, walkArgs[3]);
					state = 2;
					return;
				}
				completeTask();
				break;
			case 19:
			{
				if (state == 0)
				{
					unit = game.findUnit(spawnArgs[0]);
					// spawnArgs[6] == 0 replaces the unit with Unit.transform(unit, 6, 2) before
					// anything else. Only in that case is it despawned again when the target tile
					// is taken.
					if (spawnArgs[6] == 0)
					{
						unit = Unit.transform(unit, (byte)6, (byte)2);
					}

					setMode(unit, spawnArgs[3]);
					Action task = createTaskAt(this, unit, spawnArgs[1], spawnArgs[2], spawnArgs[4]);
					if (task != null)
					{
						task.speed = (short)(12 / (int)spawnArgs[5]);
					}
					Unit target;
					// If the unit's destination already equals the target tile and some unit
					// occupies that tile, the walk is cancelled: phase goes to 0 and the command
					// finishes without playing the effect.
					if (unit.destX == spawnArgs[1] && unit.destY == spawnArgs[2] && (target = game.unitAt(spawnArgs[1], spawnArgs[2])) != null)
					{
						unit.phase = 0;
						if (spawnArgs[6] == 0)
						{
							unit.despawn();
						}
						finish();
						return;
					}
					Effect fx = Effect.spawn(unit.sprite.pixelX, unit.sprite.pixelY, (byte)16);
					Game.effects.addElement(fx);
					// The local Action is kept on the command only here, after the early-exit
					// path, so completeTask drives it from the next update.
					this.task = task;
					state = 2;
					return;
				}
				completeTask();
				break;
			}
			case 20:
				// The unit id must resolve, because the result is used without a null check.
				// healArgs[3] sets the facing.
				unit = game.findUnit(healArgs[0]);
				unit.hp = unit.maxHp;
				setMode(unit, healArgs[3]);
				finish();
				break;
			case 21:
				Vector list = new Vector();
				if (hideModeArgs[0] == 0)
				{
					Unit target = game.findUnit(hideTargetArgs[0]);
					if (target != null)
					{
						list.addElement(target);
					}
				}
				else
				{
					// Passes bounds and enemy as true, so only units inside the inclusive
					// rectangle and not already in state 1 are affected. Each affected unit gets
					// state 1 and effect 17 at its sprite position.
					list = collectUnitsInArea(hideTargetArgs[4], hideTargetArgs[0], hideTargetArgs[1], hideTargetArgs[2], hideTargetArgs[3], true, true);
				}

				for (int i = 0; i < list.size(); i++)
				{
					Unit member = (Unit)list.elementAt(i);
					member.addState((byte)1);
					Effect fx = Effect.spawn(member.sprite.pixelX, member.sprite.pixelY, (byte)17);
					Game.effects.addElement(fx);
				}

				finish();
				break;
			case 22:
				switch (state)
				{
					case 0:
						unit = game.findUnit(focusArgs[0]);
						if (unit == null)
						{
							finish();
							break;
						}
						game.jumpCameraTo(unit.tileX, unit.tileY);
						state = 2;
						break;
					case 2:
						if (game.cameraIdle)
						{
							finish();
						}

				}

				break;
			case 23:
			{
				Unit receiver = game.findUnit(giveItemArgs[0]);
				Item item = Item.get(giveItemArgs[1]);
				// With no matching unit the item goes straight into the bag with a message;
				// otherwise game.giveItem hands it to the unit.
				if (receiver == null)
				{
					Item.addToBag(item);
					game.showMessage(Resources.getString(32), item.info.name, receiver, Unit.getItemIcon(item), 0xffff00, -1);
				}
				else
				{
					game.giveItem(receiver, item);
				}

				finish();
				break;
			}
			case 24:
			{
				Item normal = Item.get(rewardArgs[0]);
				Item critical = Item.get(rewardArgs[1]);
				Item missed = Item.get(rewardArgs[2]);
				// The int read from offset 3 goes through Unit.addGold. Each of the three items
				// goes into the bag, and the message lists only those for which addToBag returned
				// true. Example: 50, with only the first item accepted, gives "50", string 33, a
				// newline, then that item's name.
				int loss = Util.readInt(rewardArgs, 3);
				Unit.addGold(loss);
				boolean normalOk = Item.addToBag(normal);
				boolean critOk = Item.addToBag(critical);
				boolean missedOk = Item.addToBag(missed);
				String text = loss + Resources.getString(33) + "\n";
				if (normalOk)
				{
					text += normal.info.name + "\n";
				}
				if (critOk)
				{
					text += critical.info.name + "\n";
				}
				if (missedOk)
				{
					text += missed.info.name;
				}
				game.showMessage(Resources.getString(32), text, null, null, 0xffff00, -1);
				finish();
				break;
			}
			case 25:
			{
				// Runs the following commands up to the block end together
				if (state == 0)
				{
					// Copies the commands after this one, up to but not including the block end,
					// as children. Example: index 4 with an end of 8 gives commands 5, 6 and 7.
					scriptRunner.parallelEnd = parallelArgs[0];
					Vector temp = new Vector();
					for (int i = scriptRunner.index + 1; i < parallelArgs[0]; i++)
					{
						temp.addElement(scriptRunner.commands[i]);
					}

					children = new ScriptCommand[temp.size()];
					for (int i = 0; i < temp.size(); i++)
					{
						children[i] = (ScriptCommand)temp.elementAt(i);
					}

					state = 2;
					return;
				}
				boolean complete = true;
				boolean followUp = false;
				// Every child task is made non-blocking and parallel before the child runs, so its
				// advance does not move the script. Children in state 3 are skipped.
				for (int i = 0; i < children.length; i++)
				{
					if (children[i].task != null)
					{
						children[i].task.blocking = false;
						children[i].task.parallel = true;
						if (children[i].task.progress == 0)
						{
							followUp = true;
						}
					}
					if (children[i].state == 3)
					{
						continue;
					}
					children[i].execute();
					complete = false;
				}

				if (followUp)
				{
					game.units = game.sortUnits(game.units);
				}
				// complete stays true only on an update where every child was already in state 3,
				// which is one update after the last child finishes. The children are then reset
				// to 0 so the block can run again, and the script jumps past the block.
				if (complete)
				{
					for (int i = 0; i < children.length; i++)
					{
						children[i].state = 0;
					}

					scriptRunner.jumpTo(parallelArgs[0]);
					return;
				}
				break;
			}
			case 30:
			{
				boolean manyComplete = true;
				// Passes only if every quest in requiredDone has state 1 and every quest in
				// requiredOpen has state 0. An empty list passes, so two empty lists always pass.
				for (int i = 0; i < requiredDone.length; i++)
				{
					if (Quests.states[(int)requiredDone[i]] != 1)
					{
						manyComplete = false;
						break;
					}
				}

				boolean noneComplete = true;
				for (int i = 0; i < requiredOpen.length; i++)
				{
					if (Quests.states[(int)requiredOpen[i]] != 0)
					{
						noneComplete = false;
						break;
					}
				}

				// On failure the script is refreshed before apply(false) makes the jump.
				if (!manyComplete || !noneComplete)
				{
					scriptRunner.refresh();
				}
				apply(manyComplete && noneComplete);
				break;
			}
			case 31:
				apply(game.victoryReached);
				break;
			case 32:
				apply(game.defeatReached);
				break;
			case 33:
			{
				// The gameState gate comes before the state-0 lookup, so the unit is not even
				// looked up until gameState is 0.
				if (game.gameState != 0)
				{
					return;
				}
				if (state == 0)
				{
					unit = game.findUnit(statCheckArgs[0]);
					state = 2;
					return;
				}
				int val = Util.readInt(statCheckArgs, 3);
				byte type = statCheckArgs[1];
				boolean valueMet = false;
				if (unit != null)
				{
					// statCheckArgs[2] picks the comparison: 0 equal, 2 less than, 5 at least; any
					// other value never passes. Type 12 compares hp directly. For equal and
					// less-than against 0, the unit must also carry state 1. For example, hp 0
					// tested as equal to 0 passes only with state 1.
					switch (statCheckArgs[2])
					{
					case 0:
						if (type == 12)
						{
							if (unit.hp == val)
							{
								if (val == 0)
								{
									if (unit.hasState((byte)1))
									{
										valueMet = true;
									}
								}
								else
								{
									valueMet = true;
								}

							}
							break;
						}
						if (Unit.getStat(unit, type) == val)
						{
							valueMet = true;
						}
						break;
					case 2:
						if (type == 12)
						{
							if (unit.hp < val)
							{
								if (val == 0)
								{
									if (unit.hasState((byte)1))
									{
										valueMet = true;
									}
								}
								else
								{
									valueMet = true;
								}
							}
							break;
						}
						if (Unit.getStat(unit, type) < val)
						{
							valueMet = true;
						}
						break;
					case 5:
						if (type == 12)
						{
							if (unit.hp >= val)
							{
								valueMet = true;
							}
							break;
						}
						if (Unit.getStat(unit, type) >= val)
						{
							valueMet = true;
						}
						break;
					default:
						break;
					}

				}
				apply(valueMet);
				break;
			}
			case 34:
				break;
			case 35:
			{
				if (!game.turnStarted)
				{
					return;
				}
				boolean met = false;
				int value = Util.readInt(turnArgs, 1);
				switch (turnArgs[0])
				{
				case 1:
				case 3:
				case 4:
				default:
					break;
				case 0:
					// A negative value matches every n-th turn
					if (value < 0)
					{
						if (game.turnCount % -value == 0)
						{
							met = true;
						}
						break;
					}
					if (game.turnCount == value)
					{
						met = true;
					}
					break;
				// The operator codes match opcodes 33 and 37: 2 is less than and 5 is at least; 1,
				// 3, 4 and any other code never pass.
				case 2:
					if (game.turnCount < value)
					{
						met = true;
					}
					break;
				case 5:
					if (game.turnCount >= value)
					{
						met = true;
					}
					break;
				}
				apply(met);
				break;
			}
			case 36:
			{
				if (game.gameState != 0)
				{
					return;
				}
				boolean moved = false;
				if (game.activeSide == (int)sideArgs[0])
				{
					moved = true;
				}
				apply(moved);
				break;
			}
			case 37:
			{
				if (game.gameState != 0)
				{
					return;
				}
				boolean counted = false;
				int val = Util.readInt(countArgs, 2);
				// Counts units of the masked sides across the whole map. Units in state 1 are
				// excluded, because enemy is true.
				int count = countUnits(countArgs[0], true);
				switch (countArgs[1])
				{
				case 1:
				case 3:
				case 4:
				default:
					break;
				case 0:
					if (count == val)
					{
						counted = true;
					}
					break;
				case 2:
					if (count < val)
					{
						counted = true;
					}
					break;
				case 5:
					if (count >= val)
					{
						counted = true;
					}
					break;
				}
				apply(counted);
				break;
			}
			case 38:
			{
				unit = game.findUnit(statChangeArgs[0]);
				int val = Util.readInt(statChangeArgs, 3);
				byte type = statChangeArgs[1];
				if (unit != null)
				{
					// statChangeArgs[2]: 6 adds, 7 subtracts and 0 sets. Type 12 goes through
					// Unit.setHp, and other types read and write stats[type] through Unit.setStat.
					// A missing unit or any other operator leaves everything unchanged, but the
					// command still finishes.
					switch (statChangeArgs[2])
					{
					default:
						break;
					case 6:
					{
						if (type == 12)
						{
							int v = unit.hp + val;
							Unit.setHp(unit, v);
							break;
						}

						int v = unit.stats[type] + val;
						Unit.setStat(unit, type, v);
						break;
					}
					case 7:
					{
						if (type == 12)
						{
							int v = unit.hp - val;
							Unit.setHp(unit, v);
							break;
						}

						int v = unit.stats[type] - val;
						Unit.setStat(unit, type, v);
						break;
					}
					case 0:
						if (type == 12)
						{
							Unit.setHp(unit, val);
							break;
						}

						Unit.setStat(unit, type, val);
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						break;
					}
				}

				finish();
				break;
			}
			case 39:
			{
				byte group = goldArgs[0];
				int val = Util.readInt(goldArgs, 2);
				// Only group 0 is acted on. Operator 0 sets Unit.gold and then calls addGold(0).
				// Operators 6 and 7 add or subtract and show the change, so val 30 under 7
				// displays "-30".
				switch (goldArgs[1])
				{
				default:
					break;
				case 0:
					if (group == 0)
					{
						Unit.gold = val;
						Unit.addGold(0);
					}
					break;
				case 6:
					if (group == 0)
					{
						Unit.addGold(val);
						game.showMessage(Resources.getString(36), "+" + val, null, null, 0xffff00, -1);
					}
					break;
				case 7:
					if (group == 0)
					{
						Unit.addGold(-val);
						game.showMessage(Resources.getString(36), "" + -val, null, null, 0xffff00, -1);
					}
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					break;
				}
				finish();
				break;
			}
			case 40:
				break;
			case 41:
				// 0 hands control back and calls restoreControl; any other value takes control
				// away.
				if (controlArgs[0] == 0)
				{
					game.playerControl = true;
					game.screenDirty = true;
					game.restoreControl();
				}
				else
				{
					game.playerControl = false;
				}
				finish();
				break;
			case 42:
				// Both end the script's own run, 42 by disabling its event and 43 by clearing
				// running. Control goes back to the player before the script is refreshed.
				scriptRunner.event.enabled = false;
				game.playerControl = true;
				scriptRunner.refresh();
				finish();
				break;
			case 43:
				scriptRunner.running = false;
				game.playerControl = true;
				scriptRunner.refresh();
				finish();
				break;
			case 44:
				game.endStage();
				finish();
				break;
			case 45:
				break;
			case 46:
			{
				if (state == 0)
				{
					Vector pairList = new Vector();
					// Builds pathArgs[1] one-byte path entries, each holding pathArgs[2]. The
					// Action's speed follows the same 12 divided by n rule as opcode 18.
					for (byte i = 0; i < pathArgs[1]; i++)
					{
						pairList.addElement(new byte[]
						{
							pathArgs[2]
						});
					}

					task = createTask(this, game.findUnit(pathArgs[0]), pairList, pathArgs[3]);
					if (task != null)
					{
						task.speed = (short)(12 / (int)pathArgs[4]);
					}

					state = 2;
					return;
				}
				completeTask();
				break;
			}
			case 47:
				game.failStage();
				finish();
				break;
			case 48:
			{
				Unit unit = game.findUnit(placeArgs[0]);
				if (unit != null)
				{
					unit.moveTo((int)placeArgs[1], (int)placeArgs[2]);
				}
				finish();
				break;
			}
			case 49:
			{
				if (state == 0)
				{
					unit = game.findUnit(targetArgs[0]);
					state = 2;
					return;
				}
				boolean success = false;
				// Passes only after an attack is done, when the unit does not carry state 1 and
				// was the attacker or the defender. scriptRunner.complete runs before apply.
				if (game.attackDone && unit != null && !unit.hasState((byte)1) && (unit == game.attacker || unit == game.defender))
				{
					scriptRunner.complete();
					success = true;
				}
				apply(success);
				break;
			}
			case 50:
				if (state == 0)
				{
					task = createPairTask(pairArgs[0], pairArgs[1]);
					state = 2;
					return;
				}
				completeTask();
				break;
			case 51:
			{
				if (state == 0)
				{
					unit = game.findUnit(targetArgs[0]);
					state = 2;
					return;
				}
				boolean success = false;
				// Passes while the unit does not carry state 1 and has a companion;
				// scriptRunner.complete is called first, as in opcode 49.
				if (unit != null && !unit.hasState((byte)1) && unit.companion != null)
				{
					scriptRunner.complete();
					success = true;
				}
				apply(success);
				break;
			}
			case 52:
			{
				if (state == 0)
				{
					unit = game.findUnit(faceArgs[0]);
					// faceArgs[2] == 0 jumps the camera to the unit first. The unit must resolve
					// here, because it is used without a null check.
					if (faceArgs[2] == 0)
					{
						game.jumpCameraTo(unit.tileX, unit.tileY);
					}
					state = 2;
					return;
				}
				if (game.cameraIdle)
				{
					setMode(unit, faceArgs[1]);
					finish();
				}
				break;
			}
			case 53:
			{
				MapObject pprop = MapObject.lookup(objectStateArgs[0]);
				if (pprop != null)
				{
					pprop.state = objectStateArgs[1];
				}
				finish();
				break;
			}
			case 54:
				game.setMapEffect(mapEffectArgs[0]);
				finish();
				break;
			case 55:
				game.leaveStage();
				finish();
				break;
			case 56:
			{
				boolean opened = false;
				MapObject pprop = MapObject.lookup(objectCheckArgs[0]);
				if (pprop != null && pprop.state == objectCheckArgs[1])
				{
					opened = true;
				}
				apply(opened);
				break;
			}
			case 57:
			{
				boolean typed = false;
				if (game.selectedCommand == (int)commandArgs[0])
				{
					typed = true;
				}
				apply(typed);
				break;
			}
			case 58:
			{
				if (state == 0)
				{
					// In gameState 20 the map view is centered on the object's two coordinates
					// before focusObject; the command then waits for cameraIdle.
					if (game.gameState == 20)
					{
						game.mapView.centerOn(MapObject.getCoordinate(objectFocusArgs[0], (byte)0), MapObject.getCoordinate(objectFocusArgs[0], (byte)1));
					}

					game.focusObject(objectFocusArgs[0]);
					state = 2;
					return;
				}
				if (game.cameraIdle)
				{
					finish();
				}
				break;
			}
			case 59:
				Effect fx;
				// Spawns one effect per tile of the inclusive rectangle, at 24 pixels per tile.
				// Example: x 2 to 3 with y 5 gives effects at (48,120) and (72,120).
				for (int i = (int)tileEffectArgs[0]; i <= (int)tileEffectArgs[2]; i++)
				{
					for (int j = (int)tileEffectArgs[1]; j <= (int)tileEffectArgs[3]; j++)
					{
						fx = Effect.spawn(i * 24, j * 24, tileEffectArgs[4]);
						Game.effects.addElement(fx);
					}

				}

				finish();
				break;
			case 60:
				if (hudArgs[0] == 0)
				{
					game.hudHidden = true;
				}
				else
				{
					game.hudHidden = false;
				}
				finish();
				break;
			case 61:
				// Tests bit 0x10 of stageFlags.
				apply((game.stageFlags & 0x10) != 0);
				break;
			case 62:
				finish();
				break;
			case 63:
			{
				// ok is never set to true, so this opcode always takes the jump to shortArgs[0].
				boolean ok = false;
				apply(ok);
				break;
			}
			case 64:
			{
				game.showNotice(null, noticeText);
				finish();
				break;
			}
			case -99:
				// Queued command from enqueue: done when its action is
				finished = task.update();
				break;

			default:
				break;
		}
	}

	private final void finish()
	{
		advance(true);
	}

	/**
	 * With blank true the state is reset first: 3 inside a parallel block, so the parent skips
	 * this child, and 0 otherwise. A parallel task stops here so the block alone decides when the
	 * script moves. Outside a block the script steps to the next command, handing control back
	 * first if this was the last one.
	 */
	private final void advance(boolean blank)
	{
		if (blank)
		{
			if (scriptRunner.inParallel())
			{
				state = 3;
			}
			else
			{
				state = 0;
			}
		}
		if (task != null)
		{
			if (task.parallel)
			{
				return;
			}
		}
		if (!scriptRunner.inParallel())
		{
			if (scriptRunner.atEnd())
			{
				game.playerControl = true;
			}
			scriptRunner.next();
		}
	}

	private final void completeTask()
	{
		// finish runs before task is cleared, because advance still needs to see whether the task
		// is parallel. Clearing it first would let a parallel child advance the whole script.
		if (task != null && task.update())
		{
			finish();
			task = null;
		}
	}

	/**
	 * Mask bits select sides: 1 means any side, 2 side 0, 4 side 1, and 8 side 2. Side-2 units
	 * whose info.type is 6 are always included. Null entries are skipped. enemy drops units in
	 * state 1, and bounds keeps only units inside the inclusive rectangle. Example: mask 6 takes
	 * sides 0 and 1 plus type-6 units on side 2.
	 */
	private final Vector collectUnitsInArea(byte types, byte x1, byte y1, byte x2, byte y2, boolean bounds, boolean enemy)
	{
		Vector list = new Vector();
		for (int i = 0; i < game.units.size(); i++)
		{
			Unit unit = (Unit)game.units.elementAt(i);
			if (unit == null)
			{
				continue;
			}
			if (enemy && unit.hasState((byte)1))
			{
				continue;
			}
			if (bounds && (unit.tileX < x1 || unit.tileX > x2 || unit.tileY < y1 || unit.tileY > y2))
			{
				continue;
			}
			if (unit.side == 0)
			{
				if (hasFlag(types, (byte)1) | hasFlag(types, (byte)2))
				{
					list.addElement(unit);
				}
			}
			else if (unit.side == 2)
			{
				if (hasFlag(types, (byte)1) | hasFlag(types, (byte)8) | unit.info.type == 6)
				{
					list.addElement(unit);
				}
			}
			else if (unit.side == 1 && hasFlag(types, (byte)1) | hasFlag(types, (byte)4))
			{
				list.addElement(unit);
			}
		}

		return list;
	}

	/**
	 * Uses the same filters as collectUnitsInArea and must be kept in step with it, because opcode
	 * 37 counts with this while opcodes 13 and 21 select with the other.
	 */
	private final int countUnitsInArea(byte types, byte x1, byte y1, byte x2, byte y2, boolean bounds, boolean enemy)
	{
		int count = 0;
		for (int i = 0; i < game.units.size(); i++)
		{
			Unit unit = (Unit)game.units.elementAt(i);
			if (unit == null)
			{
				continue;
			}
			if (enemy && unit.hasState((byte)1))
			{
				continue;
			}
			if (bounds && (unit.tileX < x1 || unit.tileX > x2 || unit.tileY < y1 || unit.tileY > y2))
			{
				continue;
			}
			if (unit.side == 0)
			{
				if (hasFlag(types, (byte)1) | hasFlag(types, (byte)2))
				{
					count++;
				}
			}
			else if (unit.side == 2)
			{
				if (hasFlag(types, (byte)1) | hasFlag(types, (byte)8) | unit.info.type == 6)
				{
					count++;
				}
			}
			else if (unit.side == 1 && hasFlag(types, (byte)1) | hasFlag(types, (byte)4))
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * The -1 corners are ignored because bounds is false, so the whole map is counted.
	 */
	private final int countUnits(byte types, boolean enemy)
	{
		return countUnitsInArea(types, (byte)-1, (byte)-1, (byte)-1, (byte)-1, false, enemy);
	}

	private final Vector collectUnits(byte types, boolean enemy)
	{
		return collectUnitsInArea(types, (byte)-1, (byte)-1, (byte)-1, (byte)-1, false, enemy);
	}

	private final boolean hasFlag(byte mask, byte test)
	{
		if ((mask & test) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds a command with opcode -99 and no script, whose detached, non-blocking movement Action
	 * is driven by runPending. direction is passed through to createTask.
	 */
	public static final void enqueue(Unit unit, Vector list, byte direction)
	{
		ScriptCommand pseudo = new ScriptCommand();
		pseudo.opcode = -99;
		pseudo.task = createTask(pseudo, unit, list, direction);
		pseudo.task.detached = true;
		pseudo.task.blocking = false;
		pending.addElement(pseudo);
	}

	public static final Action createPairTask(byte first, byte second)
	{
		Action setQ = new Action((byte)4);
		setQ.first = first;
		setQ.second = second;
		return setQ;
	}

	public static final Action createTask(ScriptCommand src, Unit unit, Vector list, byte direction)
	{
		Action setQ = new Action((byte)0);
		setQ.path = list;
		setQ.actor = unit;
		setQ.direction = direction;
		return setQ;
	}

	/**
	 * The unit must be non-null, because its tile and findPath are read here.
	 */
	public static final Action createTaskAt(ScriptCommand src, Unit unit, byte x, byte y, byte direction)
	{
		// -1,-1 means the unit's current tile
		if (x == -1 && y == -1)
		{
			x = unit.tileX;
			y = unit.tileY;
		}
		return createTask(src, unit, unit.findPath(x, y, false, true), direction);
	}

	public static final boolean isUnset(byte val1, byte val2)
	{
		if (val1 == -1 && val2 == -1)
		{
			return true;
		}
		return false;
	}

	public final void apply(boolean flag)
	{
		// On true the script steps on without touching state, and the next command is inspected.
		// If it has no shortArgs, or this command's shortArgs is not a single entry, player
		// control is switched off; otherwise that next command is skipped. On false the script
		// jumps to shortArgs[0].
		if (flag)
		{
			advance(false);
			ScriptCommand next = scriptRunner.peekNext();
			if (next != null && next != this)
			{
				if (next.shortArgs == null || shortArgs.length != 1)
				{
					game.playerControl = false;
				}
				else
				{
					scriptRunner.skip();
				}
			}
		}
		else
		{
			scriptRunner.jumpTo(shortArgs[0]);
		}
	}

	private static final void setMode(Unit unit, byte mode)
	{
		if (unit == null)
		{
			return;
		}
		// Mode 1 sets flip 0 and mode 3 sets flip 1; 0 and any other value leave the sprite
		// unchanged.
		if (mode != 0)
		{
			if (mode == 1)
			{
				unit.sprite.flip = 0;
			}
			if (mode == 3)
			{
				unit.sprite.flip = 1;
			}
		}

	}

}
