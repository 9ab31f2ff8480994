package util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A file name filter built by FileFilterBuilder from a pattern text: masks separated by "|",
 * where * stands for any run of characters and ? for one; a mask that starts with "^" only needs
 * to match the start of the name. Case is ignored. A name is accepted when it matches a mask.
 * In mode 3 (listing a folder's files) folders always pass, and a blank pattern accepts every
 * file; in other modes a blank pattern accepts nothing. In mode 2 (a selection filter applied
 * to each entry of a backup) folders pass as well. An empty name stands for the entry dir
 * itself.
 */
public final class PatternFilter implements FilenameFilter {
	private final List<Pattern> masks = new ArrayList<Pattern>();
	private final int mode;
	
	PatternFilter(String pattern, int mode) {
		this.mode = mode;
		if (pattern == null)
			return;
		// Empty masks, such as from "a||b" or a lone "^", are skipped.
		for (String mask : pattern.split("\\|")) {
			mask = mask.trim();
			boolean prefix = mask.startsWith("^");
			if (prefix)
				mask = mask.substring(1);
			if (mask.length() == 0)
				continue;
			StringBuilder regex = new StringBuilder();
			for (char c : mask.toCharArray()) {
				if (c == '*')
					regex.append(".*");
				else if (c == '?')
					regex.append('.');
				else
					regex.append(Pattern.quote(String.valueOf(c)));
			}
			// matches() needs the whole name. The added ".*" makes "^rep" accept "report.txt".
			if (prefix)
				regex.append(".*");
			// DOTALL lets * and ? match line breaks in names too.
			masks.add(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
		}
	}
	
	@Override
	public boolean accept(File dir, String name) {
		// With an empty name, the directory checks below test dir itself.
		File entry = name.length() == 0 ? dir : new File(dir, name);
		// This comes before the folder check, so a blank pattern in mode 3 accepts files as well.
		if (mode == 3 && masks.isEmpty())
			return true;
		if ((mode == 3 || mode == 2) && entry.isDirectory())
			return true;
		String entryName = name.length() == 0 ? dir.getName() : name;
		for (Pattern mask : masks) {
			if (mask.matcher(entryName).matches())
				return true;
		}
		return false;
	}
}
