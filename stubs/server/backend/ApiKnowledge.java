// Part of the backend stand-in (see Backend): knowledge points, marking, explanations, the unit e-book.
package backend;

public class ApiKnowledge {
	private final Backend b;

	public ApiKnowledge(Backend b) {
		this.b = b;
	}
}
