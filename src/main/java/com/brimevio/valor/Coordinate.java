package com.brimevio.valor;

import java.io.Serializable;

/**
 * A map position. Compared by value, so it serves as a HashMap key, and written as "x,y", the
 * form the city models are keyed by.
 */
public class Coordinate implements Serializable {
	private static final long serialVersionUID = 1L;

	public int x;
	public int y;

	public Coordinate(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Coordinate))
			return false;
		Coordinate c = (Coordinate) o;
		return x == c.x && y == c.y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
