// Stand-in for the workflow server's copy of a project property.
package hero.interfaces;

public class BnProjectPropertyValue {

	private final String theKey;
	private String theValue;

	BnProjectPropertyValue(final String theKey, final String theValue) {
		this.theKey = theKey;
		this.theValue = theValue;
	}

	public String getTheKey() {
		return theKey;
	}

	public String getTheValue() {
		return theValue;
	}

	public void setTheValue(final String theValue) {
		this.theValue = theValue;
	}
}
