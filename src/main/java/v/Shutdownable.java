/*
 * Extends Destoryable with a destoryNow() method that implementers must provide.
 */
package v;

public interface Shutdownable extends Destoryable {
	
	void destoryNow();
	
}
