package stubserver;

/**
 * Calls for expenses and their categories (/zc/*, /zclb/query).
 */
public class Expenses {
	public Expenses(StubServer server) {
	}
}
