package com.brimevio.valor;

import android.view.View;

/**
 * An operation applied to each view of a hierarchy (PMActivity.applyOpToViewHierarchy).
 */
public interface ViewOp {
	public void doViewOp(View v);
}
