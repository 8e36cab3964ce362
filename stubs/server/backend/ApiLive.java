// Part of the backend stand-in (see Backend): live lessons, replays and the chat room.
package backend;

public class ApiLive {
	private final Backend b;

	public ApiLive(Backend b) {
		this.b = b;
	}
}
