/*
 * Runs one scripted battle action, advanced one frame per update() call until update() returns
 * true. update() dispatches on mode: 0 walks a unit along a path, 1 waits a number of ticks, 2
 * centres the camera and then shows a scene or label, 3 plays a group skill against targets
 * recorded by addTarget, 4 strikes a tile, 6 resolves combat between subject and spawn, and 7
 * applies a skill from leader to target. Each mode keeps its progress in phase, which starts at 0,
 * and sets done when it ends. All of them work through the shared static game, so game must be
 * assigned and the mode's fields filled in before the first update.
 */
import java.util.Vector;

public final class UnitOrder {

	/**
	 * Shared by every order and by the static helpers showDamage, onDeath and damageArea, so it
	 * must be set before any of them run.
	 */
	public static BattleScreen game;

	/**
	 * Step within the current mode's state machine; each mode that uses it begins at 0.
	 */
	byte phase = 0;

	/**
	 * Counts updates in modes 1, 2 and 4; limit is only the count mode 1 waits for, so a limit of
	 * 3 ends on the third update and a limit of 0 on the first.
	 */
	byte tick;
	byte limit;

	/**
	 * Used by mode 7: a non-zero skill.target restores 10 energy per point, and zero applies the
	 * skill as a status instead.
	 */
	Skill skill;

	// MODE 7: skill use on a single target

	Unit leader;
	/**
	 * runCharge fills followers in phase 0 with just this target, and phase 3 applies the skill to
	 * each follower.
	 */
	Unit target;
	Unit[] followers;

	// Order type

	byte mode = -1;
	/**
	 * Once true, update keeps returning true, and moveStep and advanceGroup return at once.
	 */
	public boolean done = false;

	// MODE 4: target tile

	byte tileX;
	/**
	 * Tile coordinates for mode 4; the star effect is drawn at tile times 24 pixels.
	 */
	byte tileY;

	// MODE: move / attack

	Vector pathSteps;
	/**
	 * One direction code per path step, copied from the first byte of each pathSteps entry: 1 is
	 * x+1, 2 is y+1, 3 is x-1 and 4 is y-1.
	 */
	byte[] directions;
	/**
	 * Unit walked by mode 0.
	 */
	Unit unit;
	/**
	 * Mode 2 moves the cursor to this unit first when it is set and game.mode is not 20.
	 */
	Unit anchor;
	/**
	 * When set, mode 2 hands control to this scene and finishes as soon as game is the engine's
	 * scene again.
	 */
	Screen owner;
	/**
	 * Shown by mode 2 only when owner is null.
	 */
	Sprite2 label;
	/**
	 * Second unit passed with subject to game.resolveCombat in mode 6.
	 */
	Unit spawn;
	/**
	 * Index into directions of the step being walked; the sprite's tile only changes when a step
	 * completes.
	 */
	byte stepIndex;
	/**
	 * Zero makes the walk move the cursor to the unit and mark it as game.boardCopy.
	 */
	byte priority;
	/**
	 * Pixels moved per update; with 24-pixel tiles the default 6 takes 4 updates per tile.
	 */
	short speed = 6;
	/**
	 * When true, game.units is not re-sorted by screen position on each walking update.
	 */
	boolean skipAnimation = false;
	/**
	 * Clears game.actionPending when the walk starts, sets it again when it ends and snaps the
	 * cursor to the end tile.
	 */
	boolean repeat = false;

	// move the cursor to the unit and wait for it before moving

	boolean waitForGroup = true;

	// MODE 3: group skill

	Unit subject;
	/**
	 * Equipment passed to the subject's playEffect when the group skill animation starts.
	 */
	Equipment cursor;

	/**
	 * Parallel lists filled by addTarget; the same position in each refers to the same target.
	 */
	Vector units;
	Vector kinds;
	Vector flags;
	Vector values;
	Vector energies;
	Vector flagValues;

	/**
	 * Frame time when a phase began; mode 3 phase 5 waits 150 after it.
	 */
	public long startTime;
	/**
	 * Counts camera-settled updates in mode 3 phase 8; it drives the queued strike timing.
	 */
	public int tickCount;
	/**
	 * Picks the hit effect and, for melee, whether targets are struck one at a time.
	 */
	public byte actionType = (byte) -1;
	public boolean isRanged;
	private boolean started;

