/*
 * Reads the processor count once at class load and stores twice that value too.
 */
package v;

public final class VContext {
	
	public static final int CORE_NUM = Runtime.getRuntime().availableProcessors();
	public static final int CORE_NUM_DOUBLE = CORE_NUM * 2;
	
}
