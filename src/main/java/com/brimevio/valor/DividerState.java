package com.brimevio.valor;

/**
 * Which of a cell's two dividers are drawn. Both are on by default; callers switch them off.
 */
public class DividerState {
	public boolean topDivider = true;
	public boolean bottomDivider = true;

	public DividerState() {
	}

	public DividerState(boolean top, boolean bottom) {
		topDivider = top;
		bottomDivider = bottom;
	}
}