	public UnitOrder(byte type) {
		// Other fields keep their defaults, so the caller sets what the chosen mode reads before
		// calling update.
		mode = type;
	}

	public UnitOrder() {
		// Mode -1 matches no case in update, which then only returns done.
		this((byte) -1);
	}

	// Update

	public final boolean update() {
		switch (mode) {
		case 0: {
			moveStep();
			break;
		}
		case 1: {
			// tick starts at 0, so with limit 3 done is set on the third update.
			tick++;
			if (tick >= limit) {
				done = true;
			}
			break;
		}
		case 2: {
			// Phase 0 aims the camera, phase 1 waits for it to settle before showing the scene or
			// label, and phase 2 waits for the game scene to be active again.
			if (phase == 0) {
				if (anchor != null && game.mode != 20) {
					game.setCursor(anchor.tileX, anchor.tileY);
				}
				phase = 1;
			} else if (phase == 1) {
				if (game.cameraSettled) {
					if (owner != null)
						Screen.engine.setScene(owner);
					else if (label != null)
						BattleScreen.effects.addElement(label);
					phase = 2;
				}
			} else {
				if (Screen.engine.scene == game) {
					if (owner == null) {
						// Without an owner scene, the label stays up for 12 updates before the
						// order ends.
						tick++;
						if (tick >= 12)
							done = true;
					} else {
						done = true;
					}
				}
			}
			break;
		}
		case 3: {
			advanceGroup();
			break;
		}
		case 4: {
			tick++;
			// tick starts at 0, so this fires on the first update. It hits the tile and its four
			// neighbours for -200 only when changeTile returns true.
			if (tick >= 1) {
				boolean changed = game.changeTile(tileX, tileY);
				game.startTimedEffect(100, false);
				if (changed) {
					damageArea(tileX, tileY, 0, 1, -200);
				}
				// The star is drawn whether or not the tile changed; tile coordinates become
				// pixels at 24 per tile.
				SpriteAnimation star = SpriteAnimation.createAt(tileX * 24, tileY * 24, (byte) 18);
				BattleScreen.effects.addElement(star);
				done = true;
			}
			break;
		}
		case 6: {
			// Finishes in a single update, whatever resolveCombat does.
			game.resolveCombat(subject, spawn);
			done = true;
			break;
		}
		case 7: {
			runCharge();
			break;
		}
		}

		return done;
	}

	/**
	 * Starts the walking phase; with an empty path no walk effect plays and the next moveStep ends
	 * the order at once.
	 */
	private final void finish() {
		if (priority == 0) {
			// Marks this unit so the end of the walk knows to move the cursor onto it and then
			// clear the mark.
			game.boardCopy = unit;
		}
		phase = 2;
		if (directions.length > 0) {
			unit.sprite.playEffect(unit, unit.selectedCard, (byte) 1, true);
		}
	}

