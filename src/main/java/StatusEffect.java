public final class StatusEffect {

	Skill type;
	byte level;

	private StatusEffect(byte id, byte power) {
		if (id < 0)
			return;
		type = Skill.byId(id);
		// A power of -1 means the skill's own power is used.
		if (power == -1)
			power = type.power;
		level = power;
	}

	/**
	 * Returns null for a negative id.
	 */
	public static final StatusEffect create(byte id, byte power) {
		if (id < 0)
			return null;
		return new StatusEffect(id, power);
	}

	public static final StatusEffect createDefault(byte id) {
		return create(id, (byte) (-1));
	}

	/**
	 * True when any status on the unit comes from a skill that has the flag. A null unit gives
	 * false.
	 */
	public static final boolean hasAbility(Unit unit, int flag) {
		if (unit == null)
			return false;
		for (int i = 0; i < unit.statuses.size(); i++) {
			StatusEffect status = (StatusEffect) unit.statuses.elementAt(i);
			if (status.type.hasFlag(flag))
				return true;
		}
		return false;
	}

	/**
	 * Sums one stat over the unit's statuses. bonusKind 2 adds hitRate only from skills with
	 * cooldown 2, and any other unlisted bonusKind yields 0.
	 */
	public static final int sumBonus(Unit unit, Equipment equipment, byte bonusKind) {
		if (unit == null)
			return 0;
		int result = 0;
		StatusEffect status;
		for (int i = 0; i < unit.statuses.size(); i++) {
			status = (StatusEffect) unit.statuses.elementAt(i);
			// statuses with flag 4 only count for the equipment they target
			if (status.type.hasFlag(4)) {
				if (!status.type.isTargetOf(equipment))
					continue;
			}
			switch (bonusKind) {
			case 2:
				if (status.type.cooldown == 2)
					result += status.type.hitRate;
				break;
			case 30:
				result += status.type.evasion;
				break;
			case 31:
				result += status.type.accuracy;
				break;
			case 32:
				result += status.type.critRate;
				break;
			default:
				break;
			}
		}
		return result;
	}

}
