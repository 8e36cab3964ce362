// Part of the backend stand-in (see Backend): practice with the classic engine: units, papers, answers, hand-in, reports, wrong/favourite/note books.
package backend;

public class ApiPractice {
	private final Backend b;

	public ApiPractice(Backend b) {
		this.b = b;
	}
}
