package util;

/**
 * Builds the file name filters of selection and exclude patterns (see PatternFilter).
 */
public final class FileFilterBuilder {
	
	/**
	 * @param mode 3 filters the entries of a folder listing: folders always pass
	 */
	public PatternFilter build(String pattern, int mode) {
		// Each call builds a new filter; the mode is passed on unchanged.
		return new PatternFilter(pattern, mode);
	}
}
