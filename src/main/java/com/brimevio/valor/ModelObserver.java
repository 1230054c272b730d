package com.brimevio.valor;

/**
 * Told when a Model property changes: the model, the property name and its new value.
 */
public interface ModelObserver {
	public void onNotify(Model model, String key, Object value);
}
