package logging;

import org.apache.log4j.PatternLayout;

/**
 * The layout of the client's log files: a log4j pattern layout.
 */
public class LogPatternLayout extends PatternLayout {

	/**
	 * The pattern goes unchanged to log4j's PatternLayout.
	 */
	public LogPatternLayout(String pattern) {
		super(pattern);
	}
}
