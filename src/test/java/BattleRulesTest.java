import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

// The rules the battle rests on, called on the units the first level created (its updates held still meanwhile).
@RunWith(InEmulator.class)
public class BattleRulesTest extends Play {

	static int roll;

	/** The first battle, held still: a plain screen takes the frames while the rules are called here. */
	static BattleScreen level() throws Exception {
		BattleScreen g = start();
		game().setScene(new Screen());
		Thread.sleep(300);
		Layout.random = new Random() {
			public int nextInt() {
				return roll;
			}
		};
		return g;
	}

	@Test
	public void hitsDamageDeathAndExperience() throws Exception {
		BattleScreen g = level();
		Unit ares = unit(0), enemy = unit(2);
		Equipment sword = (Equipment) ares.hand.elementAt(0);
		ares.selectedCard = sword;
		// attack x (400 + melee 12) / 400, less armour and terrain defence, x 1.5 when critical, at least 1
		assertEquals(123, Unit.calcDamage(ares, sword, enemy, false));
		assertEquals(184, Unit.calcDamage(ares, sword, enemy, true));
		enemy.setPosition(4, 4); // forest: defence 2, avoid 10
		assertEquals(121, Unit.calcDamage(ares, sword, enemy, false));
		ares.stats[0] = 99;
		assertEquals(1, Unit.calcDamage(enemy, (Equipment) enemy.hand.elementAt(0), ares, false));
		// to hit: weapon 90 + skill / 3 + melee / 4, less the target's mobility, reaction / 3 and avoid
		assertEquals(80, Unit.calcCrit(ares, sword, enemy));
		enemy.setPosition(5, 7);
		assertEquals(90, Unit.calcCrit(ares, sword, enemy));
		// a roll of 95 misses: nothing happens
		roll = 95;
		assertEquals(0, g.resolveAttack(ares, enemy, false));
		assertEquals(150, enemy.energy);
		// 50 connects, not critical (13 %): 123
		roll = 50;
		assertEquals(123, g.resolveAttack(ares, enemy, false));
		// 0 connects and is critical; the damage stops at the energy left
		roll = 0;
		assertEquals(27, g.resolveAttack(ares, enemy, false));
		assertEquals(0, enemy.energy);
		g.attackOrder = null;
		// not killed: a point for every 10 damage dealt, plus 1
		ares.idleTicks = 123;
		g.grantExperience(ares, enemy, false, true, false);
		assertEquals(13, ares.score);
		// the kill is worth (max energy + energy) / 8 = 18; 100 points make level 2, with 5 points to spend
		ares.score = 90;
		g.grantExperience(ares, enemy, true, true, false);
		assertEquals(108, ares.score);
		assertEquals(1, ares.turn);
		assertEquals(5, ares.minX);
		// the battle goes on: the notices, then the AttributeScreen to spend them
		game().setScene(g);
		assertSame(ares, ((AttributeScreen) scene(AttributeScreen.class)).hero);
	}

	@Test
	public void movementRangeAndActionPoints() throws Exception {
		BattleScreen g = level();
		Unit ares = unit(0), enemy = unit(2);
		// move 4 from (1,8): each tile costs 1, forest 2, beyond the map never
		enemy.setPosition(9, 0);
		g.fillGrid(g.cfgA, 0);
		ares.markReach(g.cfgA);
		assertTrue(g.cfgA[4][1] > 0 && g.cfgA[7][4] > 0 && g.cfgA[7][3] > 0 && g.cfgA[9][0] > 0);
		assertFalse(g.cfgA[3][1] > 0 || g.cfgA[6][4] > 0 || g.cfgA[8][6] > 0);
		// a tile held by the other side can't be entered nor passed
		enemy.setPosition(2, 8);
		g.fillGrid(g.cfgA, 0);
		ares.markReach(g.cfgA);
		assertFalse(g.cfgA[8][2] > 0 || g.cfgA[8][4] > 0);
		assertTrue(g.cfgA[8][3] > 0);
		// AP limits the steps: 2 AP, 2 tiles
		enemy.setPosition(9, 0);
		ares.food = 2;
		g.fillGrid(g.cfgA, 0);
		ares.markReach(g.cfgA);
		assertTrue(g.cfgA[6][1] > 0);
		assertFalse(g.cfgA[5][1] > 0 || g.cfgA[8][4] > 0);
		// AP comes back by stat 10 (6) on the side's turn, up to stat 9 (8)
		g.applyTurnEffects();
		assertEquals(8, ares.food);
		ares.food = 1;
		g.applyTurnEffects();
		assertEquals(7, ares.food);
	}

