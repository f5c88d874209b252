/*
 * Tests the osascript and osacompile Ant tasks by registering them in a fresh Project, writing
 * scripts into a temporary folder, running the tasks and checking what they leave behind. Scripts
 * record each run by appending their own name to a trace file, so tests can assert which scripts
 * ran and in what order. Compiled files are checked by their text. setUp rebuilds the project,
 * folder and trace path before every test. Error cases go through fails, which demands a
 * BuildException whose message contains a given fragment.
 */
package com.calbetor.antfarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both tasks as Ant joins them, on macOS's programs or, elsewhere, on the stand-ins in
 * stubs/ installed in /usr/bin, with os.name set to Mac OS X by the build.
 */
public class OSATasksTest {
	/**
	 * JUnit creates and deletes this folder around each test, so scripts and outputs never leak
	 * between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Project project;
	private File dir;
	private File trace;

	@Before
	public void setUp() throws IOException {
		project = new Project();
		// init sets up the project before the custom task names are added and later resolved by
		// createTask.
		project.init();
		project.addTaskDefinition("osascript", OSAScript.class);
		project.addTaskDefinition("osacompile", OSACompile.class);
		dir = tmp.newFolder("scripts");
		// Only a path is made here; the file appears once a script appends to it, so
		// trace.exists() shows whether any script ran.
		trace = new File(tmp.getRoot(), "trace");
	}

	/** Writes a script whose one shell command appends its name to the trace. */
	private File script(String name) throws IOException {
		// For example, name b.applescript gives one shell command that appends the line
		// b.applescript to the trace.
		return write(name, "do shell script \"echo " + name + " >> '" + trace + "'\"\n");
	}

