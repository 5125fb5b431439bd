package stubserver;

/**
 * Calls for member levels (/viplevel/*) and payment tiers (/czdc/*).
 */
public class Levels {
	public Levels(StubServer server) {
	}
}
