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
		// This is null when the property is not set.
		return System.getProperty("user.country");
	}
	
	public String getLanguage() {
		return System.getProperty("user.language");
	}
	
	/**
	 * @return the name a branded build gives the word (the property named after the word), or the
	 *         word itself
	 */
	public String translate(String text) {
		// A word with no property of its name comes back unchanged.
		return getProperties().getProperty(text, text);
	}
	
	/**
	 * @return the default server URL (property syncribox.server.url), or the given value
	 */
	public String getDefaultValue(String defaultValue) {
		// The argument is used only when syncribox.server.url is not set.
		return getProperties().getProperty("syncribox.server.url", defaultValue);
	}
	
	/**
	 * @return the settings localizing the client: the system properties (client.properties adds
	 *         to them)
	 */
	public java.util.Properties getProperties() {
		// These are the JVM's live system properties, not a copy, so a change made through them
		// affects the whole process.
		return System.getProperties();
	}
}
