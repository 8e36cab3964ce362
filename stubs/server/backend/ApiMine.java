// Part of the backend stand-in (see Backend): my courses, the personal centre, settings, messages, study history, reports and rebates.
package backend;

public class ApiMine {
	private final Backend b;

	public ApiMine(Backend b) {
		this.b = b;
	}
}