	public final void moveStep() {
		if (done)
			return;
		if (phase == 0) {

			// prepare

			directions = new byte[pathSteps.size()];
			for (int i = 0; i < directions.length; i++) {
				byte[] step = (byte[]) pathSteps.elementAt(i);
				directions[i] = step[0];
			}
			pathSteps = null;
			unit.clearFlag((byte) 1);

			if (repeat) {
				game.actionPending = false;
			}

			// Without waiting, the walk starts at once and the cursor is not moved.
			if (!waitForGroup) {
				finish();
				return;
			}

			if (priority == 0) {
				game.setCursor(unit.tileX, unit.tileY);
			}
			phase = 1;
		} else if (phase == 1) {

			// wait for the cursor

			if (game.cameraSettled) {
				finish();
			}
		} else {
			if (stepIndex < directions.length) {

				byte nextX = unit.tileX;
				byte nextY = unit.tileY;
				byte dir = directions[stepIndex];
				// next direction that differs from the current one
				byte nd = dir;
				for (int j = stepIndex; j < directions.length; j++) {
					if (directions[j] != dir) {
						nd = directions[j];
						break;
					}
				}
				switch (dir) {
				case 1:
					nextX++;
					break;
				case 2:
					nextY++;
					break;
				case 3:
					nextX--;
					break;
				case 4:
					nextY--;
					break;
				}
				// Target pixel of the next tile, for example tile 5 gives 120.
				short tileToPixelX = (short) (nextX * 24);
				short tileToPixelY = (short) (nextY * 24);

				// Horizontal moves set facing from the move itself: left gives effectType 1, right
				// gives 0. The clamps stop overshoot when speed does not divide 24, for example
				// speed 7 from 0 goes 7, 14, 21, then 28 is cut to 24.
				if (tileToPixelX < unit.sprite.offsetX) {
					unit.sprite.effectType = 1;
					unit.sprite.offsetX -= speed;
					if (unit.sprite.offsetX <= tileToPixelX)
						unit.sprite.offsetX = tileToPixelX;
				} else if (tileToPixelX > unit.sprite.offsetX) {
					unit.sprite.effectType = 0;
					unit.sprite.offsetX += speed;
					if (unit.sprite.offsetX >= tileToPixelX)
						unit.sprite.offsetX = tileToPixelX;
				} else if (tileToPixelY < unit.sprite.offsetY) {
					if (nd == 3) {
						unit.sprite.effectType = 1;
					} else if (nd == 1) {
						unit.sprite.effectType = 0;
					}
					unit.sprite.offsetY -= speed;
					if (unit.sprite.offsetY <= tileToPixelY)
						unit.sprite.offsetY = tileToPixelY;
				} else if (tileToPixelY > unit.sprite.offsetY) {
					if (nd == 3) {
						unit.sprite.effectType = 1;
					} else if (nd == 1) {
						unit.sprite.effectType = 0;
					}
					unit.sprite.offsetY += speed;
					if (unit.sprite.offsetY >= tileToPixelY)
						unit.sprite.offsetY = tileToPixelY;
				}

				// Tile coordinates update only when the sprite reaches the target pixel, so
				// mid-step the unit still reports its old tile.
				if (unit.sprite.offsetX == tileToPixelX && unit.sprite.offsetY == tileToPixelY) {
					unit.tileX = nextX;
					unit.tileY = nextY;
					stepIndex++;
				}
			} else {
				// All steps are done: the unit returns to mode 0 and effect 0, and stepIndex is
				// reset.
				unit.mode = 0;
				unit.sprite.playEffect(unit, unit.selectedCard, (byte) 0, true);
				stepIndex = 0;
				if (repeat) {
					game.actionPending = true;
				}
				// The cursor follows the unit only for repeat walks or when this walk marked the
				// unit as boardCopy.
				if (repeat || game.boardCopy == unit) {
					game.cursorCol = unit.tileX;
					game.cursorRow = unit.tileY;
					game.cursorActor.setOffset(unit.tileX * 24, unit.tileY * 24);
				}
				if (game.boardCopy == unit)
					game.boardCopy = null;

				done = true;
			}

			// Applied on every walking update, including the final one.
			unit.sprite.setOffset(unit.sprite.offsetX, unit.sprite.offsetY);

			if (!skipAnimation) {
				game.units = game.sortByScreenPosition(game.units);
			}
		}
	}

	/**
	 * Records one target. units, kinds, values, energies and flagValues always grow together, so
	 * one position refers to the same target in each. flags grows only when flag is non-zero, and
	 * advanceGroup reads an empty flags as "no flags at all".
	 */
	public final void addTarget(Unit targetUnit, byte kind, int value, byte flag, boolean flagValue) {
		if (units == null)
			units = new Vector();
		units.addElement(targetUnit);
		// kind 3 is decided at random
		if (kind == 3) {
			// Values under 60 give kind 0, the rest kind 1, so about 60 in 100 random targets take
			// a damage number and the rest a marker.
			if (Layout.randomBelow(100) < 60)
				kind = 0;
			else
				kind = 1;
		}
		if (kinds == null)
			kinds = new Vector();
		kinds.addElement(new Byte(kind));
		if (values == null)
			values = new Vector();
		if (energies == null)
			energies = new Vector();
		if (flagValues == null)
			flagValues = new Vector();
		values.addElement(new Integer(value));
		// Energy captured when the target is added; advanceGroup passes it to showDamage as the
		// end energy.
		energies.addElement(new Integer(targetUnit.energy));
		flagValues.addElement(new Boolean(flagValue));
		if (flags == null)
			flags = new Vector();
		// flags is created before this return, so advanceGroup can always call flags.size().
		if (flag == 0)
			return;
		flags.addElement(new Byte(flag));
	}

