// Stand-in for the workflow server's copy of an activity property; the stand-in's properties don't propagate.
package hero.interfaces;

public class BnNodePropertyValue extends BnProjectPropertyValue {

	BnNodePropertyValue(final String theKey, final String theValue) {
		super(theKey, theValue);
	}

	public boolean getPropagate() {
		return false;
	}
}
