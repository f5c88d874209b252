package com.calbetor.antfarm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/** This task uses the OS X osascript utility to run AppleScript and
* OSAScript files.
*
* Example:
* <pre> &lt;taskdef name="osascript" classname="com.calbetor.antfarm.OSAScript"/&gt;
* &lt;target name="BuildMyProject"&gt;
*   &lt;osascript srcfile="/path/to/my/script.scpt"/&gt;
* &lt;/target&gt;
* </pre>
* 
* Attributes:
*   <b>srcfile:</b> The path to the source script (optional, if srcdir or fileset is specified)
*   <b>srcdir:</b> The path to a directory of source scripts (optional, if fileset or srcfile is specified)
*   <b>language:</b> The optional name of the scripting language to be used, for example, JavaScript
*   <b>filter:</b> A String used to filter out scripts based on file extension when srcdir attribute is used.
*				   Optional, defaults to no filtering so all files in target directory are selected (except hidden scripts)
*
*
* @see ScriptFilter
*/
public class OSAScript extends Task {
	private File source;
	private File srcdir;
	private String filter;
	private String language;
	private FileSet fileset;

	public OSAScript() { this.taskName = "osascript"; }

	/**
	 * Runs one script and waits for it to finish. A nonzero exit raises BuildException with its
	 * stderr text.
	 */
	private void osascript(File path)
		throws IOException, InterruptedException, FileNotFoundException, BuildException {
		if(!path.exists()) {
			throw new FileNotFoundException("File "+ path.getPath() +
				" doesn't exist");
		}
		ArrayList<String> cmd = new ArrayList<String>();
		int i = 0;
		// The absolute path means PATH is not searched.
		cmd.add(i++, "/usr/bin/osascript");
		if(this.language != null) {
			cmd.add(i++, "-l");
			cmd.add(i++, this.language);
		}
		// The script path goes last, after the optional -l pair.
		cmd.add(i, path.getPath());
		String[] cmdArray = new String[cmd.size()];
		for(i = 0; i < cmdArray.length; i++) {
			cmdArray[i] = cmd.get(i);
			// Uses print without a newline, so the command and the "Executing" message share one
			// console line.
			System.out.print(cmdArray[i] +" ");
		}
		System.out.println("Executing OSAScript "+ path.getPath());
		// stdout is never shown, so it goes to /dev/null; stdin is closed at once.
		Process result = new ProcessBuilder(cmdArray).redirectOutput(new File("/dev/null")).start();
		result.getOutputStream().close();
		// stderr is read to its end before waiting, so a full pipe can't stall the program.
		BufferedReader err = new BufferedReader(
			new InputStreamReader(result.getErrorStream()));
		String line;
		String error = "";
		while((line = err.readLine()) != null) {
			error += line +"\n";
		}
		err.close();
		result.waitFor();
		if(result.exitValue() != 0) {
			throw new BuildException(error);
		}
	}

	public void execute() throws BuildException {
		String os = System.getProperty("os.name");	
		if(os != null && os.equals("Mac OS X")) {
			try {
				// Precedence is srcfile, then srcdir, then fileset; a fileset is ignored when
				// either attribute is set. Only srcfile with srcdir is rejected.
				if(this.source != null) {
					if(this.srcdir == null) {
						osascript(this.source);
					} else {
						throw new BuildException("only one of source/srcdir can be included");
					}
				} else if(this.srcdir != null) {
					if(this.srcdir.isDirectory() && this.srcdir.canRead()) {
						// Scripts run in place, and no destination directory is involved.
						ScriptFilter filter = new ScriptFilter(this.filter);
						String[] scripts = this.srcdir.list(filter);
						// The first failing script stops the remaining ones.
						for(int i = 0; i < scripts.length; i++) {
							osascript(new File(this.srcdir.getPath() + File.separator + scripts[i]));
						}
					} else {
						throw new BuildException("File "+ this.srcdir.getPath() +
							" is not a readable directory");
					}
				} else if(this.fileset != null) {
					FileScanner scanner = this.fileset.getDirectoryScanner(getProject());
					String[] scripts = scanner.getIncludedFiles();
					for(int i = 0; i < scripts.length; i++) {
						// included file names are relative to the fileset's base directory
						osascript(new File(scanner.getBasedir(), scripts[i]));
					}
				} else {
					throw new BuildException("either srcfile or srcdir attribute must be set");
				}
			} catch(Exception e) {
				// Every failure reaches Ant as a BuildException with only the message kept.
				throw new BuildException(e.getMessage());
			}
		} else {
			throw new BuildException("osascript task can only be run on OS X");
		}
	}
	public void setSrcfile(File path) { this.source = path; }
	public void addFileSet(FileSet fileset) { this.fileset = fileset; }
	public void setSrcdir(File path) { this.srcdir = path; }
	public void setFilter(String filter) { this.filter = filter; }
	public void setLanguage(String language) {
		this.language = language;
	}
}
