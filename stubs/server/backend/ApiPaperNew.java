// Part of the backend stand-in (see Backend): practice with the new engine: papers, answers, hand-in, reports, analysis.
package backend;

public class ApiPaperNew {
	private final Backend b;

	public ApiPaperNew(Backend b) {
		this.b = b;
	}
}
