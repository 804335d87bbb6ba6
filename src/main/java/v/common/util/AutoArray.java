/*
 * Holds an Object array that set() enlarges on demand, while get() and opt() read slots by index.
 */
package v.common.util;

import java.util.Arrays;

/**
 * 按需自动增长的数组，非线程安全。
 */
public final class AutoArray<T> {
	
	private final int increment;
	private Object[] array;
	
	public AutoArray(int size, int increment) {
		this.array = new Object[size];
		this.increment = increment;
	}
	
	public final int length() {
		return array.length;
	}
	
	public final T get(int i) {
		return (T) array[i];
	}
	
	public final T opt(int i) {
		return i < array.length ? (T) array[i] : null;
	}
	
	public final void set(int i, T value) {
		// Grows to max(i + 1, length + increment): with length 4 and increment 8, set(5) gives 12
		// slots and set(20) gives 21.
		if (i >= array.length)
			array = Arrays.copyOf(array, Math.max(i + 1, array.length + increment));
		array[i] = value;
	}
}