	@Test
	public void theAiAttacksFromWhereItsTargetCannotStrikeBack() throws Exception {
		BattleScreen g = level();
		Unit ares = unit(0), lina = unit(1), rifle = unit(3);
		g.currentSide = 2;
		// both in the rifle's reach (move 3, range 1 to 3): Ares (range 1) can't answer from 2 tiles, Lina (1 to 3) can
		ares.setPosition(6, 7);
		lina.setPosition(8, 7);
		g.planAiTurn(rifle);
		assertSame(ares, g.aiAttackTarget);
		assertTrue(Math.abs(g.aiTargetX - 6) + Math.abs(g.aiTargetY - 7) >= 2);
		assertEquals(3, g.aiState);
		// nobody in reach: it moves towards them
		ares.setPosition(0, 9);
		lina.setPosition(1, 9);
		g.planAiTurn(rifle);
		assertEquals(null, g.aiAttackTarget);
		assertTrue(g.aiTargetX + 9 - g.aiTargetY < rifle.tileX + 9 - rifle.tileY);
	}

	@Test
	public void turnOrderAndStatusEffects() throws Exception {
		BattleScreen g = level();
		Unit ares = unit(0);
		ares.mode = 2;
		// side 0, then 2 (side 1 has no units), then 0 again in a new round; every change readies the units
		g.advanceSide();
		assertEquals(2, g.currentSide);
		assertEquals(0, ares.mode);
		assertEquals(2, g.aiQueue.size());
		int round = g.roundCount;
		g.advanceSide();
		assertEquals(0, g.currentSide);
		assertEquals(round + 1, g.roundCount);
		// the aiming skill: a status for 2 of the side's turns, +30 to hit while it lasts, and no skills then
		Equipment sword = (Equipment) ares.hand.elementAt(0);
		unit(2).stats[1] = 40; // a nimble target, so the hit chance stays under 100
		int hit = Unit.calcCrit(ares, sword, unit(2));
		Unit.addStatus(ares, Skill.byId(0).id);
		assertEquals(hit + 30, Unit.calcCrit(ares, sword, unit(2)));
		g.selectedUnit2 = ares;
		assertFalse(contains(g.getActionMenu(ares, (byte) 0), 1));
		g.applyTurnEffects();
		assertEquals(1, ares.statuses.size());
		g.applyTurnEffects();
		assertEquals(0, ares.statuses.size());
		assertEquals(hit, Unit.calcCrit(ares, sword, unit(2)));
		assertTrue(contains(g.getActionMenu(ares, (byte) 0), 1));
		// statuses of the other side's units don't tick on this side's turn
		Unit.addStatus(unit(2), (byte) 0);
		g.applyTurnEffects();
		assertEquals(2, ((StatusEffect) unit(2).statuses.elementAt(0)).level);
	}

	@Test
	public void scriptsAndUnitTypesAsTheLevelLoadsThem() throws Exception {
		level();
		// a step of two objective windows (opcode 11), then opcodes 13 and 21 naming unit type 9, which this level lacks
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(4);
		out.writeByte(11);
		out.writeUTF("A");
		out.writeByte(11);
		out.writeUTF("B");
		out.write(new byte[] {13, 0, 5, 9, 21, 0, 9});
		ScriptStep step = ScriptStep.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
		step.frames[0].execute();
		assertEquals("A", ((MenuPanel) game().scene).lines[0]);
		step.frames[1].execute();
		assertEquals("B", ((MenuPanel) game().scene).lines[0]);
		step.frames[2].execute();
		step.frames[3].execute();
		// a unit type whose index byte is past 127 (here 150) is found where getById looks
		ItemDef.readEntry(new DataInputStream(new ByteArrayInputStream(new byte[] {(byte) 150, 0, 1, 1, 0})));
		assertEquals(ItemDef.getById((byte) 0).name, ItemDef.getById((byte) 150).name);
	}

	static boolean contains(byte[] actions, int action) {
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] == action) {
				return true;
			}
		}
		return false;
	}
}
