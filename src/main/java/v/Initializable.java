/*
 * Adds a no-argument init method to Destoryable, so implementers also provide destory.
 */
package v;

public interface Initializable extends Destoryable {
	
	void init();
	
}
