package config;

/**
 * The user's country and language, from the system properties (client.properties may set them).
 */
public final class Localizer {
	private static final Localizer instance = new Localizer();
	
	public static Localizer getInstance() {
		return instance;
	}
	
	public String getCountry() {
		return System.getProperty("user.country");
	}
	
	public String getLanguage() {
		return System.getProperty("user.language");
	}
}
