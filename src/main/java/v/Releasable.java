/*
 * Declares a single no-argument release() method for implementers.
 */
package v;

public interface Releasable {
	
	void release();
	
}
