package stubserver;

/**
 * Calls for the venue's goods, sales and the shared barcode catalogue (/cgCommod/*, /commod/query).
 */
public class Goods {
	public Goods(StubServer server) {
	}
}
