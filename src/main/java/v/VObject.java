/*
 * Declares two boolean queries, isInit() and isDestory(), for implementers.
 */
package v;

public interface VObject {
	
	boolean isInit();
	
	boolean isDestory();
	
}
