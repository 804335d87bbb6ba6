/*
 * Declares a single no-argument clear method for implementing types.
 */
package v;

public interface Clearable {
	
	void clear();
	
}
