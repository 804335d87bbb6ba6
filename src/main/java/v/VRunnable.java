/*
 * A Runnable with an extra cause method that accepts a Throwable.
 */
package v;

public interface VRunnable extends Runnable {
	
	void cause(Throwable e);
	
}
