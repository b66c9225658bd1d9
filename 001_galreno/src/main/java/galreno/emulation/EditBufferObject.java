package galreno.emulation;

import java.util.Arrays;

/**
 * An event kept in the local-edit type-ahead queue: a key (KeyEvent, mimic flag), a mouse click
 * (button, click count, position) or a wheel move (scroll type, units).
 */
public class EditBufferObject
{
	public enum Type { KEY, MOUSE, SCROLL }

	private Type type;
	/**
	 * The array is kept as given, so changing it later changes equality and the hash.
	 */
	private Object[] data;

	public EditBufferObject(Type type, Object[] data)
	{
		this.type = type;
		this.data = data;
	}

	public Type getType() {return type;}

	public Object[] getData() {return data;}

	// Events of the same type with the same data are duplicates
	public boolean equals(Object other)
	{
		if(!(other instanceof EditBufferObject)) return false;
		EditBufferObject o = (EditBufferObject)other;
		// Arrays.equals compares the elements one by one with their own equals.
		return type == o.type && Arrays.equals(data, o.data);
	}

	/**
	 * Agrees with equals: the same type and data give the same hash.
	 */
	public int hashCode() {return type.hashCode() * 31 + Arrays.hashCode(data);}
}
