package com.brimevio.valor;

import java.io.Serializable;

/**
 * A troop movement shown on the map: target coordinates "x,y", the type (primary type followed
 * by the subtype, such as "oa" or "ia") and the end time in epoch milliseconds.
 */
public class RallyEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	public String coords;
	public String type;
	public long timeFinished;

	public RallyEvent(String coords, String type, long timeFinished) {
		this.coords = coords;
		this.type = type;
		this.timeFinished = timeFinished;
	}
}
