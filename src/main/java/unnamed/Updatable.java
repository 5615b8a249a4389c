/*
 * Declares a single no-argument update method that implementing classes supply.
 */
package unnamed;

public interface Updatable {

	public void update();

}
