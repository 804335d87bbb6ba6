/*
 * Declares a single no-argument destory method for implementing types.
 */
package v;

public interface Destoryable {
	
	void destory();
	
}
