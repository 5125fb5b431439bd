package stubserver;

/**
 * Calls for the venue's details and settlement accounts (/cgd/*).
 */
public class Venue {
	public Venue(StubServer server) {
	}
}
