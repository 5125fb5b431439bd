package stubserver;

/**
 * Calls for the venue's staff and their menus (/staff/*).
 */
public class Staff {
	public Staff(StubServer server) {
	}
}
