// Stand-in for the workflow server's constants: the activity states that the stand-in uses.
package hero.interfaces;

public interface Constants {

	interface Nd {
		int INITIAL = 0;
		int READY = 1;
		int EXECUTING = 6;
		int TERMINATED = 10;
		String[] nodeStateName = { "INITIAL", "READY", null, null, null, null, "EXECUTING", null, null, null,
				"TERMINATED" };
	}
}
