/*
 * Holds the role names as shared string constants, each spelled with the ROLE_ prefix, so every
 * check and grant uses one identical spelling.
 */
package cc.catalysts.cp.annotations;

public final class Authorities {

	public static final String Administrator = "ROLE_ADMINISTRATOR";

	public static final String ImpersonationPlugin = "ROLE_IMPERSONATIONPLUGIN";

	public static final String Plugin = "ROLE_PLUGIN";

	public static final String Superuser = "ROLE_SUPERUSER";

	public static final String Anonymous = "ROLE_ANONYMOUS";

	public static final String Authenticated = "ROLE_AUTHENTICATED";

	public static final String Monitor = "ROLE_MONITOR";

}
