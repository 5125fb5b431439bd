package stubserver;

/**
 * Calls for place types (/cdlx/query) and places (/cd/query, add, update, del).
 */
public class Places {
	public Places(StubServer server) {
	}
}
