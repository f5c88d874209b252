package com.calbetor.antfarm;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Without a filter, accepts every non-hidden name; otherwise the name must also end with the
 * filter text, case-sensitively.
 */
class ScriptFilter implements FilenameFilter {
	private String filter;
	public ScriptFilter() {}
	public ScriptFilter(String filter) { this.filter = filter; }
	public boolean accept(File dir, String name) {
		File temp = new File(dir.getPath() + File.separator + name);
		if(this.filter == null) {
			return !temp.isHidden();
		} else {
			return (!temp.isHidden() && name.endsWith(this.filter));
		}
	}
}
