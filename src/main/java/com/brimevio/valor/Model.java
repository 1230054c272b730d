/*
 * Keeps a model's state as a map of named Property objects, seeded from the defaults a subclass
 * returns from propertyTypes, and fills them from incoming maps through the subclass's mapping of
 * property names to source keys. A change made through setProperty notifies that property's
 * observers. Any update that changes something also fires the built-in mDidChange property. The
 * whole property map can be serialized to a file and read back, either at the model's URL or under
 * a cache directory with a filename the subclass chooses.
 */
package com.brimevio.valor;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class Model implements Serializable {
	public class InvalidPropertyException extends Exception {
		public InvalidPropertyException(String msg) {
		    super(msg);
		}
	}
	
	protected String mUrl;
	protected HashMap<String, Property<?>> mProperties;
	
	/**
	 * Becomes true on the first update that changes a property and then stays true; init resets it
	 * to false.
	 */
	protected Boolean mHasData;		// has loaded valid data?
	
	abstract public Map<String, String> mapping(); 
	abstract public Map<String, Object> propertyTypes();
	
	// Override points
	//
	public String getCacheFilename() {
		// Returning null, as here, turns off both cache methods; a subclass opts in by returning a
		// name.
		return null;
	}
	
	public Model () {
	    init();
	}
	
	/**
	 * The URL set here is the path used by the no-argument encode and decode.
	 */
	public Model (String url) {
	    this();
		mUrl = url;
	}
	
	public void writeModelToCache(String directoryPathToCacheTo) {
		String filename = getCacheFilename();
		if (filename != null) {
			// The directory is joined by plain concatenation, so it must end with a separator:
			// "/cache/" plus "n.bin" gives "/cache/n.bin".
			filename = directoryPathToCacheTo + filename;
			this.encode(filename);
		}
	}
	
	public void readModelFromCache(String directoryPathToCache) {
		String filename = getCacheFilename();
		if (filename != null) {
			filename = directoryPathToCache + filename;
			this.decode(filename);
		}
	}
	
	/**
	 * Builds a fresh map with one Property per propertyTypes entry, each starting at the default
	 * given there, plus mDidChange. Because clear calls this too, every Property object is
	 * replaced, and observers added through addObs stay with the discarded ones.
	 */
	private void init() {
	    mProperties = new HashMap<String, Property<?>>();
	    Map<String, Object> properties = propertyTypes();
	    for (String key : properties.keySet()) {
	    	Object value = properties.get(key);
	    	addProperty(key, value.getClass().cast(value));
	    }
	    addProperty("mDidChange", Boolean.valueOf(false));
	    mHasData = Boolean.valueOf(false);
	}
	
	public void clear() {
		init();
	}
	
	protected void notifyDidChange() {
		mProperties.get("mDidChange").notify(this, "mDidChange", Boolean.valueOf(true));
	}
	
	private <T> void addProperty(String key, T value) {
		// A duplicate key only prints a stack trace; the put below still replaces the existing
		// property.
		if (mProperties.get(key) != null) { 
			try {
				throw new InvalidPropertyException("cannot add property " + key + " with value " + value.toString() + ". A property already exists:" + mProperties.get(key).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mProperties.put(key, new Property<T>(key, value));
	}
	
	/**
	 * Returns whether the value changed; an unknown key prints a stack trace and returns false.
	 */
	public <T> boolean setProperty(String key, T value) {
		boolean didChange = false;
		Property<T> prop = (Property<T>)mProperties.get(key);
		if (prop == null) {
			try {
				throw new InvalidPropertyException("cannot set invalid property " + value.toString() + " for key " + key + " of model " + this.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Model.class.isAssignableFrom(prop.getType()) && value instanceof Map) {
			Model m = (Model)prop.get();
			didChange = m.update((Map<String, Object>)value);
		} else {
			didChange = prop.set(value);
			// Observers hear only about changes that Property.set reports.
			if (didChange) {
				prop.notify(this, key, value);
			}
		}
		return didChange;
	}
	
	public Object getProperty(String key) {
        Object val = null;
        // An unknown key prints a stack trace and yields null, the same result as a property whose
        // value is null.
        if (mProperties.get(key) == null) {
			try {
				throw new InvalidPropertyException("no property for key " + key + " of model " + this.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else {
            val = mProperties.get(key).get();
        }
		return val;
	}
	
	/**
	 * Mapping keys are property names and mapping values are keys into src: with mapping {mText:
	 * text} and src {text: hi}, mText becomes hi.
	 */
	private boolean updateValuesWithMapping(Map<String, Object> src, Map<String, String> mapping) {
		boolean didChange = false;
		if (src == null || !(src instanceof Map) || mapping == null || !(mapping instanceof Map)) {
			return didChange;
		}

		for (String key : mapping.keySet()) {
			String map = mapping.get(key);
			if (key != null) {
				// The non-short-circuit |= keeps every mapped property updating after an earlier
				// one has reported a change.
				didChange |= updatePropertyFromSourceWithKey(key, src, map);
			}
		}
		return didChange;
	}
	
	private boolean updatePropertyFromSourceWithKey(String key, Map<String, Object> src, String map) {
		boolean didUpdate = false;
		if (src instanceof Map) {
			Object val = src.get(map);
			// A missing or null source entry leaves the property as it is rather than clearing it.
			if (val != null) {
				didUpdate |= setProperty(key, val);
			}
		}
		return didUpdate;
	}
	
	/**
	 * A null map changes nothing and returns false.
	 */
	public boolean update(Map<String, Object> data) {
		boolean didChange = false;
		if (data != null) {
			didChange = performUpdate(data);
			if (!mHasData) {
				mHasData = didChange;
			}
		}
		if (didChange) {
			notifyDidChange();
		}
		return didChange;
	}
	
	/**
	 * Override point for subclasses that fill their properties some other way than the flat
	 * mapping.
	 */
	protected boolean performUpdate(Map<String, Object> data) {
		return updateValuesWithMapping(data, mapping());
	}
	
	/**
	 * The key must name an existing property; otherwise mProperties.get returns null and this call
	 * throws a NullPointerException.
	 */
	public void addObs(String key, ModelObserver o) {
		mProperties.get(key).addObs(o);
	}
	
	public void removeObs(String key, ModelObserver o) {
		mProperties.get(key).removeObs(o);
	}
	
	// Serialization
	//
	public boolean decode() {
		return decode(mUrl);
	}
	
	public boolean decode(String url) {
		boolean didSucceed = false;
		if (url == null) return didSucceed;
		
		try {
		  	BufferedInputStream input = new BufferedInputStream(new FileInputStream(url));
		   	byte[] serializedObject;
		   	try {
		   		// The whole file is read into one buffer so the object stream is parsed from
		   		// memory after the file is closed.
		   		serializedObject = new byte[input.available()];
		   		input.read(serializedObject, 0, input.available());
		   	} finally {
		   		input.close();
		   	}
		   	ByteArrayInputStream byteInput = new ByteArrayInputStream(serializedObject);
		   	ObjectInputStream objectInput = new ObjectInputStream(byteInput);
		   	HashMap<String, Property<?>>props = (HashMap<String, Property<?>>)objectInput.readObject();
		   	// only restore props whose keys this model already has
		   	for (String key : mProperties.keySet()) {
		   		if (props.containsKey(key)) {
		   			// Keys missing from the file keep their current Property object.
		   			mProperties.put(key, props.get(key));
		   		}
		   	}
		   	didSucceed = true;
		} catch(Exception e) {
			// Any exception, such as a missing file, is logged and the method returns false.
			e.printStackTrace();
			Log.v("Model.decode", e.toString());
		}
		return didSucceed;
	}
	
	public boolean encode() {
		return encode(mUrl);
	}
	
	public boolean encode(String url) {
		boolean didSucceed = false;
		if (url == null) return didSucceed;
		
		try {
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			ObjectOutputStream objectOutput = new ObjectOutputStream(byteOutput);
			// The whole property map is serialized, mDidChange included, so every stored value
			// must be Serializable for the write to succeed.
			objectOutput.writeObject(mProperties);
			objectOutput.flush();
			// Serializing into memory first means a serialization failure throws before the target
			// file is opened and truncated.
			byte[] serializedObject = byteOutput.toByteArray();
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(url));
			try {
				output.write(serializedObject);
			} finally {
				output.close();
			}
			didSucceed = true;
		} catch(Exception e) {
			Log.v("Model.encode", e.toString());
		}
		return didSucceed;
	}
}
