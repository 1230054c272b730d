/*
 * Holds named long metrics in a map and can turn a stored value into its change against a new
 * reading.
 */
package com.brimevio.valor;

import java.util.HashMap;

public class ChunkMetric {
	
	private HashMap <String, Long> metric; // a map with the metric name and the value
	
	public ChunkMetric() {
		metric = new HashMap <String, Long>();
	}
	
	public ChunkMetric(String metricName, Long metricValue) {
		metric = new HashMap <String, Long>();
		metric.put(metricName, metricValue);
		
	}
	
	public void addMetric(String metricName, Long metricValue) {
		metric.put(metricName, metricValue);
	}
	
	/**
	 * Stores the new value minus the old one, so an old 100 and a new 250 store 150. The name must
	 * already be present, as must any name passed to getMetric, because the stored Long is
	 * unboxed.
	 */
	public void setDifference(String metricName, Long metricValue) {
		long newValue = metric.get(metricName);
		long difference = metricValue - newValue;
		metric.put(metricName, Long.valueOf(difference));
	}
	
	public long getMetric(String metricName) {
		return metric.get(metricName);
	}
	
	public String toString() {
		return metric.toString();
	}
}
