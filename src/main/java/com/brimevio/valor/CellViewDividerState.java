/*
 * Contract for views whose top and bottom divider lines can be switched on or off.
 */
package com.brimevio.valor;

public interface CellViewDividerState {
	void	setDividerState(DividerState shouldDrawDividers);

    void    setTopDivider(boolean b);

    void    setBottomDivider(boolean b);
}
