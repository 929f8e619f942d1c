/*
 * Runs one instruction of a battle script. readEvent decodes an opcode byte and the argument
 * fields that opcode needs from a stream, and the step's driver calls execute repeatedly until the
 * event moves on. Waiting events use stepState as a small state machine: 0 on first entry, 1 or 2
 * while waiting for the camera, an effect or a UnitOrder, and 3 once moveOn marks it done while
 * the step still has more entries. Conditional events call resolve, which either lets the step
 * continue or jumps it to the index in shortArgs[0]. A static queue of path-order events runs
 * through updateQueue alongside the script, one head event at a time, and sets
 * battle.actionPending when the queue empties.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptEvent
{
	/**
	 * Shared by every event. It must be set before readEvent meets opcode 11, because that case
	 * builds a panel through battle at read time.
	 */
	public static BattleScreen battle;
	
	/**
	 * 0 means not started. Cases use 1 or 2 as waiting phases. moveOn writes 3 when the step still
	 * has entries and 0 otherwise, and group events (type 25) treat 3 as a finished member and
	 * reset every member to 0 afterwards.
	 */
	byte stepState = 0;
	
	ScriptStep step;
	
	/**
	 * The order this event is driving. clearWait polls it and drops it once update() reports
	 * completion, and moveOn returns early while it has skipAnimation set.
	 */
	UnitOrder order;
	
	/**
	 * Filled only by type 25 with the step frames that lie between the current index and
	 * levelArgs[0].
	 */
	ScriptEvent[] subEvents;
	
	Unit targetUnit;
	
	/**
	 * Stays -1 until readEvent fills it. Events created by enqueue use -99.
	 */
	byte type = -1;
	
	/**
	 * Only the -99 case writes this, copying the order's update() result, and updateQueue removes
	 * the event from the queue once it is true.
	 */
	boolean finished = false;
	
	/**
	 * For condition opcodes, element 0 is the index that resolve jumps to when the test fails. For
	 * opcode 0 it is the unconditional jump target. Opcode 8 stores one value per label.
	 */
	short shortArgs[];
	
	byte rowArgs[];
	
	byte pointArgs[];
	
	byte gridArgs[];
	
	byte flagArgs[];
	
	byte indexArgs[];
	
	public byte targetArgs[];
	
	String text;
	
	public byte dataArgs[];
	
	String dataText;
	
	String labels[];
	
	byte pairArgs[];
	
	byte singleArgs[];
	
	String screenName;
	
	MenuPanel window;
	
	byte colorArgs[];
	
	byte modeArgs[];
	
	/**
	 * Its length depends on modeArgs[0]: one byte holding a unit id, or five bytes holding x1, y1,
	 * x2, y2 and an owner mask.
	 */
	byte extraArgs[];
	
	byte bigArgs[];
	
	byte rectArgs[];
	
	byte posArgs[];
	
	byte seedArgs[];
	
	/**
	 * Opcode 17 sets this to a copy of its four bytes and sets it back to null after 40 calls.
	 */
	public static byte randomSeed[];
	
	/**
	 * Counts the execute calls made while opcode 17 holds randomSeed.
	 */
	public static byte tickCounter;
	
	byte rollArgs[];
	
	byte swapArgs[];
	
	byte resetArgs[];
	
	byte branchArgs[];
	
	/**
	 * Sized by branchArgs[0] in the same way: one unit id, or minX, minY, maxX, maxY and an owner
	 * mask.
	 */
	byte branchTargetArgs[];
	
	byte cellArgs[];
	
	byte lookupArgs[];
	
	byte hintArgs[];
	
	short levelArgs[];
	
	/**
	 * A length-prefixed list of indices into EventScript.flags, each of which must equal 1 for
	 * opcode 30 to pass.
	 */
	byte checkTileArgs[];
	
	/**
	 * A length-prefixed list of flag indices, each of which must equal 0 for opcode 30 to pass.
	 */
	byte checkFlagArgs[];
	
	byte compareArgs[];
	
	byte offsetArgs[];
	
	byte conditionArgs[];
	
	byte valueArgs[];
	
	byte rangeCheckArgs[];
	
	byte adjustArgs[];
	
	byte timerArgs[];
	
	byte portArgs[];
	
	byte switchArgs[];
	
	byte countOpArgs[];
	
	byte pathArgs[];
	
	byte markArgs[];
	
	byte itemArgs[];
	
	byte groupArgs[];
	
	byte facingArgs[];
	
	byte editArgs[];
	
	byte bannerArgs[];
	
	byte matchArgs[];
	
	byte stateMatchArgs[];
	
	byte spawnTileArgs[];
	
	byte fillArgs[];
	
	byte toggleArgs[];
	
	byte dropArgs[];
	
	byte sceneArgs[];
	
	String logText;
	
	/**
	 * Holds ScriptEvent instances added by enqueue, in the order they were added.
	 */
	public static Vector pendingQueue = new Vector();

	/**
	 * Runs only the head of the queue each call, so later events wait until the head finishes.
	 * Removing the last event is what raises battle.actionPending, which signals that queued
	 * movement is over.
	 */
	public static final void updateQueue()
	{
		if(!hasPending())
		{
			return;
		}
		// The hasPending check above guarantees firstElement finds an element here.
		ScriptEvent event = (ScriptEvent)pendingQueue.firstElement();
		event.execute();
		if(event.finished)
		{
			pendingQueue.removeElement(event);
			if(pendingQueue.size() == 0)
			{
				battle.actionPending = true;
			}
		}
	}
	
	public static final boolean hasPending()
	{
		return pendingQueue.size() > 0;
	}

	// The opcode byte selects which argument fields follow in the stream.
	public static final ScriptEvent readEvent(DataInputStream dis, ScriptStep step)
	{
		// Any exception, including a stream that ends early, is swallowed and the method returns
		// null. Opcodes 42, 43, 44, 47 and 55 carry no arguments, so only the type byte is
		// consumed for them.
		try
		{
			ScriptEvent event = new ScriptEvent();
			event.step = step;
			event.type = dis.readByte();
			switch(event.type)
			{
				case 0:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					break;
				case 1:
					event.rowArgs = new byte[3];
					dis.read(event.rowArgs);
					break;
				case 2:
					event.pointArgs = new byte[2];
					dis.read(event.pointArgs);
					break;
				case 3:
					event.gridArgs = new byte[6];
					dis.read(event.gridArgs);
					break;
				case 4:
					event.flagArgs = new byte[1];
					dis.read(event.flagArgs);
					break;
				case 5:
					event.indexArgs = new byte[2];
					dis.read(event.indexArgs);
					break;
				case 6:
					event.targetArgs = new byte[2];
					dis.read(event.targetArgs);
					event.text = dis.readUTF();
					break;
				case 7:
					event.dataArgs = new byte[1];
					dis.read(event.dataArgs);
					event.dataText = dis.readUTF();
					break;
				case 8:
					// The count is a signed byte. A negative value throws while the arrays are
					// allocated, and the catch below turns that into a null return.
					byte count = dis.readByte();
					event.shortArgs = new short[count];
					event.labels = new String[count];
					for(int i = 0; i < count; ++i)
					{
						event.shortArgs[i] = dis.readShort();
						event.labels[i] = dis.readUTF();
					}
					break;
				case 9:
					event.pairArgs = new byte[2];
					dis.read(event.pairArgs);
					break;
				case 10:
					event.singleArgs = new byte[1];
					dis.read(event.singleArgs);
					break;
				case 11:
					event.screenName = dis.readUTF();
					// The panel is built while the script loads and is also stored on the event.
					// Opcode 11 reinstates and shows it later, with soft key 0 enabled and soft
					// key 1 disabled.
					battle.objectivePanel = event.window = battle.createLabel(null, event.screenName, battle.viewHeight, -1);
					battle.objectivePanel.animateOpen = false;
					battle.objectivePanel.setSoftKey((byte)0, true);
					battle.objectivePanel.setSoftKey((byte)1, false);
					break;
				case 12:
					event.colorArgs = new byte[4];
					dis.read(event.colorArgs);
					break;
				case 13:
					event.modeArgs = new byte[2];
					dis.read(event.modeArgs);
					// Mode 0 targets a single unit and needs one more byte. Any other mode targets
					// a rectangle plus an owner mask and needs five.
					if(event.modeArgs[0] == 0)
					{
						event.extraArgs = new byte[1];
					}
					else
					{
						event.extraArgs = new byte[5];
					}
					dis.read(event.extraArgs);
					break;
				case 14:
					event.bigArgs = new byte[7];
					dis.read(event.bigArgs);
					break;
				case 15:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.rectArgs = new byte[5];
					dis.read(event.rectArgs);
					break;
				case 16:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.posArgs = new byte[3];
					dis.read(event.posArgs);
					break;
				case 17:
					event.seedArgs = new byte[4];
					dis.read(event.seedArgs);
					break;
				case 18:
					event.rollArgs = new byte[6];
					dis.read(event.rollArgs);
					break;
				case 19:
					event.swapArgs = new byte[7];
					dis.read(event.swapArgs);
					break;
				case 20:
					event.resetArgs = new byte[4];
					dis.read(event.resetArgs);
					break;
				case 21:
					event.branchArgs = new byte[1];
					dis.read(event.branchArgs);
					if(event.branchArgs[0] == 0)
					{
						event.branchTargetArgs = new byte[1];
					}
					else
					{
						event.branchTargetArgs = new byte[5];
					}
					dis.read(event.branchTargetArgs);
					break;
				case 22:
					event.cellArgs = new byte[1];
					dis.read(event.cellArgs);
					break;
				case 23:
					event.lookupArgs = new byte[2];
					dis.read(event.lookupArgs);
					break;
				case 24:
					event.hintArgs = new byte[5];
					dis.read(event.hintArgs);
					break;
				case 25:
					event.levelArgs = new short[1];
					event.levelArgs[0] = dis.readShort();
					break;
				case 30:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					// Two variable-length flag lists follow the jump target, each preceded by its
					// own length byte.
					event.checkTileArgs = new byte[dis.readByte()];
					dis.read(event.checkTileArgs);
					event.checkFlagArgs = new byte[dis.readByte()];
					dis.read(event.checkFlagArgs);
					break;
				case 31:
				case 32:
				case 61:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					break;
				case 33:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.compareArgs = new byte[5];
					dis.read(event.compareArgs);
					break;
				case 34:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.offsetArgs = new byte[4];
					dis.read(event.offsetArgs);
					break;
				case 35:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.conditionArgs = new byte[3];
					dis.read(event.conditionArgs);
					break;
				case 36:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.valueArgs = new byte[1];
					dis.read(event.valueArgs);
					break;
				case 37:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.rangeCheckArgs = new byte[4];
					dis.read(event.rangeCheckArgs);
					break;
				case 38:
					event.adjustArgs = new byte[5];
					dis.read(event.adjustArgs);
					break;
				case 39:
					event.timerArgs = new byte[4];
					dis.read(event.timerArgs);
					break;
				case 40:
					event.portArgs = new byte[3];
					dis.read(event.portArgs);
					break;
				case 41:
					event.switchArgs = new byte[1];
					dis.read(event.switchArgs);
					break;
				case 45:
					event.countOpArgs = new byte[2];
					dis.read(event.countOpArgs);
					break;
				case 46:
					event.pathArgs = new byte[5];
					dis.read(event.pathArgs);
					break;
				case 48:
					event.markArgs = new byte[3];
					dis.read(event.markArgs);
					break;
				case 49:
				case 51:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.itemArgs = new byte[1];
					dis.read(event.itemArgs);
					break;
				case 50:
					event.groupArgs = new byte[2];
					dis.read(event.groupArgs);
					break;
				case 52:
					event.facingArgs = new byte[3];
					dis.read(event.facingArgs);
					break;
				case 53:
					event.editArgs = new byte[2];
					dis.read(event.editArgs);
					break;
				case 54:
					event.bannerArgs = new byte[1];
					dis.read(event.bannerArgs);
					break;
				case 56:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.matchArgs = new byte[2];
					dis.read(event.matchArgs);
					break;
				case 57:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.stateMatchArgs = new byte[1];
					dis.read(event.stateMatchArgs);
					break;
				case 58:
					event.spawnTileArgs = new byte[1];
					dis.read(event.spawnTileArgs);
					break;
				case 59:
					event.fillArgs = new byte[5];
					dis.read(event.fillArgs);
					break;
				case 60:
					event.toggleArgs = new byte[1];
					dis.read(event.toggleArgs);
					break;
				case 62:
					event.dropArgs = new byte[2];
					dis.read(event.dropArgs);
					break;
				case 63:
					event.shortArgs = new short[1];
					event.shortArgs[0] = dis.readShort();
					event.sceneArgs = new byte[2];
					dis.read(event.sceneArgs);
					break;
				case 64:
					event.logText = dis.readUTF();
					break;
			}
			return event;
		}
		catch(Exception ex) {}
		return null;
	}
	
	public final void execute()
	{
		// Each case either calls advance or resolve to finish, or returns with stepState changed
		// so that the next call continues from the waiting branch.
		switch (type)
		{
			case -99:
				// The queue removes this event once its order reports completion.
				finished = order.update();
				return;
			case 0: 
				// An unconditional jump: the step moves to shortArgs[0] and resumes, and the event
				// itself never calls advance.
				if(step.isLast())
				{
					battle.redrawNeeded = true;
				}
				step.setIndex(shortArgs[0]);
				step.resume();
				return;
			case 1: 
				switch(stepState)
				{
					case 0: 
						// Mode 0 pans and centers the camera on the tile, and any other mode
						// places the cursor directly. Both paths then wait for cameraSettled.
						if(rowArgs[0] == 0)
						{
							battle.moveCursorAndCenter(rowArgs[1], rowArgs[2]);
						}
						else
						{
							battle.setCursor(rowArgs[1], rowArgs[2]);
						}
						stepState = 2;
						break;
					case 2: 
						if(battle.cameraSettled)
						{
							advance();
						}
						break;
				}
				return;
			case 2: 
			{
				targetUnit = battle.findUnit(pointArgs[0]);
				if(targetUnit != null)
				{
					// The animation is played only when the sprite contains frame pointArgs[1].
					// The event advances on the same call whether or not the unit or the frame was
					// found.
					byte slot = targetUnit.sprite.indexOf(pointArgs[1]);
					if(slot >= 0)
					{
						targetUnit.sprite.setIndex(slot);
						targetUnit.sprite.pendingAction = 8;
						targetUnit.sprite.repeatCount = 1;
					}
				}
				advance();
				return;
			}
			case 3: 
				// Runs in three phases: find the acting unit, wait for any earlier order and then
				// build a type 3 order, and finally poll that order in clearWait.
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(gridArgs[0]);
					stepState = 1;
					return;
				}
				if(stepState == 1)
				{
					if(order != null && !order.update())
					{
						return;
					}
					Unit unit = battle.findUnit(gridArgs[1]);
					UnitOrder newOrder = new UnitOrder((byte)3);
					newOrder.subject = targetUnit;
					newOrder.cursor = targetUnit.selectedCard;
					if(targetUnit.selectedCard != null)
					{
						newOrder.actionType = targetUnit.selectedCard.getKind();
					}
					// gridArgs[2] == 1 always sets the flag, 2 sets it when Layout.randomBelow(100) <
					// 50, and any other value leaves it false.
					boolean ok = false;
					if(gridArgs[2] == 1)
					{
						ok = true;
					}
					else if(gridArgs[2] == 2 && Layout.randomBelow(100) < 50)
					{
						ok = true;
					}
					// Sets how many times the target is added, with a minimum of 1. A card value
					// of 3 adds the target three times, and a value of 0 or a negative value still
					// adds it once.
					int count = Unit.getCardValue(targetUnit.selectedCard, 2);
					if(count <= 0)
					{
						count = 1;
					}
					for(int i = 0; i < count; ++i)
					{
						newOrder.addTarget(unit, gridArgs[3], Layout.readInt(gridArgs, 4), (byte)0, ok);
					}
					order = newOrder;
					stepState = 2;
					return;
				}
				clearWait();
				return;
			case 4: 
				switch(stepState)
				{
					case 0: 
						battle.startFlash(flagArgs[0], 0);
						stepState = 2;
						break;
					case 2: 
						if(!battle.flashing)
						{
							advance();
						}
						break;
				}
				return;
			case 5: 
				switch(stepState)
				{
					case 0: 
						// The duration scales as indexArgs[0] * 50, so a value of 4 passes 200.
						// The event waits until battle.shaking clears.
						battle.startTimedEffect(indexArgs[0] * 50, false);
						stepState = 2;
						break;
					case 2: 
						if(!battle.shaking)
						{
							advance();
						}
						break;
				}
				return;
			// With targetArgs[1] == 0, the dialog only plays while Layout.settingEnabled[1] is set;
			// otherwise it is skipped.
			case 6: 
				if(targetArgs[1] == 0 && !Layout.settingEnabled[1])
				{
					advance();
					return;
				}
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(targetArgs[0]);
					try
					{
						// The replacement writes back to text. A later run therefore finds no %U
						// and leaves the text alone, and a failing account lookup leaves the text
						// unchanged.
						if(text.indexOf("%U") >= 0)
						{
							String name1 = eldato.WapPayForm.getAccount()[0];
							text = Screen.replaceAll(text, "%U", name1, true);
						}
					}
					catch(Exception ex) {}
					// Within 6 tiles on both axes the cursor is set directly; farther away,
					// moveCursorAndCenter is used instead. Mode 20 skips this camera step.
					if(targetUnit != null && battle.mode != 20)
					{
						int dx = Math.abs(targetUnit.tileX - battle.cursorCol);
						int dy = Math.abs(targetUnit.tileY - battle.cursorRow);
						if(dx < 6 && dy < 6)
						{
							battle.setCursor(targetUnit.tileX, targetUnit.tileY);
						}
						else
						{
							battle.moveCursorAndCenter(targetUnit.tileX, targetUnit.tileY);
						}
						battle.selectedUnit = null;
					}
					stepState = 2;
					return;
				}
				// Until the camera settles, the case breaks out and the next call checks again.
				if(battle.cameraSettled)
				{
					if(targetUnit != null)
					{
						battle.createUnitMessage(text, targetUnit);
					}
					else
					{
						// With no unit found, targetArgs[0] is looked up as an item id instead. An
						// item of category 5 gets popup type 1, other items get type 0, and an
						// unknown id falls back to popup (-1, -1).
						ItemDef itemDef = ItemDef.getById(targetArgs[0]);
						if(itemDef != null)
						{
							int popupType = 0;
							if(itemDef.category == 5)
							{
								popupType = 1;
							}
							battle.createTextPopup(text, itemDef.level, popupType);
						}
						else
						{
							battle.createTextPopup(text, (byte)-1, -1);
						}
					}
					advance();
					return;
				}
				break;
			case 7: 
				targetUnit = battle.findUnit(dataArgs[0]);
				// The dialog is started, and the step moves on during the same call without
				// waiting for the dialog to close.
				battle.startDialog(targetUnit, dataText);
				advance();
				return;
			case 8: 
				// These opcodes return without calling advance or resolve, so the event never
				// moves the step forward itself.
				return;
			case 9: 
				EventScript.setFlag(pairArgs[0], pairArgs[1]);
				advance();
				return;
			case 10: 
				switch(stepState)
				{
					case 0: 
						// A type 1 order with a limit is created once. Later calls only poll it
						// through clearWait.
						order = new UnitOrder((byte)1);
						order.limit = singleArgs[0];
						stepState = 2;
						break;
					case 2: 
						clearWait();
						break;
				}
				return;
			case 11: 
				if(stepState == 0)
				{
					// Reinstates the panel built by readEvent and shows it as the engine scene.
					// The event then waits until the engine's scene is the battle screen again.
					battle.objectivePanel = window;
					if(battle.objectivePanel != null)
					{
						Screen.engine.setScene(battle.objectivePanel);
					}
					battle.actionPending = true;
					battle.redrawNeeded = true;
					Layout.playMusic(battle.getPanelType(), 0);
					stepState = 2;
					return;
				}
				if(Screen.engine.scene == battle)
				{
					advance();
					return;
				}
				break;
			case 12: 
				return;
			case 13: 
			{
				byte value = modeArgs[1];
				if(modeArgs[0] == 0)
				{
					Unit unit = battle.findUnit(extraArgs[0]);
					if(unit != null)
					{
						unit.attackPower = value;
					}
				}
				else
				{
					byte x1 = extraArgs[0];
					byte y1 = extraArgs[1];
					byte x2 = extraArgs[2];
					byte y2 = extraArgs[3];
					// skipFlagged is false here, so units carrying flag 1 are also changed. The
					// rectangle is inclusive on all edges: with (2,3)-(4,5), a unit at (4,3) is
					// included.
					Vector vector = collectUnitsFor(extraArgs[4], false);
					for(int i = 0; i < vector.size(); ++i)
					{
						Unit unit = (Unit)vector.elementAt(i);
						if(unit.tileX >= x1 && unit.tileX <= x2 && unit.tileY >= y1 && unit.tileY <= y2)
						{
							unit.attackPower = value;
						}
					}
				}
				advance();
				return;
			}
			case 14: 
				if(stepState == 0)
				{
					// The byte layout is: unit, tile x, tile y, facing, attack power, flag mode,
					// cursor mode. A missing unit ends the event at once.
					targetUnit = battle.findUnit(bigArgs[0]);
					if(targetUnit == null)
					{
						advance();
						return;
					}
					if(bigArgs[6] == 0)
					{
						battle.setCursor(targetUnit.tileX, targetUnit.tileY);
					}
					stepState = 2;
					return;
				}
				if(battle.cameraSettled)
				{
					// A tile of (-1, -1) keeps the unit where it is.
					if(!isUnset(bigArgs[1], bigArgs[2]))
					{
						targetUnit.setPosition(bigArgs[1], bigArgs[2]);
					}
					// Flag mode 0 sets flag 1 on the unit, and any other value clears it.
					if(bigArgs[5] == 0)
					{
						targetUnit.setFlag((byte)1);
					}
					else
					{
						targetUnit.clearFlag((byte)1);
					}
					targetUnit.attackPower = bigArgs[4];
					setFacing(targetUnit, bigArgs[3]);
					advance();
					return;
				}
				break;
			case 15: 
			{
				boolean ok = false;
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(rectArgs[0]);
					stepState = 2;
					return;
				}
				// The test waits until battle.mode returns to 0. The unit is looked up only on the
				// first call, and that result is reused afterwards.
				if(battle.mode != 0)
				{
					return;
				}
				// The unit must be in mode 2 and inside the inclusive rectangle given by
				// rectArgs[1..4].
				if(targetUnit != null && targetUnit.mode == 2 && targetUnit.tileX >= rectArgs[1] && targetUnit.tileX <= rectArgs[3] && targetUnit.tileY >= rectArgs[2] && targetUnit.tileY <= rectArgs[4])
				{
					ok = true;
				}
				resolve(ok);
				return;
			}
			case 16: 
			{
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(posArgs[0]);
					stepState = 2;
					return;
				}
				if(battle.mode != 0)
				{
					return;
				}
				boolean ok = false;
				// Like opcode 15, but the unit must stand on exactly one tile.
				if(targetUnit != null && targetUnit.mode == 2 && targetUnit.tileX == posArgs[1] && targetUnit.tileY == posArgs[2])
				{
					ok = true;
				}
				resolve(ok);
				return;
			}
			case 17: 
				if(stepState == 0)
				{
					tickCounter = 0;
					randomSeed = new byte[4];
					randomSeed[0] = seedArgs[0];
					randomSeed[1] = seedArgs[1];
					randomSeed[2] = seedArgs[2];
					randomSeed[3] = seedArgs[3];
					stepState = 1;
					return;
				}
				// Finishes on the 40th call after the seed was set, then clears the seed.
				if(++tickCounter >= 40)
				{
					randomSeed = null;
					advance();
					return;
				}
				break;
			case 18: 
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(rollArgs[0]);
					// A tile of (-1, -1) makes createTargetOrder use the unit's own tile.
					order = createTargetOrder(this, targetUnit, rollArgs[1], rollArgs[2], rollArgs[4]);
					if(order != null)
					{
						// The speed comes from integer division, so a divisor of 3 gives 4 and a
						// divisor of 5 gives 2. rollArgs[5] must be nonzero.
						order.speed = (short)(12 / rollArgs[5]);
					}
					setFacing(targetUnit, rollArgs[3]);
					stepState = 2;
					return;
				}
				clearWait();
				return;
			case 19: 
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(swapArgs[0]);
					if(swapArgs[6] == 0)
					{
						// When swapArgs[6] is 0, the order moves a unit produced by
						// Unit.spawnFrom, not the unit that was found.
						targetUnit = Unit.spawnFrom(targetUnit, (byte)6, (byte)2);
					}
					setFacing(targetUnit, swapArgs[3]);
					UnitOrder newOrder = createTargetOrder(this, targetUnit, swapArgs[1], swapArgs[2], swapArgs[4]);
					if(newOrder != null)
					{
						newOrder.speed = (short)(12 / swapArgs[5]);
					}
					// If the unit already targets the destination and that tile is occupied, no
					// movement is played. The unit is set to mode 0, a spawned copy is removed
					// from the board, and the step advances.
					if(targetUnit.targetX == swapArgs[1] && targetUnit.targetY == swapArgs[2] && battle.unitAt(swapArgs[1], swapArgs[2]) != null)
					{
						targetUnit.mode = 0;
						if(swapArgs[6] == 0)
						{
							targetUnit.removeFromBoard();
						}
						advance();
						return;
					}
					SpriteAnimation effect = SpriteAnimation.createAt(targetUnit.sprite.offsetX, targetUnit.sprite.offsetY, (byte)16);
					BattleScreen.effects.addElement(effect);
					order = newOrder;
					stepState = 2;
					return;
				}
				clearWait();
				return;
			case 20: 
				// There is no null check, so the unit id must exist. Energy is refilled to
				// maxEnergy.
				targetUnit = battle.findUnit(resetArgs[0]);
				targetUnit.energy = targetUnit.maxEnergy;
				setFacing(targetUnit, resetArgs[3]);
				advance();
				return;
			case 21: 
			{
				Vector vector = new Vector();
				if(branchArgs[0] == 0)
				{
					Unit unit = battle.findUnit(branchTargetArgs[0]);
					if(unit != null)
					{
						vector.addElement(unit);
					}
				}
				else
				{
					// Both range filtering and flag skipping are on, so units that already carry
					// flag 1 are not selected again.
					vector = collectUnits(branchTargetArgs[4], branchTargetArgs[0], branchTargetArgs[1], branchTargetArgs[2], branchTargetArgs[3], true, true);
				}
				for(int i = 0; i < vector.size(); ++i)
				{
					Unit unit = (Unit)vector.elementAt(i);
					// Each selected unit gets flag 1 and an effect of kind 17 at its sprite
					// offset.
					unit.setFlag((byte)1);
					SpriteAnimation effect = SpriteAnimation.createAt(unit.sprite.offsetX, unit.sprite.offsetY, (byte)17);
					BattleScreen.effects.addElement(effect);
				}
				advance();
				return;
			}
			case 22: 
				switch(stepState)
				{
					case 0: 
						targetUnit = battle.findUnit(cellArgs[0]);
						// A missing unit advances the step immediately, with no camera move.
						if(targetUnit == null)
						{
							advance();
							break;
						}
						battle.setCursor(targetUnit.tileX, targetUnit.tileY);
						stepState = 2;
						break;
					case 2: 
						if(battle.cameraSettled)
						{
							advance();
						}
						break;
				}
				return;
			case 23: 
			{
				Unit unit = battle.findUnit(lookupArgs[0]);
				Equipment equip = Equipment.createDefault(lookupArgs[1]);
				// With no unit of that type, the item goes straight to the bag and a window
				// announces it. Otherwise giveItem hands it to the unit.
				if(unit == null)
				{
					Equipment.addToBag(equip);
					battle.showEventDialog(Screen.getString(32), equip.item.name, unit, Unit.getCardIcon(equip), 16776960, -1);
				}
				else
				{
					battle.giveItem(unit, equip);
				}
				advance();
				return;
			}
			case 24: 
			{
				Equipment equip = Equipment.createDefault(hintArgs[0]);
				Equipment equip1 = Equipment.createDefault(hintArgs[1]);
				Equipment equip2 = Equipment.createDefault(hintArgs[2]);
				// The gold amount is read starting at byte 3. Only items that addToBag accepts are
				// named in the dialog, one per line after the gold line.
				int amount = Layout.readInt(hintArgs, 3);
				Unit.addGold(amount);
				boolean has1 = Equipment.addToBag(equip);
				boolean has2 = Equipment.addToBag(equip1);
				boolean has3 = Equipment.addToBag(equip2);
				String message = new StringBuffer().append(amount).append(Screen.getString(33)).append("\n").toString();
				if(has1)
				{
					message = new StringBuffer().append(message).append(equip.item.name).append("\n").toString();
				}
				if(has2)
				{
					message = new StringBuffer().append(message).append(equip1.item.name).append("\n").toString();
				}
				if(has3)
				{
					message = new StringBuffer().append(message).append(equip2.item.name).toString();
				}
				battle.showEventDialog(Screen.getString(32), message, null, null, 16776960, -1);
				advance();
				return;
			}
			case 25: 
			{
				// Example: with step.index 4 and levelArgs[0] 8, the frames at 5, 6 and 7 become
				// members that run together. step.end is set to the group's end.
				if(stepState == 0)
				{
					step.end = levelArgs[0];
					Vector vector = new Vector();
					for(int index = step.index + 1; index < levelArgs[0]; ++index)
					{
						vector.addElement(step.frames[index]);
					}
					subEvents = new ScriptEvent[vector.size()];
					for(int index = 0; index < vector.size(); ++index)
					{
						subEvents[index] = (ScriptEvent)vector.elementAt(index);
					}
					stepState = 2;
					return;
				}
				int allDone = 1;
				int needReset = 0;
				for(int index = 0; index < subEvents.length; ++index)
				{
					// Members' orders are told not to wait for the group, and skipAnimation is set
					// on them. That makes moveOn return early for those members, so they do not
					// move the step themselves.
					if(subEvents[index].order != null)
					{
						subEvents[index].order.waitForGroup = false;
						subEvents[index].order.skipAnimation = true;
						if(subEvents[index].order.mode == 0)
						{
							needReset = 1;
						}
					}
					// A member executed on this call keeps allDone at 0 even if it finishes now.
					// The group therefore completes only on a call where every member was already
					// in state 3.
					if(subEvents[index].stepState != 3)
					{
						subEvents[index].execute();
						allDone = 0;
					}
				}
				// When any member's order is in mode 0, battle.units is re-sorted by screen position.
				if(needReset != 0)
				{
					battle.units = battle.sortByScreenPosition(battle.units);
				}
				if(allDone != 0)
				{
					// Members are reset to 0 so that the group can run again, and then the step
					// jumps past the group.
					for(int index = 0; index < subEvents.length; ++index)
					{
						subEvents[index].stepState = 0;
					}
					step.setIndex(levelArgs[0]);
					return;
				}
				break;
			}
			case 30: 
			{
				int tilesOk = 1;
				// An empty list counts as satisfied. A failure resumes the step before resolve
				// jumps to shortArgs[0].
				for(int cell = 0; cell < checkTileArgs.length; ++cell)
				{
					if(EventScript.flags[checkTileArgs[cell]] != 1)
					{
						tilesOk = 0;
						break;
					}
				}
				int flagsOk = 1;
				for(int index = 0; index < checkFlagArgs.length; ++index)
				{
					if(EventScript.flags[checkFlagArgs[index]] != 0)
					{
						flagsOk = 0;
						break;
					}
				}
				if(tilesOk == 0 || flagsOk == 0)
				{
					step.resume();
				}
				resolve(tilesOk != 0 && flagsOk != 0);
				return;
			}
			case 31: 
				resolve(battle.victoryPending);
				return;
			case 32: 
				resolve(battle.defeatPending);
				return;
			case 33: 
			{
				if(battle.mode != 0)
				{
					return;
				}
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(compareArgs[0]);
					stepState = 2;
					return;
				}
				// The amount starts at byte 3. Operator 0 tests equality, 2 tests less than, 5
				// tests at least, and any other operator fails.
				int amount = Layout.readInt(compareArgs, 3);
				byte statKey = compareArgs[1];
				boolean ok = false;
				if(targetUnit != null)
				{
					switch(compareArgs[2])
					{
						case 0:
							// Stat key 12 compares energy rather than a stat. For equal and
							// less-than tests with an amount of 0, the unit must also carry flag
							// 1: energy 0 against 0 passes only when flag 1 is set.
							if(statKey == 12)
							{
								if(targetUnit.energy == amount)
								{
									if(amount == 0)
									{
										if(targetUnit.hasFlag((byte)1))
										{
											ok = true;
										}
									}
									else
									{
										ok = true;
									}
								}
							}
							else if(Unit.getStat(targetUnit, statKey) == amount)
							{
								ok = true;
							}
							break;
						case 2:
							if(statKey == 12)
							{
								if(targetUnit.energy < amount)
								{
									if(amount == 0)
									{
										if(targetUnit.hasFlag((byte)1))
										{
											ok = true;
										}
									}
									else
									{
										ok = true;
									}
								}
							}
							else if(Unit.getStat(targetUnit, statKey) < amount)
							{
								ok = true;
							}
							break;
						case 5:
							if(statKey == 12)
							{
								if(targetUnit.energy >= amount)
								{
									ok = true;
								}
							}
							else if(Unit.getStat(targetUnit, statKey) >= amount)
							{
								ok = true;
							}
							break;
					}
				}
				resolve(ok);
				return;
			}
			case 34: 
				return;
			case 35: 
			{
				// Waits until battle.actionDone is set before testing the round count.
				if(!battle.actionDone)
				{
					return;
				}
				boolean ok = false;
				int amount = Layout.readInt(conditionArgs, 1);
				switch(conditionArgs[0])
				{
					case 0:
						// A negative value means "every n rounds".
						if(amount < 0)
						{
							// Example: -3 passes at rounds 0, 3, 6 and so on, because the modulus
							// is taken against 3.
							if(battle.roundCount % -amount == 0)
							{
								ok = true;
							}
						}
						else if(battle.roundCount == amount)
						{
							ok = true;
						}
						break;
					case 2:
						if(battle.roundCount < amount)
						{
							ok = true;
						}
						break;
					case 5:
						if(battle.roundCount >= amount)
						{
							ok = true;
						}
						break;
				}
				resolve(ok);
				return;
			}
			case 36: 
			{
				if(battle.mode != 0)
				{
					return;
				}
				boolean ok = false;
				// Passes when the side whose turn it is equals valueArgs[0]. It waits for
				// battle.mode 0 first.
				if(battle.currentSide == valueArgs[0])
				{
					ok = true;
				}
				resolve(ok);
				return;
			}
			case 37: 
			{
				if(battle.mode != 0)
				{
					return;
				}
				boolean ok = false;
				int amount = Layout.readInt(rangeCheckArgs, 2);
				// Counts units of the masked owners across the whole board, leaving out units that
				// carry flag 1.
				int current = countUnitsFor(rangeCheckArgs[0], true);
				switch(rangeCheckArgs[1])
				{
					case 0:
						if(current == amount)
						{
							ok = true;
						}
						break;
					case 2:
						if(current < amount)
						{
							ok = true;
						}
						break;
					case 5:
						if(current >= amount)
						{
							ok = true;
						}
						break;
				}
				resolve(ok);
				return;
			}
			case 38: 
			{
				targetUnit = battle.findUnit(adjustArgs[0]);
				int amount = Layout.readInt(adjustArgs, 3);
				byte statKey = adjustArgs[1];
				if(targetUnit != null)
				{
					// Operator 0 sets the value, 6 adds to it and 7 subtracts from it, and key 12
					// means energy. Example: energy 10, operator 7 and amount 4 call setCurrent
					// with 6. The step advances even if the unit is missing.
					switch(adjustArgs[2])
					{
						case 0:
							if(statKey == 12)
							{
								Unit.setCurrent(targetUnit, amount);
							}
							else
							{
								Unit.setStat(targetUnit, statKey, amount);
							}
							break;
						case 6:
						{
							int value;
							if(statKey == 12)
							{
								value = targetUnit.energy + amount;
								Unit.setCurrent(targetUnit, value);
							}
							else
							{
								value = targetUnit.stats[statKey] + amount;
								Unit.setStat(targetUnit, statKey, value);
							}
							break;
						}
						case 7:
						{
							int value;
							if(statKey == 12)
							{
								value = targetUnit.energy - amount;
								Unit.setCurrent(targetUnit, value);
							}
							else
							{
								value = targetUnit.stats[statKey] - amount;
								Unit.setStat(targetUnit, statKey, value);
							}
							break;
						}
					}
				}
				advance();
				return;
			}
			case 39: 
			{
				byte kind = timerArgs[0];
				int amount = Layout.readInt(timerArgs, 2);
				switch(timerArgs[1])
				{
					// Only kind 0 does anything. Operator 0 assigns the gold directly and then
					// calls addGold(0).
					case 0:
						if(kind == 0)
						{
							Unit.gold = amount;
							Unit.addGold(0);
						}
						break;
					case 6:
						if(kind == 0)
						{
							Unit.addGold(amount);
							battle.showEventDialog(Screen.getString(36), new StringBuffer().append("+").append(amount).toString(), null, null, 16776960, -1);
						}
						break;
					case 7:
						if(kind == 0)
						{
							Unit.addGold(-amount);
							// Appending the negated amount gives its sign, so an amount of 50
							// shows "-50".
							battle.showEventDialog(Screen.getString(36), new StringBuffer().append("").append(-amount).toString(), null, null, 16776960, -1);
						}
						break;
				}
				advance();
				return;
			}
			case 40: 
				return;
			case 41: 
				// Value 0 requests a redraw and a pending action and refreshes the cursor. Any
				// other value only clears redrawNeeded.
				if(switchArgs[0] == 0)
				{
					battle.redrawNeeded = true;
					battle.actionPending = true;
					battle.refreshCursor();
				}
				else
				{
					battle.redrawNeeded = false;
				}
				advance();
				return;
			case 42: 
				// Opcode 42 deactivates the step's owner, while 43 below disables only the step.
				// Both resume the step before advancing.
				step.owner.active = false;
				battle.redrawNeeded = true;
				step.resume();
				advance();
				return;
			case 43: 
				step.enabled = false;
				battle.redrawNeeded = true;
				step.resume();
				advance();
				return;
			case 44: 
				battle.loseLevel();
				advance();
				return;
			case 45: 
				return;
			case 46: 
				if(stepState == 0)
				{
					Vector vector = new Vector();
					// Builds pathArgs[1] identical path entries, each a one-byte array holding
					// pathArgs[2]. Counts 3 and value 2 give {2},{2},{2}.
					for(byte n = 0; n < pathArgs[1]; ++n)
					{
						vector.addElement(new byte[] {pathArgs[2]});
					}
					order = createPathOrder(this, battle.findUnit(pathArgs[0]), vector, pathArgs[3]);
					if(order != null)
					{
						order.speed = (short)(12 / pathArgs[4]);
					}
					stepState = 2;
					return;
				}
				clearWait();
				return;
			case 47: 
				battle.winLevel();
				advance();
				return;
			case 48: 
			{
				Unit unit = battle.findUnit(markArgs[0]);
				if(unit != null)
				{
					unit.setPosition(markArgs[1], markArgs[2]);
				}
				advance();
				return;
			}
			case 49: 
			{
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(itemArgs[0]);
					stepState = 2;
					return;
				}
				boolean ok = false;
				// Passes only while battle.dirty is set and the unflagged unit is the current
				// attack or move target. The step is paused before resolve continues it.
				if(battle.dirty && targetUnit != null && !targetUnit.hasFlag((byte)1) && (targetUnit == battle.attackTarget || targetUnit == battle.moveTarget))
				{
					step.pause();
					ok = true;
				}
				resolve(ok);
				return;
			}
			case 50: 
				if(stepState == 0)
				{
					order = createMarkOrder(groupArgs[0], groupArgs[1]);
					stepState = 2;
					return;
				}
				clearWait();
				return;
			case 51: 
			{
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(itemArgs[0]);
					stepState = 2;
					return;
				}
				boolean ok = false;
				// Passes when the unflagged unit has a pendingSprite, and pauses the step in that
				// case.
				if(targetUnit != null && !targetUnit.hasFlag((byte)1) && targetUnit.pendingSprite != null)
				{
					step.pause();
					ok = true;
				}
				resolve(ok);
				return;
			}
			case 52: 
				if(stepState == 0)
				{
					targetUnit = battle.findUnit(facingArgs[0]);
					// A cursor mode of 0 moves the cursor to the unit, and the facing is applied
					// once the camera settles.
					if(facingArgs[2] == 0)
					{
						battle.setCursor(targetUnit.tileX, targetUnit.tileY);
					}
					stepState = 2;
					return;
				}
				if(battle.cameraSettled)
				{
					setFacing(targetUnit, facingArgs[1]);
					advance();
					return;
				}
				break;
			case 53: 
			{
				Slot slot = Slot.getSlot(editArgs[0]);
				if(slot != null)
				{
					slot.slotFlag = editArgs[1];
				}
				advance();
				return;
			}
			case 54: 
				battle.setPendingState(bannerArgs[0]);
				advance();
				return;
			case 55: 
				battle.finishGame();
				advance();
				return;
			case 56: 
			{
				boolean ok = false;
				Slot slot = Slot.getSlot(matchArgs[0]);
				if(slot != null && slot.slotFlag == matchArgs[1])
				{
					ok = true;
				}
				resolve(ok);
				return;
			}
			case 57: 
			{
				boolean ok = false;
				if(battle.pendingLocation == stateMatchArgs[0])
				{
					ok = true;
				}
				resolve(ok);
				return;
			}
			case 58: 
				if(stepState == 0)
				{
					// In mode 20 the cursor actor is first moved to the two table values for this
					// location.
					if(battle.mode == 20)
					{
						battle.cursorActor.setOffset(Slot.getTableValue(spawnTileArgs[0], (byte)0), Slot.getTableValue(spawnTileArgs[0], (byte)1));
					}
					battle.setLocation(spawnTileArgs[0]);
					stepState = 2;
					return;
				}
				if(battle.cameraSettled)
				{
					advance();
					return;
				}
				break;
			case 59: 
			{
				// The rectangle is inclusive, and one effect is placed per tile at 24 pixels per
				// tile. A rectangle of (1,1)-(2,3) places 6 effects, and tile (2,3) maps to pixel
				// (48,72).
				for(int x = fillArgs[0]; x <= fillArgs[2]; ++x)
				{
					for(int y = fillArgs[1]; y <= fillArgs[3]; ++y)
					{
						SpriteAnimation effect = SpriteAnimation.createAt(x * 24, y * 24, fillArgs[4]);
						BattleScreen.effects.addElement(effect);
					}
				}
				advance();
				return;
			}
			case 60: 
				// 0 raises finalePending; any other value clears it.
				if(toggleArgs[0] == 0)
				{
					battle.finalePending = true;
				}
				else
				{
					battle.finalePending = false;
				}
				advance();
				return;
			case 61: 
				// Tests bit 16 of battle.eventFlags.
				resolve((battle.eventFlags & 16) != 0);
				return;
			case 62: 
				advance();
				return;
			case 63: 
			{
				// This opcode always fails, so it acts as a jump to shortArgs[0].
				resolve(false);
				return;
			}
			case 64: 
				battle.showNotice(null, logText);
				advance();
				break;
		}
	}
	
	private final void advance()
	{
		moveOn(true);
	}
	
	/**
	 * With ok true, stepState becomes 3 when the step still has entries and 0 otherwise. The step
	 * itself is advanced only when it has no next entry, and group members with skipAnimation set
	 * never reach that call. resolve passes false, which leaves stepState alone.
	 */
	private final void moveOn(boolean ok)
	{
		if(ok)
		{
			if(step.hasNext())
			{
				stepState = 3;
			}
			else
			{
				stepState = 0;
			}
		}
		if(order != null && order.skipAnimation)
		{
			return;
		}
		if(!step.hasNext())
		{
			if(step.isLast())
			{
				battle.redrawNeeded = true;
			}
			step.advance();
		}
	}
	
	private final void clearWait()
	{
		// advance runs before order is cleared, so moveOn still sees the order's skipAnimation
		// flag and a group member does not move the step.
		if(order != null && order.update())
		{
			advance();
			order = null;
		}
	}
	
	/**
	 * Owner 0 matches mask bits 1 or 2, owner 1 matches bits 1 or 4, and owner 2 matches bits 1 or
	 * 8. Owner 2 units of category 6 always match. For example, mask 6 selects owners 0 and 1. Null
	 * entries are skipped.
	 */
	private final Vector collectUnits(byte kindMask, byte minX, byte minY, byte maxX, byte maxY, boolean inRange, boolean skipFlagged)
	{
		Vector vector = new Vector();
		for(int i = 0; i < battle.units.size(); ++i)
		{
			Unit unit = (Unit)battle.units.elementAt(i);
			// The rectangle bounds are inclusive. Units whose owner is not 0, 1 or 2 are never
			// collected.
			if(unit != null && (!skipFlagged || !unit.hasFlag((byte)1)) && (!inRange || unit.tileX >= minX && unit.tileX <= maxX && unit.tileY >= minY && unit.tileY <= maxY))
			{
				if(unit.owner == 0)
				{
					if(hasBits(kindMask, (byte)1) | hasBits(kindMask, (byte)2))
					{
						vector.addElement(unit);
					}
				}
				else if(unit.owner == 2)
				{
					if(hasBits(kindMask, (byte)1) | hasBits(kindMask, (byte)8) | (unit.unitType.category == 6))
					{
						vector.addElement(unit);
					}
				}
				else if(unit.owner == 1 && hasBits(kindMask, (byte)1) | hasBits(kindMask, (byte)4))
				{
					vector.addElement(unit);
				}
			}
		}
		return vector;
	}
	
	/**
	 * Uses the same filter as collectUnits but returns only the count. The two filters must be
	 * kept identical.
	 */
	private final int countUnits(byte kindMask, byte minX, byte minY, byte maxX, byte maxY, boolean inRange, boolean skipFlagged)
	{
		int count = 0;
		for(int index = 0; index < battle.units.size(); ++index)
		{
			Unit unit = (Unit)battle.units.elementAt(index);
			if(unit != null && (!skipFlagged || !unit.hasFlag((byte)1)) && (!inRange || unit.tileX >= minX && unit.tileX <= maxX && unit.tileY >= minY && unit.tileY <= maxY))
			{
				if(unit.owner == 0)
				{
					if(hasBits(kindMask, (byte)1) | hasBits(kindMask, (byte)2))
					{
						++count;
					}
				}
				else if(unit.owner == 2)
				{
					if(hasBits(kindMask, (byte)1) | hasBits(kindMask, (byte)8) | (unit.unitType.category == 6))
					{
						++count;
					}
				}
				else if(unit.owner == 1 && hasBits(kindMask, (byte)1) | hasBits(kindMask, (byte)4))
				{
					++count;
				}
			}
		}
		return count;
	}
	
	private final int countUnitsFor(byte kindMask, boolean skipFlagged)
	{
		// The bounds passed here are ignored, because inRange is false.
		return countUnits(kindMask, (byte)-1, (byte)-1, (byte)-1, (byte)-1, false, skipFlagged);
	}
	
	private final Vector collectUnitsFor(byte kindMask, boolean skipFlagged)
	{
		return collectUnits(kindMask, (byte)-1, (byte)-1, (byte)-1, (byte)-1, false, skipFlagged);
	}
	
	private final boolean hasBits(byte value, byte mask)
	{
		// True when value and mask share any bit.
		return (value & mask) != 0;
	}
	
	/**
	 * The queued event drives a repeating type 0 path order that does not wait for a group.
	 * updateQueue runs it once it reaches the head of the queue.
	 */
	public static final void enqueue(Unit unit, Vector targets, byte mode)
	{
		ScriptEvent event = new ScriptEvent();
		event.type = -99;
		event.order = ScriptEvent.createPathOrder(event, unit, targets, mode);
		event.order.repeat = true;
		event.order.waitForGroup = false;
		pendingQueue.addElement(event);
	}
	
	/**
	 * A type 4 order aimed at one tile.
	 */
	public static final UnitOrder createMarkOrder(byte tileX, byte tileY)
	{
		UnitOrder newOrder = new UnitOrder((byte)4);
		newOrder.tileX = tileX;
		newOrder.tileY = tileY;
		return newOrder;
	}
	
	public static final UnitOrder createPathOrder(ScriptEvent event, Unit unit, Vector pathSteps, byte priority)
	{
		// A type 0 order that follows pathSteps for one unit at the given priority.
		UnitOrder newOrder = new UnitOrder((byte)0);
		newOrder.pathSteps = pathSteps;
		newOrder.unit = unit;
		newOrder.priority = priority;
		return newOrder;
	}
	
	public static final UnitOrder createTargetOrder(ScriptEvent event, Unit unit, byte tileX, byte tileY, byte priority)
	{
		// (-1, -1) stands for the unit's current tile, which is then passed to buildRoute.
		if(tileX == -1 && tileY == -1)
		{
			tileX = unit.tileX;
			tileY = unit.tileY;
		}
		return createPathOrder(event, unit, unit.buildRoute(tileX, tileY, false, true), priority);
	}
	
	public static final boolean isUnset(byte tileX, byte tileY)
	{
		return tileX == -1 && tileY == -1;
	}
	
	// On failure the step jumps to the index held in the first short argument.
	public final void resolve(boolean ok)
	{
		// On success, if the step has moved to a different entry, the step is refreshed when that
		// entry has exactly one short argument. Otherwise redrawNeeded is cleared.
		if(ok)
		{
			moveOn(false);
			ScriptEvent event = step.currentEntry();
			if(event != null && event != this)
			{
				if(event.shortArgs != null && event.shortArgs.length == 1)
				{
					step.refresh();
				}
				else
				{
					battle.redrawNeeded = false;
				}
			}
			return;
		}
		step.setIndex(shortArgs[0]);
	}
	
	private static final void setFacing(Unit unit, byte facing)
	{
		if(unit == null)
		{
			return;
		}
		// Facing 1 sets effectType 0 and facing 3 sets it to 1. Every other value, including 0,
		// leaves the sprite unchanged, and a null unit is ignored.
		if(facing != 0)
		{
			if(facing == 1)
			{
				unit.sprite.effectType = 0;
			}
			if(facing == 3)
			{
				unit.sprite.effectType = 1;
			}
		}
	}
}
