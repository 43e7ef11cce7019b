/*
 * A fixed palette of task colours, each pairing an Italian label with red, green and blue
 * components on the 0–255 scale.
 */
package com.pelladex.dbmodel.enums;

public enum TaskColor {
	GREEN("Verde", 120, 200, 120),
	YELLOW("Giallo", 240, 220, 90),
	ORANGE("Arancio", 245, 165, 70),
	RED("Rosso", 225, 90, 90),
	BLUE("Blu", 110, 150, 225),
	CYAN("Azzurro", 130, 210, 230),
	VIOLET("Viola", 180, 130, 210),
	GREY("Grigio", 170, 170, 170);

	private final String description;
	private final int red;
	private final int green;
	private final int blue;

	/**
	 * toString is not overridden, so it yields the constant name; getDescription is the way to the
	 * label.
	 */
	TaskColor(String description, int red, int green, int blue) {
		this.description = description;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public String getDescription() {
		return description;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}
}
