package stubserver;

/**
 * Calls for the booking grid and bookings (/cd/query2, /cd/zl).
 */
public class Rental {
	public Rental(StubServer server) {
	}
}