	private File write(String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath());
	}

	private String[] sortedTrace() throws IOException {
		// Sorting makes the check independent of the order in which srcdir or fileset scripts are
		// run.
		String[] traced = lines(trace).toArray(new String[0]);
		Arrays.sort(traced);
		return traced;
	}

	private void fails(Task task, String message) {
		try {
			task.execute();
			// fail throws AssertionError, not BuildException, so a task that succeeds is not
			// swallowed by the catch.
			fail("no BuildException");
		} catch(BuildException e) {
			// The actual message is the assertion text, so a mismatch shows what the task
			// reported.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	private OSAScript osascript() { return (OSAScript)project.createTask("osascript"); }
	private OSACompile osacompile() { return (OSACompile)project.createTask("osacompile"); }

	/** Output beyond a pipe's buffer on stdout and stderr must not stall the run. */
	@Test(timeout = 20000)
	public void osascriptRunsSrcfile() throws IOException {
		OSAScript task = osascript();
		// Each do shell script writes 200000 bytes to stdout and to stderr, more than a pipe
		// buffer holds; the 20 second timeout turns a stall into a failure.
		task.setSrcfile(write("a.applescript", "display dialog \"skipped\"\n" +
			"do shell script \"head -c 200000 /dev/zero; head -c 200000 /dev/zero >&2\"\n" +
			"do shell script \"echo one >> '" + trace + "'\"\n" +
			"do shell script \"echo two >> '" + trace + "'\"\n"));
		task.setLanguage("AppleScript");
		task.execute();
		// Seeing one before two proves the script ran to its end, line by line.
		assertEquals(Arrays.asList("one", "two"), lines(trace));
	}

	@Test
	public void osascriptRunsSrcdirScriptsMatchingFilter() throws IOException {
		script("a.applescript");
		script("b.applescript");
		script(".hidden.applescript");
		script("c.txt");
		OSAScript task = osascript();
		task.setSrcdir(dir);
		// The hidden file and c.txt must be skipped, leaving two trace lines.
		task.setFilter(".applescript");
		task.execute();
		assertArrayEquals(new String[] {"a.applescript", "b.applescript"}, sortedTrace());
	}

	@Test
	public void osascriptRunsFilesetScripts() throws IOException {
		script("a.scpt");
		script("b.scpt");
		script("c.applescript");
		FileSet fileset = new FileSet();
		fileset.setProject(project);
		fileset.setDir(dir);
		// Only the include pattern selects scripts here, so c.applescript stays out.
		fileset.setIncludes("*.scpt");
		OSAScript task = osascript();
		task.addFileSet(fileset);
		task.execute();
		assertArrayEquals(new String[] {"a.scpt", "b.scpt"}, sortedTrace());
	}

	@Test
	public void osacompileCompilesSrcfileWithOptions() throws IOException {
		File dest = new File(tmp.getRoot(), "a.scpt");
		OSACompile task = osacompile();
		task.setSrcfile(write("a.applescript", "beep\n"));
		task.setDestfile(dest);
		task.setLanguage("AppleScript");
		task.setDataFork(true);
		task.setResourceFork("scpt:128");
		task.setType("osas");
		task.setCreator("ToyS");
		task.setExecuteOnly(true);
		task.execute();
		// The first line carries the flags in the order the setters above map them, the second the
		// source.
		assertEquals(Arrays.asList("-l AppleScript -d -r scpt:128 -t osas -c ToyS -x", "beep"),
			lines(dest));
	}

	@Test
	public void osacompileCompilesSrcdirIntoDestdir() throws IOException {
		write("a.applescript", "beep\n");
		write("b.applescript", "beep 2\n");
		write("c.txt", "beep 3\n");
		File destdir = tmp.newFolder("out");
		OSACompile task = osacompile();
		task.setSrcdir(dir);
		task.setDestdir(destdir);
		task.setFilter(".applescript");
		task.execute();
		String[] compiled = destdir.list();
		Arrays.sort(compiled);
		assertArrayEquals(new String[] {"a.applescript", "b.applescript"}, compiled);
		// With no options set, the first line is empty; the output keeps the source file name.
		assertEquals(Arrays.asList("", "beep 2"), lines(new File(destdir, "b.applescript")));
	}

	@Test
	public void tasksRefuseOtherSystems() throws IOException {
		String os = System.getProperty("os.name");
		// Set before the tasks run, and restored in finally so later tests see the build's value
		// even when an assertion fails.
		System.setProperty("os.name", "Linux");
		try {
			File script = script("a.applescript");
			OSAScript run = osascript();
			run.setSrcfile(script);
			fails(run, "only be run on OS X");
			OSACompile compile = osacompile();
			compile.setSrcfile(script);
			compile.setDestfile(new File(tmp.getRoot(), "a.scpt"));
			fails(compile, "only be run on OS X");
		} finally {
			System.setProperty("os.name", os);
		}
		// An absent trace proves neither task ran the script before refusing.
		assertFalse(trace.exists());
	}

	@Test
	public void osascriptErrors() throws IOException {
		OSAScript both = osascript();
		both.setSrcfile(script("a.applescript"));
		both.setSrcdir(dir);
		fails(both, "only one of source/srcdir");

		OSAScript missing = osascript();
		missing.setSrcfile(new File(dir, "missing.applescript"));
		fails(missing, "missing.applescript doesn't exist");

		OSAScript failing = osascript();
		failing.setSrcfile(write("fail.applescript", "do shell script \"echo boom >&2; exit 3\"\n" +
			"do shell script \"echo after >> '" + trace + "'\"\n"));
		// The script exits with 3 after writing boom to stderr, and the message must carry that
		// stderr text.
		fails(failing, "boom");
		// The second command never ran, so the run stopped at the failing line.
		assertFalse(trace.exists());
	}

	@Test
	public void osacompileErrors() throws IOException {
		File script = script("a.applescript");
		OSACompile noDestdir = osacompile();
		noDestdir.setSrcdir(dir);
		noDestdir.setDestdir(new File(tmp.getRoot(), "missing"));
		fails(noDestdir, "is not a writable directory");

		OSACompile both = osacompile();
		both.setSrcfile(script);
		both.setDestfile(new File(tmp.getRoot(), "a.scpt"));
		both.setDestdir(tmp.getRoot());
		fails(both, "only one of dest/destdir");

		OSACompile unwritable = osacompile();
		unwritable.setSrcfile(script);
		unwritable.setDestfile(new File(tmp.getRoot(), "missing/a.scpt"));
		// The parent folder does not exist, and the message must name the destination path.
		fails(unwritable, "missing/a.scpt");
	}

	@Test
	public void scriptFilterSkipsHiddenAndMatchesCaseSensitiveSuffix() {
		ScriptFilter filter = new ScriptFilter(".applescript");
		assertTrue(filter.accept(dir, "a.applescript"));
		assertFalse(filter.accept(dir, "a.AppleScript"));
		assertFalse(filter.accept(dir, ".a.applescript"));
		// A null suffix accepts any name that is not hidden.
		assertTrue(new ScriptFilter(null).accept(dir, "a.txt"));
		assertFalse(new ScriptFilter(null).accept(dir, ".a.txt"));
	}
}
