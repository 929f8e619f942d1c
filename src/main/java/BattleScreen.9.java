import java.util.Vector;

public final class BattleScreen extends Screen {
    public SpriteAnimation actorAnim;
    public SpriteAnimation fieldOverlay;
    public SpriteAnimation panelGfx;
    public Vector units = new Vector<>();
    /**
     * unitGrid is indexed [x][y], while moveRange and distanceMap are read as [y][x].
     */
    public Unit[][] unitGrid;
    public Unit activeUnit;
    public Unit focusedUnit;
    public Unit scoringUnit;
    public int frameCounter;
    public Unit[] candidateTargets;
    public static byte tileSize = 38;
    public int viewWidth;
    public int viewHeight;
    /**
     * Sides 0 and 1 share alliance 0, and side 2 is alone in alliance 1.
     */
    public byte[] sideAlliance = {0, 0, 1};
    public byte sideCount = 3;
    public byte currentSide;
    public byte round;
    public boolean aiActive;
    public boolean aiMoveDone;
    /**
     * Per side: 1 uses the player cursor, 0 the AI queue, and 2 is skipped by advanceSide.
     */
    public byte[] sideControl = {1, 0, 0};
    public int cameraTileX;
    public int cameraTileY;
    public long currentTime;
    public Spell chosenSpell;
    public Skill chosenSkill;
    public int mapHeight;
    public int mapWidth;
    public byte[][] moveRange;
    public byte[][] distanceMap;
    public Unit[][] lastUnitGrid;
    public byte aiState;
    public int aiQueueIndex;
    public int aiTargetX;
    public int aiTargetY;
    public Unit skillTarget;
    public Unit spellTarget;
    public Unit[] ownUnits;
    public Unit[] foeUnits;
    public Unit blockingUnit;
    public int[][] targetScores;
    public int bestTargetScore;
    public int goalX;
    public int goalY;
    public byte cursorTileX;
    public byte cursorTileY;
    public Vector aiQueue;
    public boolean effectActive;
    public boolean effectFlag;
    public long effectStart;
    public long effectDuration;
    public boolean scrollRequested;
    public int scrollTargetX;
    public int scrollTargetY;
    byte turnCount;