	/**
	 * State machine for a group skill. The phases run 0 to 1, or 0 to 9 to 1 when the camera
	 * cannot place the subject. After that come 3 (then 6 when a target carries a flag), then 8,
	 * then 4, then 5 until done.
	 */
	public final void advanceGroup() {
		if (done)
			return;

		switch (phase) {
		case 0: {
			game.activeUnit = subject;
			// moveTarget is whatever unit stands one tile below the subject.
			game.moveTarget = game.unitAt(subject.tileX, subject.tileY + 1);

			subject.mode = 0;

			for (int i = 0; i < units.size(); i++) {
				Unit unitAt = (Unit) units.elementAt(i);
				// Targets in a different alliance from the subject are set to mode 0; allied
				// targets keep their mode.
				if (game.sideAlliance[subject.owner] != game.sideAlliance[unitAt.owner])
					unitAt.mode = 0;
				// The first target becomes attackerUnit and the camera heads to it first.
				if (i == 0) {
					game.attackerUnit = unitAt;
					game.setCursor(unitAt.tileX, unitAt.tileY);
				}
			}
			game.selectedUnit = null;

			startTime = game.frameTime;

			// If the subject is off screen the camera goes to it instead, and blocked makes phase
			// 3 send the camera back to the first target later.
			if (!game.isOnScreen(subject.sprite, game.cameraX, game.cameraY)) {
				blocked = true;
				game.setCursor(subject.tileX, subject.tileY);
				phase = 9;
				return;
			} else {
				blocked = false;
				phase = 1;
			}
			break;
		}
		case 1: {
			if (!game.cameraSettled)
				return;
			game.actionPending = false;
			subject.sprite.playEffect(subject, cursor, (byte) 3, true);
			subject.sprite.repeatCount = 1;

			for (int i = 0; i < units.size(); i++) {
				Unit unitAt = (Unit) units.elementAt(i);
				// The loop does not stop, so the last target in a different column decides which
				// way the subject faces.
				if (unitAt.tileX != subject.tileX)
					if (unitAt.tileX < subject.tileX)
						subject.sprite.effectType = 1;
					else
						subject.sprite.effectType = 0;
			}

			startTime = game.frameTime;

			phase = 3;
			break;
		}
		case 3: {
			boolean animationDone = false;
			// The animation counts as finished when it shows its last frame or its repeatCount has
			// run down; with no valid frame only repeatCount is checked.
			byte frameNum = subject.sprite.getFrameTwo();
			if (frameNum >= 0) {
				if (subject.sprite.frameCount() - 1 == frameNum) {
					animationDone = true;
				} else {
					if (subject.sprite.repeatCount <= 0) {
						animationDone = true;
					}
				}
			} else {
				if (subject.sprite.repeatCount <= 0) {
					animationDone = true;
				}
			}
			if (animationDone) {
				// With no flags the order goes straight to striking, returning the camera to the
				// first target if it had been moved to the subject.
				if (flags.size() == 0) {
					if (!started) {
						started = true;
					}
					phase = 8;
					if (blocked) {
						if (game.attackerUnit != null) {
							game.setCursor(game.attackerUnit.tileX, game.attackerUnit.tileY);
						}
					}
					break;
				}
				// Unlike the branch above, this path does not move the camera back when blocked.
				phase = 6;
			} else
				return;
			break;
		}
		case 4: {
			// Waits for the subject's strike animation to finish before setting it back to effect
			// 0 with an endless repeat.
			if (subject.sprite.repeatCount > 0)
				return;
			startTime = game.frameTime;
			subject.sprite.playEffect(subject, subject.selectedCard, (byte) 0, true);
			subject.sprite.repeatCount = -1;
			phase = 5;
			startTime = game.frameTime;
			break;
		}
		case 5: {
			// Ends only once no animations remain and 150 frame-time units have passed, then
			// clears keys and the game's active, attacker and move-target units.
			if (BattleScreen.animations.size() != 0)
				return;
			if (game.frameTime - startTime >= 150L) {
				Screen.engine.clearKeys();
				game.activeUnit = null;
				game.attackerUnit = null;
				game.moveTarget = null;
				done = true;
			}
			break;
		}
		case 6: {
			// Flagged targets have no step of their own: the order goes on to strike them.
			phase = 8;
			break;
		}
		case 8: {
			if (!game.cameraSettled)
				return;
			tickCount++;

			boolean struck = false;
			boolean nextDue = false;
			// in queued mode the next target is hit every second tick
			if (tickCount == 2 * (index + 1) + 1) {
				// index starts at -1, so this matches at tickCount 1, 3, 5 and moves index to 0,
				// 1, 2 in turn.
				nextDue = true;
				index++;
			}

			boolean queued = false;
			// Only melee actions of type 1 or 2 strike targets one at a time; all others strike
			// every target in one update.
			if (!isRanged) {
				if (actionType == 1)
					queued = true;
				else if (actionType == 2)
					queued = true;
			}

			for (int i = 0; i < units.size(); i++) {
				// In queued mode the loop does nothing on off ticks and on due ticks handles only
				// the target at index.
				if (queued) {
					if (!nextDue)
						break;
					if (i != index)
						continue;
				}
				Unit unitAt = (Unit) units.elementAt(i);
				// Each target not in the subject's column faces opposite to the subject.
				if (unitAt.tileX != subject.tileX)
					if (subject.sprite.effectType == 0)
						unitAt.sprite.effectType = 1;
					else
						unitAt.sprite.effectType = 0;
				byte kind = ((Byte) kinds.elementAt(i)).byteValue();
				int value = ((Integer) values.elementAt(i)).intValue();
				int energy = ((Integer) energies.elementAt(i)).intValue();
				boolean sign = ((Boolean) flagValues.elementAt(i)).booleanValue();
				SpriteAnimation hitEffect = null;

				// Default number position is 12 pixels right of and 6 above the sprite offset,
				// rising 4 per step.
				int offX = unitAt.sprite.offsetX + 12, offY = unitAt.sprite.offsetY - 6, velX = 0, velY = -4;

				// Ranged actions give every target its own hit effect, chosen by actionType.
				if (isRanged) {
					switch (actionType) {
					case 0:
					case 4:
					case 6: {
						hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 20);
						break;
					}
					case 1:
					case 2: {
						hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 19);
						break;
					}
					case 3: {
						hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 20);
						break;
					}
					case 5: {
						hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 22);
						break;
					}
					case 7: {
						hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 15);
						break;
					}
					case 8: {
						hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 21);
						break;
					}
					}
				} else {

					switch (actionType) {
					case 0:
					case 3:
					case 6: {
						// Fans the numbers out by target position; positions past 7 keep the
						// default velocity, and only the first target gets a hit effect.
						switch (i) {
						case 0: {
							velX = 0;
							velY = -3;
							break;
						}
						case 1: {
							velX = 1;
							velY = -4;
							break;
						}
						case 2: {
							velX = -1;
							velY = -4;
							break;
						}
						case 3: {
							velX = 1;
							velY = -5;
							break;
						}
						case 4: {
							velX = -1;
							velY = -5;
							break;
						}
						case 5: {
							velX = 1;
							velY = -6;
							break;
						}
						case 6: {
							velX = -1;
							velY = -6;
							break;
						}
						case 7: {
							velX = 0;
							velY = -5;
							break;
						}
						}
						if (i == 0)
							hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 20);
						break;
					}
					case 1:
					case 2: {
						// Spreads the numbers in fixed slots by target position: target 1 lands at
						// offset +24 across and -8 up from the sprite. Every target gets effect
						// 19.
						velY = -3;
						offY -= 6;
						switch (i) {
						case 1: {
							offX += 12;
							offY += 4;
							break;
						}
						case 2: {
							offX -= 12;
							offY += 4;
							break;
						}
						case 3: {
							offX += 7;
							offY += 8;
							break;
						}
						case 4: {
							offX -= 7;
							offY += 8;
							break;
						}
						case 5: {
							offX += 15;
							offY += 11;
							break;
						}
						case 6: {
							offX -= 15;
							offY += 11;
							break;
						}
						case 7: {
							offX += 0;
							offY += 13;
							break;
						}
						}
						hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 19);
						break;
					}
					case 4: {
						if (i == 0)
							hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 20);
						break;
					}
					case 5: {
						// Same slotting with other values: target 3 lands at +21 across and 0 up;
						// only the first target gets effect 22.
						offY -= 4;
						switch (i) {
						case 1: {
							offX += 13;
							offY += 3;
							break;
						}
						case 2: {
							offX -= 13;
							offY += 3;
							break;
						}
						case 3: {
							offX += 9;
							offY += 10;
							break;
						}
						case 4: {
							offX -= 9;
							offY += 10;
							break;
						}
						case 5: {
							offX += 16;
							offY += 17;
							break;
						}
						case 6: {
							offX -= 16;
							offY += 17;
							break;
						}
						case 7: {
							offY += 25;
							break;
						}
						}
						if (i == 0)
							hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 22);
						break;
					}
					case 7: {
						if (i == 0)
							hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 15);
						break;
					}
					case 8: {
						if (i == 0)
							hitEffect = SpriteAnimation.createAt(unitAt.sprite.offsetX, unitAt.sprite.offsetY, (byte) 21);
						break;
					}
					}
				}

				// Kind 1 shows a marker and no number; other kinds show the value. Passing this as
				// the order means no gauge is drawn.
				if (kind == 1) {
					createMarker(unitAt, offX, offY, velX, velY);
				} else {
					showDamage(sign, unitAt, value, energy, this, false, offX, offY, velX, velY);
				}

				// Cards of kind 9 play reaction 5 instead of 2; in melee only the first target
				// plays it.
				if (unitAt.selectedCard != null && unitAt.selectedCard.getKind() == 9) {
					if (isRanged || !isRanged && i == 0)
						unitAt.sprite.playEffect(unitAt, unitAt.selectedCard, (byte) 5, true);
				} else if (isRanged || !isRanged && i == 0)
					unitAt.sprite.playEffect(unitAt, unitAt.selectedCard, (byte) 2, true);
				// Kind 2 always ends the strike phase and sets pendingAction 2; otherwise
				// non-queued strikes end it, keeping an existing pendingAction.
				if (kind == 2) {
					unitAt.sprite.pendingAction = 2;
					struck = true;
				}

				else if (!queued) {

					if (unitAt.sprite.pendingAction == -1) {
						unitAt.sprite.pendingAction = 8;
					}

					struck = true;
				}
				unitAt.sprite.repeatCount = 1;
				unitAt.sprite.shakeTimer = 5;
				// Queued hits shake more briefly, and only the last target ends the phase,
				// returning to idle unless its pendingAction is 2.
				if (queued) {

					unitAt.sprite.shakeTimer = 2;
					if (index == units.size() - 1) {
						if (unitAt.sprite.pendingAction != 2) {
							unitAt.sprite.playEffect(unitAt, unitAt.selectedCard, (byte) 0, true);
							unitAt.sprite.repeatCount = -1;
						}
						struck = true;
					}
				}
				// The hit effect is attached to the target, played once and held on its last
				// frame.
				if (hitEffect != null) {
					hitEffect.looping = true;
					hitEffect.repeatCount = 1;
					hitEffect.holdLast = true;
					unitAt.secondarySprite = hitEffect;
				}
			}
			// Without a strike the phase repeats next update, which in queued mode lasts until the
			// last target is due.
			if (struck) {
				phase = 4;
			}
			break;
		}
		case 9: {
			if (!game.cameraSettled) {
				return;
			}
			game.actionPending = false;
			phase = 1;
			break;
		}
		}
	}

	/**
	 * Set in phase 0 when the camera had to move to the subject.
	 */
	boolean blocked = false;

	/**
	 * Target being struck in queued mode; -1 until the first due tick.
	 */
	int index = -1;

	public final Sprite2 createMarker(Unit hitUnit, int offX, int offY, int velX, int velY) {
		// Places the marker relative to the camera view frame: with a frame 40 wide, x is offX -
		// 20, and y is raised by the full frame height.
		int x = offX - (game.cameraView.frameWidth >> 1);
		int y = offY - game.cameraView.frameHeight;
		Sprite2 marker = BattleScreen.addEffect(game.cameraView, x, y, velX, 0, -1, 0, (byte) 6);
		marker.velocity = (short) velY;
		return marker;
	}

	public static final Sprite2 showDamage(boolean sign, Unit unit, int value, int endEnergy, UnitOrder order, boolean blend,
			int offsetX, int offsetY, int velocityX, int velocityY) {
		// Tier 1 for sign true, else 0; the label always shows the magnitude, so -20 prints as 20.
		byte tier = (byte) (sign ? 1 : 0);
		Sprite2 s2 = Sprite2.createLabel("" + Math.abs(value), velocityX, velocityY, tier);

		s2.setOffset(offsetX, offsetY);

		// endEnergy holds the energy after the change, so this is the energy before it. For
		// example, an end of 30 with a value of -20 gives a start of 50.
		int startEnergy = endEnergy - value;

		// Only calls without an order draw the gauge; damageArea and runCharge pass null,
		// advanceGroup passes itself.
		if (order == null)
			Sprite2.setGauge(s2, startEnergy, endEnergy, unit.maxEnergy);

		BattleScreen.effects.addElement(s2);

		// Adds animation 13 over the unit, used by runCharge's energy restore.
		if (blend) {
			SpriteAnimation s3 = SpriteAnimation.createAt(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 13);
			BattleScreen.effects.addElement(s3);
		}
		return s2;
	}

	public static final void onDeath(Unit unit) {
		if (unit == null)
			return;
		// The notice appears only for owner 0, when death notices are enabled and the unit type
		// has a non-zero level.
		if (unit.owner == 0) {
			if (Layout.settingEnabled[2]) {
				if (unit.unitType.level != 0) {
					Layout.addMessage(Screen.getString(92));
				}
			}
		}
		// The star is kept on the unit as pendingSprite as well as added to the shared effects.
		SpriteAnimation star = SpriteAnimation.createAt(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 18);
		BattleScreen.effects.addElement(star);
		unit.pendingSprite = star;
		if (unit.owner == 0) {
			// Counts deaths of owner 0 units, stopping at 100.
			if (game.pageCount < 100) {
				game.pageCount++;
			}
		}
		if (unit.unitType.category == 5) {
			star.holdTicks = 3;
		}

		// Runs after every death, whoever owned the unit.
		EventScript.updateAll((byte) 51);
	}

	/**
	 * minDistance and maxDistance are the minimum and maximum Manhattan distance from the centre.
	 * The loop bounds are clamped to the map. With maxDistance 1 and minDistance 0, the area is the
	 * centre tile plus its four neighbours.
	 */
	public static final void damageArea(int startX, int startY, int minDistance, int maxDistance, int value) {
		int minX = startX - maxDistance;
		if (minX < 0) {
			minX = 0;
		}
		int minY = startY - maxDistance;
		if (minY < 0) {
			minY = 0;
		}
		int maxX = startX + maxDistance;
		if (maxX >= game.mapCols) {
			maxX = game.mapCols - 1;
		}
		int maxY = startY + maxDistance;
		if (maxY >= game.mapRows) {
			maxY = game.mapRows - 1;
		}
		for (int gridX = minX; gridX <= maxX; gridX++) {
			for (int gridY = minY; gridY <= maxY; gridY++) {
				// Example with centre (5, 5), minDistance 0, maxDistance 1: tile (6, 5) is at
				// distance 1 and hit, (6, 6) is at 2 and skipped.
				int distance = Math.abs(gridX - startX) + Math.abs(gridY - startY);
				if (distance < minDistance || distance > maxDistance) {
					continue;
				}
				Unit target = game.unitAt(gridX, gridY);
				if (target == null) {
					continue;
				}

				int px = target.sprite.offsetX + 12;
				int py = target.sprite.offsetY - 6;
				short oldEnergy = target.energy;

				Unit.setCurrent(target, target.energy + value);
				// The shown number is measured from energy before and after rather than taken from
				// value, so it matches whatever setCurrent actually stored.
				int number = target.energy - oldEnergy;
				showDamage(true, target, number, target.energy, null, false, px, py, 0, -4);

				byte hitIndex = -1;
				// The hit animation plays only for units in mode 0 whose sprite has index 12.
				if (target.mode == 0 && (hitIndex = target.sprite.indexOf(12)) >= 0) {
					target.sprite.setIndex(hitIndex);
					target.sprite.pendingAction = 8;
					target.sprite.repeatCount = 1;
				}
				// onDeath runs for each unit left at zero or less, inside the loop, so later tiles
				// still take damage.
				if (target.energy <= 0) {
					onDeath(target);
				}
			}
		}

	}

	public final void runCharge() {
		switch (phase) {
		case 0: {
			// Leader becomes selectedUnit2 and the camera goes to the target.
			leader.mode = 0;
			game.selectedUnit = null;
			game.selectedUnit2 = leader;
			game.setCursor(target.tileX, target.tileY);
			followers = new Unit[1];
			followers[0] = target;
			startTime = game.frameTime;
			phase = 1;
			break;
		}
		case 1: {
			// startTime restarts while the camera moves; the zero threshold then lets the first
			// settled update pass unless frameTime goes backwards.
			if (!game.cameraSettled) {
				startTime = game.frameTime;
				return;
			}
			if (game.frameTime - startTime < 0L) {
				return;
			}
			game.actionPending2 = false;
			phase = 2;
			break;
		}
		case 2: {
			game.actionPending = false;
			// The leader animates only for restoring skills aimed at another unit, facing the
			// target while the target faces back.
			if (skill.target != 0) {
				if (target != leader) {
					if (target.tileX != leader.tileX)
						if (target.tileX < leader.tileX) {
							leader.sprite.effectType = 1;
							target.sprite.effectType = 0;
						} else {
							leader.sprite.effectType = 0;
							target.sprite.effectType = 1;
						}

					leader.sprite.playEffect(leader, leader.selectedCard, (byte) 4, true);
					leader.sprite.repeatCount = 1;
					leader.sprite.pendingAction = 8;
				}
			}
			phase = 3;
			break;
		}
		case 3: {

			boolean animationDone = false;
			// When the leader played nothing, the skill applies at once.
			if (skill.target != 0) {
				if (target != leader) {

					byte frameNum = leader.sprite.getFrameTwo();
					if (frameNum >= 0) {
						if (leader.sprite.frameCount() - 1 == frameNum) {
							animationDone = true;
						} else {
							if (leader.sprite.repeatCount <= 0) {
								animationDone = true;
							}
						}
					} else {
						if (leader.sprite.repeatCount <= 0) {
							animationDone = true;
						}
					}
				} else {
					animationDone = true;
				}
			} else {
				animationDone = true;
			}
			if (!animationDone)
				return;
			for (int i = 0; i < followers.length; i++) {
				if (skill.target != 0) {
					// restore energy, capped at the maximum
					int energyDelta = skill.target * 10;
					if (followers[i].energy + energyDelta > followers[i].maxEnergy) {
						energyDelta = followers[i].maxEnergy - followers[i].energy;
					}
					followers[i].energy += energyDelta;
					int px = followers[i].sprite.offsetX + 12;
					int py = followers[i].sprite.offsetY - 6;
					int endEnergy = followers[i].energy;
					showDamage(false, followers[i], energyDelta, endEnergy, null, true, px, py, 0, -4);
				} else {
					// Units of category 5 get no status but still show the skill's name and
					// effect.
					if (followers[i].unitType.category != 5)
						Unit.addStatus(followers[i], skill.id);
					Sprite2 s2 = Sprite2.createLabel(skill.name, 0, -2, (byte) -1);
					s2.setOffset(followers[i].sprite.offsetX + 12 - 7, followers[i].sprite.offsetY - 6);
					s2.icon = skill.getIcon();

					BattleScreen.effects.addElement(s2);
					SpriteAnimation s3 = SpriteAnimation.createAt(followers[i].sprite.offsetX,
							followers[i].sprite.offsetY, (byte) 13);
					s3.repeatCount = 1;
					BattleScreen.effects.addElement(s3);
				}
			}
			phase = 4;
			break;
		}
		case 4: {
			// Waits for all animations to end before returning the leader to effect 0.
			if (BattleScreen.animations.size() != 0)
				return;
			leader.sprite.playEffect(leader, leader.selectedCard, (byte) 0, true);
			leader.sprite.repeatCount = -1;
			phase = 5;
			break;
		}
		case 5: {

			// Only owner 0 leaders gain experience; the leader is marked selected and the game's
			// selection cleared in every case.
			if (leader.owner == 0)
				game.grantExperience(leader, null, false, true, true);
			leader.markSelected();
			game.clearSelection();
			done = true;
			break;
		}
		}
	}

}
