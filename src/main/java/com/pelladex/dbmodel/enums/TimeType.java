package com.pelladex.dbmodel.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * How a unit time applies to a quantity. Total times are centiseconds.
 */
public enum TimeType {
	SECONDS_PER_PIECE("Secondi/pezzo"),
	MINUTES_PER_HUNDRED("Minuti/100 pezzi"),
	PIECES_PER_HOUR("Pezzi/ora"),
	FIXED_MINUTES("Minuti fissi");

	private final String description;

	TimeType(String description) {
		this.description = description;
	}

	/**
	 * The total time in centiseconds of a unit time for a quantity.
	 */
	public long getTotalTime(long unitTime, BigDecimal quantity) {
		BigDecimal qty = quantity == null ? BigDecimal.ZERO : quantity;
		BigDecimal unit = BigDecimal.valueOf(unitTime);
		BigDecimal total = switch (this) {
		case SECONDS_PER_PIECE -> unit.multiply(qty).multiply(BigDecimal.valueOf(100));
		case MINUTES_PER_HUNDRED -> unit.multiply(qty).multiply(BigDecimal.valueOf(60));
		case PIECES_PER_HOUR -> unitTime == 0 ? BigDecimal.ZERO
				: qty.multiply(BigDecimal.valueOf(360000)).divide(unit, 0, RoundingMode.HALF_UP);
		case FIXED_MINUTES -> unit.multiply(BigDecimal.valueOf(6000));
		};
		return total.setScale(0, RoundingMode.HALF_UP).longValue();
	}

	@Override
	public String toString() {
		return description;
	}
}