    // Chooses the destination tile and action for a computer-controlled unit.
    public final void planAiTurn(Unit activeUnit) {
        this.activeUnit = activeUnit;
        aiActive = true;
        fillGrid(moveRange, 0);
        this.activeUnit.markMoveRange(moveRange);
        aiMoveDone = false;
        // The grid is rebuilt each plan from units without status 1.
        unitGrid = (Unit[][]) null;
        unitGrid = new Unit[mapWidth][mapHeight];
        int size = units.size();
        for (int i = 0; i < size; i++) {
            Unit other;
            if (!(other = (Unit) units.elementAt(i)).hasStatus((byte) 1)) {
                byte x = other.tileX;
                byte y = other.tileY;
                unitGrid[x][y] = other;
            }
        }
        lastUnitGrid = unitGrid;
        ownUnits = getSideUnits(-1, -1, currentSide);
        // Foes are side 2 for sides 0 and 1, and side 0 for side 2.
        foeUnits = getSideUnits(-1, -1, currentSide == 2 ? (byte) 0 : (byte) 2);
        int count = 0;
        // columns: tile x, tile y, score, distance, penalty
        targetScores = new int[foeUnits.length + ownUnits.length][5];
        bestTargetScore = 0;
        int nearestFoe = 10000;
        int nearestAlly = 10000;
        int nearest = 10000;
        goalX = -1;
        goalY = -1;
        int hasSupportSpell = 0;
        for (int i = 0; i < activeUnit.spells.size(); i++) {
            Spell spell;
            if ((spell = (Spell) activeUnit.spells.elementAt(i)).power > 0) {
                hasSupportSpell = 1;
                break;
            }
        }
        for (int i = 0; i < ownUnits.length + foeUnits.length; i++) {
            Unit target;
            if (i >= ownUnits.length) {
                if ((target = foeUnits[i - ownUnits.length]) != null) {
                    // A foe starts at twice its own estimated damage, so dangerous foes rank
                    // higher.
                    targetScores[count][2] += Unit.estimateDamage(target, target.tileX, target.tileY, null) * 2;
                }
            } else {
                target = ownUnits[i];
            }
            if (target != null) {
                targetScores[count][0] = target.tileX;
                targetScores[count][1] = target.tileY;
                // An ally scores by the damage expected from the units getUnitsInRange returns
                // around it at 1 to 3, ignoring units in state 4.
                if (sideAlliance[target.side] == sideAlliance[currentSide]) {
                    Unit[] threats = getUnitsInRange(target, 1, 3, (byte) 0, null);
                    for (int j = 0; j < threats.length; j++) {
                        if (threats[j].state != 4) {
                            targetScores[count][2] += Unit.estimateDamage(threats[j], threats[j].tileX, threats[j].tileY, target);
                        }
                    }
                }
                if (targetScores[count][2] > 0) {
                    targetScores[count][4] += Unit.estimateDamage(target, target.tileX, target.tileY, null);
                    // The penalty is the target's own estimated damage plus the threat already
                    // aimed at it. It is subtracted after distance scaling.
                    targetScores[count][4] += target.threatLevel;
                    if (targetScores[count][2] > bestTargetScore) {
                        bestTargetScore = targetScores[count][2];
                    }
                    targetScores[count][3] = Math.abs(target.tileX - activeUnit.tileX) + Math.abs(target.tileY - activeUnit.tileY);
                    // Distance is kept at least 1 because the scaling below divides by it.
                    if (targetScores[count][3] < 1) {
                        targetScores[count][3] = 1;
                    }
                    if (targetScores[count][3] < nearest) {
                        nearest = targetScores[count][3];
                    }
                    if (sideAlliance[target.side] == sideAlliance[activeUnit.side]) {
                        if (targetScores[count][3] < nearestAlly) {
                            nearestAlly = targetScores[count][3];
                        }
                    } else if (targetScores[count][3] < nearestFoe) {
                        nearestFoe = targetScores[count][3];
                    }
                } else {
                    // -6666 marks rows the selection loop skips. It is also the starting value of
                    // highest, so a marked row can never be chosen.
                    targetScores[count][2] = -6666;
                }
            } else {
                targetScores[count][2] = -6666;
            }
            count++;
        }
        int best = -1;
        int highest = -6666;
        int lowest = 10000;
        for (int i = 0; i < count; i++) {
            if (targetScores[i][2] > -6666) {
                if (targetScores[i][2] > 0) {
                    if (hasSupportSpell != 0) {
                        // With a support spell the nearest target's score drops to zero and the
                        // lowest score wins, so the unit heads for the closest target. For
                        // example, score 60 at distance 4 with nearest 2 gives 60*2/4 = 30.
                        targetScores[i][2] = targetScores[i][2] * (targetScores[i][3] - nearest) / targetScores[i][3];
                    } else {
                        // Without support spells, distance scales the score down and the highest
                        // wins. For example, 60 at distance 4 with nearest 2 gives 30, while the
                        // nearest target keeps all 60.
                        targetScores[i][2] = targetScores[i][2] * nearest / targetScores[i][3];
                    }
                }
                targetScores[i][2] -= targetScores[i][4];
                if (hasSupportSpell == 0) {
                    if (targetScores[i][2] > highest) {
                        highest = targetScores[i][2];
                        best = i;
                    }
                } else if (targetScores[i][2] < lowest) {
                    lowest = targetScores[i][2];
                    best = i;
                }
            }
        }
        if (best != -1) {
            int threat = Unit.estimateDamage(activeUnit, activeUnit.tileX, activeUnit.tileY, null);
            if (best < ownUnits.length) {
                // The chosen target's threatLevel grows by this unit's damage. That raises its
                // penalty for later AI units of this side and spreads them across targets.
                // advanceSide resets it to 0.
                ownUnits[best].threatLevel += threat;
            } else {
                foeUnits[best - ownUnits.length].threatLevel += threat;
            }
            goalX = targetScores[best][0];
            goalY = targetScores[best][1];
            fillGrid(distanceMap, 0);
            // distanceMap is refilled only when a goal was found.
            Unit.floodFill(distanceMap, goalX, goalY, 10, -1, activeUnit.unitClass.typeId, currentSide, false, activeUnit.movePoints);
        }
        int bestScore = -10000;
        int skillIndex = 0;
        int chosenSkillIndex = -1;
        aiTargetX = activeUnit.tileX;
        aiTargetY = activeUnit.tileY;
        for (int i = 0; i < activeUnit.skills.size(); i++) {
            Skill skill;
            // Each used-up limited skill costs 2 move points and has its uses reset. The loop
            // stops once fewer than 2 points remain.
            if ((skill = (Skill) activeUnit.skills.elementAt(i)).hasLimitedUses() && skill.usesLeft <= 0) {
                Unit.setMovePoints(activeUnit, activeUnit.movePoints - 2);
                skill.setUses(0, true);
                if (activeUnit.movePoints < 2) {
                    break;
                }
            }
        }
        // startPoints is the real budget. The searches below overwrite movePoints with what would
        // remain after walking to each tile, by Manhattan distance.
        byte startPoints = activeUnit.movePoints;
        int spellsTried = 0;
        int canCast = 1;
        if (StatusEffect.hasEffect(activeUnit, 14)) {
            canCast = 0;
        }
        int canUseSkills = 1;
        if (StatusEffect.hasEffect(activeUnit, 15)) {
            canUseSkills = 0;
        }
        int rooted = 0;
        if (StatusEffect.hasEffect(activeUnit, 6)) {
            rooted = 1;
        }
        if (canCast != 0) {
            for (int i = 0; i < activeUnit.spells.size(); i++) {
                Spell spell = (Spell) activeUnit.spells.elementAt(i);
                // Only the first affordable spell with positive power is tried.
                if (activeUnit.movePoints >= spell.cost && spell.power > 0 && spellsTried < 1) {
                    spellsTried++;
                    int rows = moveRange.length;
                    for (int y = 0; y < rows; y++) {
                        int cols = moveRange[y].length;
                        for (int x = 0; x < cols; x++) {
                            Unit occupant;
                            // A candidate tile is reachable and either empty or the unit's own.
                            // aiMode 2 considers only the current tile.
                            if (moveRange[y][x] > 0 && ((occupant = unitAt(x, y)) == null || occupant == activeUnit)
                                    && (activeUnit.aiMode != 2 || occupant == activeUnit)) {
                                Unit.setMovePoints(activeUnit, startPoints - (Math.abs(x - activeUnit.tileX) + Math.abs(y - activeUnit.tileY)));
                                if (activeUnit.movePoints >= spell.cost) {
                                    byte rangeMin = spell.rangeMin;
                                    byte rangeMax;
                                    // rangeMax 99 makes every own-side unit a candidate, wherever
                                    // it stands.
                                    if ((rangeMax = spell.rangeMax) == 99) {
                                        candidateTargets = ownUnits;
                                    } else {
                                        candidateTargets = activeUnit.findTargets(null, x, y, rangeMin, rangeMax, (byte) 2);
                                    }
                                    if (candidateTargets != null) {
                                        for (int j = 0; j < candidateTargets.length; j++) {
                                            int score;
                                            // Self and full-health units are never spell targets.
                                            // Ties keep the earlier candidate because the
                                            // comparison is strict.
                                            if (candidateTargets[j] != activeUnit && candidateTargets[j].hp != candidateTargets[j].maxHp
                                                    && (score = scorePosition(activeUnit, null, x, y, null, candidateTargets[j], spell)) > bestScore) {
                                                skillTarget = null;
                                                spellTarget = candidateTargets[j];
                                                chosenSpell = spell;
                                                bestScore = score;
                                                aiTargetX = x;
                                                aiTargetY = y;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The budget is restored before the skill search recomputes it per tile.
        activeUnit.movePoints = startPoints;
        // Only the first four skills are searched.
        while (skillIndex < activeUnit.skills.size() && skillIndex < 4) {
            Skill skill = (Skill) activeUnit.skills.elementAt(skillIndex);
            int index = skillIndex;
            skillIndex++;
            Skill attackSkill = skill;
            Skill healSkill = null;
            // canUse mode 0 sets healSkill and mode 3 keeps attackSkill. Effect 15 and used-up
            // limits clear only attackSkill.
            if (Unit.canUse(activeUnit, skill, (byte) 0)) {
                healSkill = skill;
            }
            if (!Unit.canUse(activeUnit, skill, (byte) 3)) {
                attackSkill = null;
            }
            if (canUseSkills == 0) {
                attackSkill = null;
            }
            if (skill.hasLimitedUses() && skill.usesLeft <= 0) {
                attackSkill = null;
            }
            int rows = moveRange.length;
            for (int y = 0; y < rows; y++) {
                int cols = moveRange[y].length;
                for (int x = 0; x < cols; x++) {
                    Unit occupant;
                    if (moveRange[y][x] > 0 && ((occupant = unitAt(x, y)) == null || occupant == activeUnit) && (activeUnit.aiMode != 2 || occupant == activeUnit)) {
                        Unit.setMovePoints(activeUnit, startPoints - (Math.abs(x - activeUnit.tileX) + Math.abs(y - activeUnit.tileY)));
                        int allowed = 1;
                        // A rooted unit (effect 6) acts only from its current tile. Skill stat 9
                        // equal to 1 imposes the same rule unless the unit has effect 5.
                        if (rooted != 0) {
                            if (occupant != activeUnit) {
                                allowed = 0;
                            }
                        } else if (Unit.getSkillStat(attackSkill, 9) == 1 && !StatusEffect.hasEffect(activeUnit, 5) && occupant != activeUnit) {
                            allowed = 0;
                        }
                        if (attackSkill != null && activeUnit.movePoints >= attackSkill.definition.cost && allowed != 0) {
                            activeUnit.activeSkill = attackSkill;
                            Unit[] targets = activeUnit.findTargets(attackSkill, x, y, Unit.getSkillStat(attackSkill, 4), Unit.getSkillStat(attackSkill, 5), (byte) 0);
                            for (int j = 0; j < targets.length; j++) {
                                int score;
                                if ((score = scorePosition(activeUnit, attackSkill, x, y, targets[j], null, null)) > bestScore) {
                                    spellTarget = null;
                                    skillTarget = targets[j];
                                    bestScore = score;
                                    chosenSkillIndex = index;
                                    aiTargetX = x;
                                    aiTargetY = y;
                                }
                            }
                        }
                        byte healPower;
                        int healScore;
                        // Self-heal is weighed only while the unit is hurt and the skill's power
                        // at index 2 is positive.
                        if (healSkill != null && activeUnit.movePoints >= healSkill.definition.cost && (healPower = Unit.getSkillPower(healSkill, 2)) > 0 && activeUnit.hp != activeUnit.maxHp
                                && (healScore = scorePosition(activeUnit, healSkill, x, y, null, null, null)) > bestScore) {
                            skillTarget = null;
                            spellTarget = null;
                            chosenSkill = healSkill;
                            bestScore = healScore;
                            aiTargetX = x;
                            aiTargetY = y;
                        }
                        int moveScore;
                        // Every tile is also scored as a plain move, so the unit still advances
                        // toward the goal when nothing can be targeted.
                        if ((moveScore = scorePosition(activeUnit, attackSkill, x, y, null, null, null)) > bestScore) {
                            skillTarget = null;
                            spellTarget = null;
                            bestScore = moveScore;
                            aiTargetX = x;
                            aiTargetY = y;
                        }
                    }
                }
            }
        }
        // It is restored again so the chosen action starts from the full budget.
        activeUnit.movePoints = startPoints;
        // aiMode 1 holds its tile until it finds a target. Finding one switches it to mode 0 for
        // good.
        if (activeUnit.aiMode == 1) {
            if (skillTarget == null && spellTarget == null) {
                aiTargetX = activeUnit.tileX;
                aiTargetY = activeUnit.tileY;
            } else {
                activeUnit.aiMode = 0;
            }
        }
        if (chosenSkillIndex != -1) {
            activeUnit.useSkill((Skill) activeUnit.skills.elementAt(chosenSkillIndex));
        }
        blockingUnit = null;
        Unit occupant;
        // If another unit holds the chosen tile, it is recorded and aiState returns to 0 without
        // moving the camera.
        if ((occupant = unitAt(aiTargetX, aiTargetY)) != null && occupant != activeUnit) {
            blockingUnit = occupant;
            aiState = 0;
            return;
        }
        int distanceX = Math.abs(activeUnit.tileX - cameraTileX);
        int distanceY = Math.abs(activeUnit.tileY - cameraTileY);
        // Nearby units get a scroll. Six or more tiles away on either axis, the camera jumps
        // straight to the unit.
        if (distanceX < 6 && distanceY < 6) {
            scrollCameraTo(activeUnit.tileX, activeUnit.tileY);
        } else {
            centerCameraOn(activeUnit.tileX, activeUnit.tileY);
        }
        focusedUnit = activeUnit;
        // aiState 3 means the plan is set in aiTargetX/Y and the chosen target fields.
        aiState = 3;
    }

    // Rates standing on (x, y) for the AI, optionally using a skill on a target or a spell on an ally.
    public final int scorePosition(Unit unit, Skill skill, int x, int y, Unit target, Unit healTarget, Spell spell) {
        int score = 0;
        if (goalX != -1) {
            // A higher distanceMap value from the goal's flood fill adds 10 points per step.
            if (distanceMap[y][x] > 0) {
                score = 0 + (100 + 10 * distanceMap[y][x]);
            } else {
                // Outside the fill, progress is measured per move stat. Going from 8 to 5 tiles
                // away with stats[2] 3 gives 100*3/3 = 100. The stats[2] > 0 check prevents
                // division by zero.
                int fromDistance = Math.abs(goalX - unit.tileX) + Math.abs(goalY - unit.tileY);
                int toDistance = Math.abs(goalX - x) + Math.abs(goalY - y);
                if (unit.stats[2] > 0) {
                    score = 0 + 100 * (fromDistance - toDistance) / unit.stats[2];
                }
                if (LevelMap.getMoveCost(unit.unitClass.typeId, x, y) <= 1) {
                    score += 20;
                }
            }
        }
        if (target != null) {
            if (target.state != 4) {
                // The target can counter if any of its mode 3 skills can hit the unit standing at
                // (x, y).
                int canCounter = 0;
                for (int i = 0; i < target.skills.size(); i++) {
                    Skill counterSkill = (Skill) target.skills.elementAt(i);
                    if (Unit.canUse(target, counterSkill, (byte) 3)) {
                        target.activeSkill = counterSkill;
                        if (target.canHit(counterSkill, unit, x, y, false)) {
                            canCounter = 1;
                            break;
                        }
                    }
                }
                // With no counter, damage counts double. With a counter it is damage plus any
                // surplus over the damage taken back: dealing 30 and taking 40 scores 30, not 60.
                if (canCounter == 0) {
                    score += Unit.estimateDamage(unit, x, y, target) * 2;
                } else {
                    int margin;
                    if ((margin = Unit.estimateDamage(unit, x, y, target) - Unit.estimateDamage(target, x, y, unit)) < 0) {
                        margin = 0;
                    }
                    score += margin + Unit.estimateDamage(unit, x, y, target);
                }
                if (skill != null) {
                    score += Unit.getSkillStat(skill, 0) * Unit.getSkillStat(skill, 1) * Unit.getSkillStat(skill, 2) / 100;
                }
                // For a skill with stat 10 set, each unit returned around the target adds 300 if
                // it is of the other alliance and subtracts 1000 if allied. Filter 2 replaces 4
                // when the unit has effect 0.
                if (Unit.getSkillStat(skill, 10) != 0) {
                    scoringUnit = unit;
                    int filter = 4;
                    if (StatusEffect.hasEffect(scoringUnit, 0)) {
                        filter = 2;
                    }
                    Unit[] nearby;
                    if ((nearby = getUnitsInRange(target, -1, -1, (byte) filter, skill)) != null) {
                        for (int i = 0; i < nearby.length; i++) {
                            if (sideAlliance[nearby[i].side] != sideAlliance[unit.side]) {
                                score += 300;
                            } else {
                                score -= 1000;
                            }
                        }
                    }
                }
            } else {
                // Targets in state 4 cost 250 points.
                score -= 250;
            }
        }
        if (healTarget != null) {
            // A role 5 heal target gets 600 extra on top of 200 plus 5 per missing hit point.
            if (healTarget.role.typeId == 5) {
                score += 600;
            }
            score += 200 + (healTarget.maxHp - healTarget.hp) * 5;
        }
        int healAmount;
        // Self-heal restores 10 per power point. If the missing hit points cover it fully, 5000
        // points make healing dominate: power 3 heals 30, and missing 35 scores 5075.
        if (skill != null && (healAmount = Unit.getSkillPower(skill, 2) * 10) > 0) {
            int missing;
            if ((missing = unit.maxHp - unit.hp) >= healAmount) {
                score += 5000;
            }
            score += 40 + missing;
        }
        int withDefense;
        // Terrain defense weighs 32 per point and avoid 2 per point. Defense 2 with avoid 10 adds
        // 64 + 20.
        int total = (withDefense = score + (LevelMap.getDefenseBonus(x, y) << 5)) + (LevelMap.getAvoidBonus(x, y) << 1);
        if (unit.hp < unit.maxHp && LevelMap.getHealPercent(x, y) > 0) {
            total += unit.maxHp - unit.hp;
        }
        // This goal term adds to the one above. Steps are capped at 10 - (stats[2]+1)/2: with move
        // 4 the cap is 8, so 12 steps add 50 + 100 = 150.
        if (distanceMap[y][x] > 0) {
            int steps = distanceMap[y][x];
            int cap = 10 - (unit.stats[2] + 1) / 2;
            if (steps > cap) {
                steps = cap;
            }
            total += 50 + 100 * steps / cap;
        } else if (goalX != -1) {
            int fromDistance = Math.abs(goalX - unit.tileX) + Math.abs(goalY - unit.tileY);
            int toDistance = Math.abs(goalX - x) + Math.abs(goalY - y);
            if (unit.stats[2] > 0) {
                total += 50 * (fromDistance - toDistance) / unit.stats[2];
            }
        }
        // Tiles farther from the start gain 20 points per stats[2] tiles moved.
        if (unit.stats[2] > 0) {
            total += 20 * (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY)) / unit.stats[2];
        }
        return total;
    }

    public final void advanceSide() {
        // Leaving side 0 keeps the camera tile as the cursor.
        if (currentSide == 0) {
            cursorTileX = (byte) cameraTileX;
            cursorTileY = (byte) cameraTileY;
        }
        currentSide = (byte) ((currentSide + 1) % sideCount);
        // Wrapping back to side 0 begins a new round.
        if (currentSide == 0) {
            round++;
            turnCount++;
        }
        // Sides with control 2 are skipped entirely.
        if (sideControl[currentSide] == 2) {
            advanceSide();
            return;
        }
        // Every side change resets each unit's state and threatLevel and clears status 7. Statuses
        // 4 and 6 clear only when a round begins.
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit;
            (unit = (Unit) units.elementAt(i)).state = 0;
            unit.threatLevel = 0;
            unit.clearStatus((byte) 7);
            if (currentSide == 0) {
                unit.clearStatus((byte) 4);
                unit.clearStatus((byte) 6);
            }
        }
        // Control 1 puts the cursor on the selected unit and scrolls there. Control 0 builds the
        // AI queue.
        if (sideControl[currentSide] == 1) {
            Unit selected;
            if ((selected = getSelectedUnit((byte) 0)) != null && !selected.hasStatus((byte) 1)) {
                cursorTileX = selected.tileX;
                cursorTileY = selected.tileY;
            }
            scrollCameraTo(cursorTileX, cursorTileY);
        }
        if (sideControl[currentSide] == 0) {
            buildAiQueue();
        }
        // A side with no ready units is passed over at once.
        if (countReadyUnits(-1, 0, currentSide) <= 0) {
            advanceSide();
        }
    }

    public final void applyTurnEffects() {
        for (int i = 0; i < units.size(); i++) {
            Unit unit;
            if (!(unit = (Unit) units.elementAt(i)).hasStatus((byte) 1) && unit.hp > 0) {
                // Effects tick down and move modifiers apply only to units allied with the side in
                // turn. Iterating backwards keeps removals from skipping entries.
                if (sideAlliance[currentSide] == sideAlliance[unit.side]) {
                    for (int j = unit.statusEffects.size() - 1; j >= 0; j--) {
                        StatusEffect effect = (StatusEffect) unit.statusEffects.elementAt(j);
                        effect.turnsLeft--;
                        if (effect.turnsLeft <= 0) {
                            unit.statusEffects.removeElement(effect);
                        }
                    }
                    Unit.setMovePoints(unit, unit.movePoints + Unit.getStatModifier(unit, (byte) 10));
                }
                int healPercent = LevelMap.getHealPercent(unit.tileX, unit.tileY);
                int change;
                // Integer division drops small amounts: maxHp 9 at 10% changes nothing.
                if ((change = unit.maxHp * healPercent / 100) != 0) {
                    // Positive terrain heals only allied units, capped at maxHp. Negative terrain
                    // hurts only units of the other alliance.
                    if (sideAlliance[currentSide] == sideAlliance[unit.side]) {
                        if (change > 0) {
                            if (unit.hp + change > unit.maxHp) {
                                change = unit.maxHp - unit.hp;
                            }
                            unit.hp += change;
                            if (change != 0) {
                                int textX = unit.sprite.x + 12;
                                int textY = unit.sprite.y - 6;
                                FloatingText.show(false, unit, (byte) change, unit.hp, null, true, textX, textY, 0, -4);
                            }
                        }
                    } else if (change < 0 && unit.hp > 1) {
                        // terrain damage never takes the last hit point
                        if (unit.hp + change <= 1) {
                            // For example, maxHp 40 at -10% gives -4, but at hp 3 it is cut to -2,
                            // leaving 1.
                            change = 1 - unit.hp;
                        }
                        unit.hp += change;
                        int textX = unit.sprite.x + 12;
                        int textY = unit.sprite.y - 6;
                        FloatingText.show(false, unit, (byte) change, unit.hp, null, true, textX, textY, 0, -4);
                    }
                }
            }
        }
    }

    /**
     * Orders ready units by ascending move priority, with role 5 forced to 100. Ties put the
     * less-wounded unit first, and equal keys keep their original order.
     */
    public final void buildAiQueue() {
        Unit[] ready = getReadyUnits(-1, 0, currentSide);
        aiQueue = new Vector<>(ready.length);
        for (int i = 0; i < ready.length; i++) {
            int pos;
            for (pos = 0; pos < i; pos++) {
                Unit queued;
                byte queuedPriority = LevelMap.getMovePriority((queued = (Unit) aiQueue.elementAt(pos)).unitClass.typeId);
                byte priority = LevelMap.getMovePriority(ready[i].unitClass.typeId);
                if (queued.role.typeId == 5) {
                    queuedPriority = 100;
                }
                if (ready[i].role.typeId == 5) {
                    priority = 100;
                }
                if (priority < queuedPriority || priority == queuedPriority && ready[i].maxHp - ready[i].hp < queued.maxHp - queued.hp) {
                    aiQueue.insertElementAt(ready[i], pos);
                    break;
                }
            }
            if (pos == i) {
                aiQueue.addElement(ready[i]);
            }
        }
        aiQueueIndex = 0;
        aiState = 0;
    }

    /**
     * Returns a new vector ordered by sprite y, then x. Equal positions keep input order, and the
     * input vector is only read.
     */
    public final Vector sortByScreenPosition(Vector vector) {
        int size = vector.size();
        Vector sorted = new Vector<>();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) vector.elementAt(i);
            int pos;
            for (pos = 0; pos < sorted.size(); pos++) {
                Unit placed = (Unit) sorted.elementAt(pos);
                if (unit.sprite.y < placed.sprite.y) {
                    sorted.insertElementAt(unit, pos);
                    break;
                }
                if (unit.sprite.y == placed.sprite.y && unit.sprite.x < placed.sprite.x) {
                    sorted.insertElementAt(unit, pos);
                    break;
                }
            }
            if (pos == sorted.size()) {
                sorted.addElement(unit);
            }
        }
        return sorted;
    }

    /**
     * A request while an effect runs is ignored rather than restarting it.
     */
    public final void startTimedEffect(int duration, boolean effectFlag) {
        if (effectActive) {
            return;
        }
        effectActive = true;
        this.effectFlag = effectFlag;
        effectStart = currentTime;
        effectDuration = duration;
    }

    public final void requestScroll(int scrollTargetX, int scrollTargetY) {
        scrollRequested = true;
        this.scrollTargetY = scrollTargetY;
        this.scrollTargetX = scrollTargetX;
    }

    /**
     * A sprite's anchor is 12 px right of its horizontal centre and 24 px above its bottom edge. A
     * null sprite counts as off screen.
     */
    public final boolean isOnScreen(Sprite sprite, int offsetX, int offsetY) {
        if (sprite == null) {
            return false;
        }
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        int left = sprite.x + offsetX + 12 - (width >> 1);
        int top = sprite.y + offsetY + 24 - height;
        return Sprite.intersects(left, top, width, height, 0, 0, viewWidth, viewHeight);
    }

    /**
     * The message is placed at (0, 15) with style -1 and added at once.
     */
    public final MenuPanel showMessage(String text, String title, int width, int commandId) {
        return createMessage(text, title, width, -1, commandId, 0, 15, true);
    }

    private final MenuPanel createMessage(String text, String title, int width, int style, int commandId, int x, int y, boolean show) {
        MenuPanel panel = new MenuPanel((byte) 10, x, y);
        panel.setText(text, title, textFont, style);
        // The frame receives half the requested width.
        panel.setFrame(frameImage, width / 2, 3);
        panel.listener = this;
        panel.commandId = commandId;
        panel.textColor = 3758425;
        panel.frameColor = 3758425;
        panel.closeOnTap = false;
        if (show) {
            addPanel(panel);
        }
        return panel;
    }
}
