/*
 * Accepts names of files that are not hidden and, when a suffix was given, end with it; with a
 * null suffix, every non-hidden name passes.
 */
package com.calbetor.antfarm;

import java.io.File;
import java.io.FilenameFilter;

class ScriptFilter implements FilenameFilter {
	private String filter;
	public ScriptFilter() {}
	public ScriptFilter(String filter) { this.filter = filter; }
	public boolean accept(File dir, String name) {
		File file = new File(dir.getPath() + File.separator + name);
		if(this.filter == null) {
			return !file.isHidden();
		} else {
			return (!file.isHidden() && name.endsWith(this.filter));
		}
	}
}
