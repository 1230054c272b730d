package com.brimevio.valor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * A named, typed value with observers. Observers are transient, so a deserialized property starts
 * with none.
 */
public class Property<T> implements Serializable
{
	private static final long serialVersionUID = -4776766626970113069L;
	
	private String mName;
	private T mValue;
	/**
	 * Null after deserialization too; always go through getObservers.
	 */
	private transient List<ModelObserver> mObservers = null;
	
	/**
	 * value must not be null, because type checks and equals use mValue's class.
	 */
	public Property(String name, T value)
	{
		mName = name;
		mValue = value;		
	}
	
	@Override
	public String toString() {
		return super.toString() + " name:" + mName + " value:" + mValue;
	}
	
	public List<ModelObserver> getObservers()
	{
		if(mObservers == null)
		{
			mObservers = new LinkedList<ModelObserver>();
		}
		return mObservers;
	}
	
	/**
	 * Set the property to the given value, if the given value is of the
	 * expected type.
	 * <p>
	 * An Integer is also accepted for a Boolean property, where 0 is
	 * {@link Boolean#FALSE FALSE} and 1 is {@link Boolean#TRUE TRUE}.  (See
	 * {@link #validateValue(Object)}.)
	 * <p>
	 * An invalid value is reported and leaves the property unchanged.
	 * 
	 * @param value to assign to the property.
	 * @return whether the property value changed.
	 */
	public boolean set(Object value)
	{		
		// An invalid value is logged, not thrown, and set returns false.
		boolean didChange = false;
		T validatedValue = validateValue(value);
		if(validatedValue == null)
		{
			try
			{
				throw new Exception("invalid value " + value + " for property " + mName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			didChange = assignValue(validatedValue);
		}
		return didChange;
	}
	
	

	/**
	 * Set the property to the given value if it differs from the
	 * current value.
	 * @param value is the value to which the property is set.
	 * @return true if the value changed, false if the property
	 * 		 already had the given value.
	 */
	private boolean assignValue(T value)
	{
		boolean changed = false;
		if (!(mValue.equals(value)))
		{
			mValue = value;
			changed = true;
		}
		return changed;
	}
	
	/**
	 * @returns the property value set to {@code <T>} type.
	 */
	public T get() {
		return mValue;
	}
	
	/**
	 * @returns the class type of the parameterized property.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getType() {
		// Runtime class of the current value, which may be a subclass of T.
		return (Class<T>) mValue.getClass();
	}
	
	/**
	 * Convenience method which returns a Boolean value for Integer 
	 * values, false for 0, true for 1, and null for anything that
	 * is neither.
	 * @param testValue is the integer returned as a Boolean.
	 * @return Boolean.FALSE for 0, Boolean.TRUE for 1, otherwise null. 
	 */
	private static Boolean booleanForInteger(Integer testValue)
	{
		Boolean integerValue = null;
		
		// Always given a non-null Integer, since isIntegerToBoolean checks for it. For example, 2
		// maps to null, and set rejects it.
		switch(testValue)
		{
			case 0:
				integerValue = Boolean.FALSE;
				break;
			case 1:
				integerValue = Boolean.TRUE;
				break;
		}
		
		return integerValue;
	}
	
	/**
	 * Determines whether a given value is an integer to be used to set
	 * a boolean property, where a value of {@code 0} can represent
	 * {@link Boolean#FALSE false}, and a value of {@code 1} can represent
	 * {@link Boolean#TRUE true}.
	 * @return whether the {@code value} is an integer to be interpreted
	 * as a boolean assignment to the property.
	 */
	private boolean isIntegerToBoolean(Object value) {
		Class<?> mPropertyType = mValue.getClass();
		// Only an exact Integer counts; a Long 1 is rejected.
		return (value != null) && value.getClass().equals(Integer.class) && 
			mPropertyType.equals(Boolean.class); 
	}
	
	/**
	 * Attempt to interpret the given {@code value} to be of the {@code T}
	 * type applicable to the property.  If an integer is the given value,
	 * it may be interpreted as a boolean value if the property type is
	 * boolean.  See {@link #isIntegerToBoolean(Object)}.
	 * @param value to be interpreted as the property's type
	 * @returns the value as the property's type, or null if it cannot be
	 * 		interpreted as such.
	 */
	@SuppressWarnings("unchecked")
	private T validateValue(Object value)
	{
		T validatedValue = null;
		
		if(isValidValue(value))
		{
			validatedValue = (T)value;
		}
		else if(isIntegerToBoolean(value))
		{
			validatedValue = 
				(T) booleanForInteger((Integer)value);
		}
			
		return validatedValue;
	}


	/**
	 * Determines whether the given value is inherently of the
	 * parameterized property type.
	 * @param value to interpret according to the property type.
	 * @return whether the value should be assignable to the property.
	 */
	private boolean isValidValue(Object value) {
		Class<?> mPropertyType = mValue.getClass();
		// Subclass values are accepted. Null never is, so set cannot clear a property.
		return (value != null) &&
			(value.getClass() == mPropertyType || 
				mPropertyType.isAssignableFrom(value.getClass()));
	}
	
	public void addObs(ModelObserver obs)
	{
		getObservers().add(obs);
	}
	
	public void removeObs(ModelObserver obs)
	{
		getObservers().remove(obs);
	}
	
	protected void notify(Model model, String name, Object value)
	{
		// Observers must not be added or removed from within onNotify while this loop runs.
		for(ModelObserver obs : getObservers())
		{
			obs.onNotify(model, name, value);
		}
	}
}
