// Part of the backend stand-in (see Backend): questions and answers on a question: comments, replies, my questions.
package backend;

public class ApiComment {
	private final Backend b;

	public ApiComment(Backend b) {
		this.b = b;
	}
}
