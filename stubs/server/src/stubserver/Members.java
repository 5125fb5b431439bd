package stubserver;

/**
 * Calls for the venue's members (/vip/*).
 */
public class Members {
	public Members(StubServer server) {
	}
}
