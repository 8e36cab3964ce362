// Part of the backend stand-in (see Backend): video lessons, definitions, the offline cache.
package backend;

public class ApiVideo {
	private final Backend b;

	public ApiVideo(Backend b) {
		this.b = b;
	}
}
