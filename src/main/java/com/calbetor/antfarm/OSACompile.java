/*
 * Compiles AppleScript sources for Ant by running /usr/bin/osacompile once per script file.
 * execute checks the platform and chooses either a single source file or the matching scripts in a
 * source directory. For each file, osacompile builds an argument list from the attributes set
 * through the setters, runs the tool and turns a nonzero exit into an error carrying the tool's
 * stderr text. Every failure reaches Ant as a BuildException.
 */
package com.calbetor.antfarm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class OSACompile extends Task {
	private File source;
	private File srcdir;
	private File dest;
	private File destdir;
	private String creator;
	private String type;
	private String language;
	private String filter;
	private String resourceFork;
	private boolean executeOnly;
	private boolean dataFork;

	public OSACompile() { this.taskName = "osacompile"; }

	private void osacompile(File script)
		throws IOException, InterruptedException, FileNotFoundException, BuildException {
		// Checking here gives a clear message for a missing file instead of the tool's own stderr.
		if(!script.exists()) {
			throw new FileNotFoundException("File "+ script.getPath() +
				" doesn't exist");
		}
		ArrayList<String> cmd = new ArrayList<String>();
		// i is always the list size, so each add appends and the options stay ahead of the script
		// path, which is added last.
		int i = 0;
		cmd.add(i++, "/usr/bin/osacompile");
		if(this.language != null) {
				cmd.add(i++, "-l");
				cmd.add(i++, this.language);
		}
		// Exactly one of dest and destdir must be set; with neither or both, the else branch
		// throws.
		if(this.dest != null && this.destdir == null) {
			cmd.add(i++, "-o");
			cmd.add(i++, dest.getPath());
		} else if(this.destdir != null && this.dest == null) {
			// The output keeps the script's own file name, extension included: destdir "out" and
			// script "src/a.applescript" give "out/a.applescript".
			cmd.add(i++, "-o");
			cmd.add(i++, this.destdir.getPath() + File.separator +
				script.getName());
		} else {
			throw new BuildException("only one of dest/destdir can be " +
				"included");
		}
		// Boolean attributes add a bare flag, while string attributes add a flag followed by its
		// value, and only when they are set.
		if(this.dataFork) {
			cmd.add(i++, "-d");
		}
		if(this.resourceFork != null) {
			cmd.add(i++, "-r");
			cmd.add(i++, this.resourceFork);
		}
		if(this.type != null) {
			cmd.add(i++, "-t");
			cmd.add(i++, this.type);
		}
		if(this.creator != null) {
			cmd.add(i++, "-c");
			cmd.add(i++, this.creator);
		}
		if(this.executeOnly) {
			cmd.add(i++, "-x");
		}
		cmd.add(i, script.getPath());
		System.out.println("Compiling OSAScript "+ script.getPath());
		String[] cmdArray = new String[cmd.size()];
		for(i = 0; i < cmd.size(); i++) {
			cmdArray[i] = cmd.get(i);
		}
		// The array form starts the program without a shell, so spaces in paths need no quoting.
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
		// The collected stderr becomes the message, which execute passes on inside a
		// BuildException.
		if(result.exitValue() != 0) {
			throw new IOException(error);
		}
	}

	public void execute() throws BuildException {
		// Only an os.name of exactly "Mac OS X" passes; any other value, or none, reaches the
		// final else.
		String os = System.getProperty("os.name");	
		if(os != null && os.equals("Mac OS X")) {
			try {
				if(this.source != null) {
					if(this.srcdir == null) {
						osacompile(this.source);
					} else {
						throw new BuildException("only one of source/srcdir " +
							"can be included");
					}
				} else if(this.srcdir != null) {
					if(this.srcdir.isDirectory() && this.srcdir.canRead()) {
						// Directory mode also needs an existing writable destdir, and because
						// osacompile rejects dest together with destdir, destfile must stay unset
						// here.
						if(this.destdir != null && this.destdir.isDirectory() && this.destdir.canWrite()) {
							ScriptFilter filter = new ScriptFilter(this.filter);
							// The names are bare, so each is joined to srcdir's path; scripts run
							// in the order File.list returns them, and the first failure ends the
							// loop.
							String[] scripts = this.srcdir.list(filter);
							for(int i = 0; i < scripts.length; i++) {
								osacompile(new File(this.srcdir.getPath() + File.separator + scripts[i]));
							}
						} else {
							throw new BuildException("File "+ this.destdir +
								" is not a writable directory");
						}
					} else {
						throw new BuildException("File "+ this.srcdir.getPath() +
							" is not a readable directory");
					}
				} else {
					throw new BuildException("either srcfile or srcdir " +
						"attribute source must be provided");
				}
			} catch(Exception e) {
				throw new BuildException(e.getMessage());
			}
		} else {
			throw new BuildException("This task can only be run on OS X");
		}
	}
	public void setDataFork(boolean dataFork) { this.dataFork = dataFork; }
	public void setSrcdir(File srcdir) { this.srcdir = srcdir; }
	public void setDestdir(File destdir) { this.destdir = destdir; }
	/**
	 * Ant maps attribute names to these setters, so the srcfile attribute fills source and
	 * destfile fills dest.
	 */
	public void setSrcfile(File script) { this.source = script; }
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setDestfile(File dest) { this.dest = dest; }
	public void setType(String type) { this.type = type; }
	public void setCreator(String creator) { this.creator = creator; }
	public void setResourceFork(String resourceFork) { this.resourceFork = resourceFork; }
	public void setFilter(String filter) { this.filter = filter; }
	public void setExecuteOnly(boolean executeOnly) { this.executeOnly = executeOnly; }
}
