package cc.catalysts.eeuro.shared.resources;

/**
 * This class contains error constants that are intended to be used by the partner app
 */
public final class PartnerClientErrorConstants {

	public static final int STARTUP_RESPONSE = -9999;
	public static final int ISSUER_MISSING = -1;
	public static final int NOT_AUTHENTICATED = -2;
	public static final int NOT_ENOUGH_CREDITS = -3;
	
	public static final int UNKNOWN_ERROR = -4;

	
	private PartnerClientErrorConstants() {
		// prevent instantiation
	}

}
