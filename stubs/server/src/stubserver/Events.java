package stubserver;

/**
 * Calls for events, their history and sign-ups (/hd/*).
 */
public class Events {
	public Events(StubServer server) {
	}
}
