/*
 * Holds one mutable boolean or int. A getter for the type not currently held returns false or 0
 * rather than converting.
 */
package com.selvalix.android.flapps.common;

public class BoxedValue {

	private Object value = null;
	
	public BoxedValue(boolean value) {
		this.value = new Boolean(value);
	}
	
	public BoxedValue(int value) {
		this.value = new Integer(value);
	}
	
	public boolean getBoolean() {
		return (value != null && value instanceof Boolean ? ((Boolean) value).booleanValue() : false);
	}
	
	public int getInt() {
		return (value != null && value instanceof Integer ? ((Integer) value).intValue() : 0);
	}
	
	public void setBoolean(boolean value) {
		this.value = new Boolean(value);
	}
	
	public void setInt(int value) {
		this.value = new Integer(value);
	}	
}
