// Stand-in for the workflow server's error.
package hero.util;

public class HeroException extends Exception {

	public HeroException(final String message) {
		super(message);
	}
}
