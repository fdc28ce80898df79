/*
 * Checks runs the jar must refuse or abandon before changing the installation: malformed command
 * lines, an infohome already on Tomcat or below the needed fix pack, a listening server port, a
 * declined reuse of a patch number, exit at the infohome prompt, and a rollback number with no
 * backup. Each test gets its own copied installation and a snapshot in before. assertUnchanged
 * compares against that snapshot with the backup folder skipped. Refusals must exit with 255.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks that refuse a run before anything changes, and the prompts' rules. */
class RulesIT {
	@TempDir
	Path tmp;
	Installer in;
	Map<String, String> before;

	@BeforeEach
	void copy() throws Exception {
		in = new Installer(tmp);
		before = Installer.files(in.inst);
	}

	private Installer.Run install(String n) throws Exception {
		// No fix packs or conf file are passed; n is the patch number, which names the backup
		// folder backup/vpatch_n.
		return in.unix("-n", n, "-w", in.arc("webinf.jar"), "-a", in.arc("apache.zip"), "-s", in.arc("tomcat.tar.gz"));
	}

	private void assertUnchanged() throws Exception {
		assertEquals(before, Installer.files(in.inst, "apache/htdocs/infospc/backup"));
		assertFalse(Files.exists(in.inst.resolve("apache/htdocs/WEB-INF")));
	}

	@Test
	void refusesMalformedCommandLines() throws Exception {
		// Each argument list maps to the text expected after the common opening: -w with no value,
		// -r given with -w, and -n with no archives.
		Map<List<String>, String> refused = Map.of(
				List.of("-n", "1", "-w"), "Please enter the correct command \n",
				List.of("-r", "1", "-w", in.arc("webinf.jar")), "when the '-r' is used",
				List.of("-n", "1"), "when the '-n' is used");
		for (Map.Entry<List<String>, String> e : refused.entrySet()) {
			Installer.Run run = in.unix(e.getKey().toArray(new String[0]));
			assertEquals(255, run.exit(), e.getKey().toString());
			assertTrue(run.out().startsWith("Please enter the correct command") && run.out().contains(e.getValue()), run.out());
		}
		assertUnchanged();
	}

	@Test
	void stopsOnAnInstallationItCannotPatch() throws Exception {
		Path conf = in.infohome().resolve("Universal.conf"), version = in.infohome().resolve("Version.html");
		// Appending usetomcat=true makes the infohome look switched already, which is reported
		// after the confirmation; the conf is written back before the second run so only the
		// version check can fire.
		Files.writeString(conf, before.get("apache/htdocs/infospc/Universal.conf") + "usetomcat=true\n");
		Installer.Run run = install("1").answer("do you want to continue?", "Y").expect("Your product is for Tomcat already.");
		assertEquals(255, run.exit());
		Files.writeString(conf, before.get("apache/htdocs/infospc/Universal.conf"));
		Files.writeString(version, before.get("apache/htdocs/infospc/Version.html").replace("2.2.0.5_", "2.2.0.3_"));
		run = install("1").answer("do you want to continue?", "Y").expect("fix pack 2.2.0.4 or higher.");
		assertEquals(255, run.exit());
		Files.writeString(version, before.get("apache/htdocs/infospc/Version.html"));
		assertUnchanged();
		// Both refusals come before any backup folder is made.
		assertFalse(Files.exists(in.infohome().resolve("backup")));
	}

	@Test
	void stopsWhileTheServerIsRunning() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Path conf = in.infohome().resolve("Universal.conf");
			// Port 0 lets the OS pick a free port, and the server port in Universal.conf is
			// replaced by it, so the run finds a listener there; before is retaken because the
			// conf changed.
			Files.writeString(conf, before.get("apache/htdocs/infospc/Universal.conf").replace("6995", "" + server.getLocalPort()));
			before = Installer.files(in.inst);
			// No prompt is answered: the running-server check fires before the confirmation.
			Installer.Run run = install("1").expect("Please exit all Reporter applications and then shut down Reporter Server.");
			assertEquals(255, run.exit(), run.out());
		}
		assertUnchanged();
	}

	@Test
	void anExistingPatchNumberDeclinedInstallsNothing() throws Exception {
		Path old = Files.createDirectories(in.infohome().resolve("backup/vpatch_5")).resolve("backuppath.txt");
		Files.writeString(old, "kept\n");
		// An empty answer to the existing-number prompt declines it; the run then exits 0 without
		// starting, and the old backuppath.txt keeps its content.
		Installer.Run run = install("5").answer("do you want to continue?", "Y").answer("' has existed", "");
		assertEquals(0, run.exit(), run.out());
		assertFalse(run.out().contains("Starting install"), run.out());
		assertUnchanged();
		assertEquals("kept\n", Files.readString(old));
	}

	@Test
	void asksAgainForAMistypedInfohomeAndExitEndsTheRun() throws Exception {
		// subList(1, 4) drops -DINFOHOME, so the run asks for it; a missing folder is reported and
		// asked for again, and exit at the confirmation ends with 255 while still leaving
		// rollback.txt.
		Installer.Run run = in.start(in.unixProps().subList(1, 4), null, "-n", "1", "-w", in.arc("webinf.jar"))
				.answer("Please enter the physical path to the infospc directory", tmp.resolve("nowhere").toString())
				.expect("nowhere   directory does not exist")
				.answer("Please enter the physical path to the infospc directory", in.infohome().toString())
				.answer("is '" + in.infohome() + "',\n do you want to continue?", "exit");
		assertEquals(255, run.exit());
		assertTrue(Files.exists(in.work.resolve("rollback.txt")));
		assertUnchanged();
	}

	@Test
	void asksForAnotherNumberWhenNoBackupHasIt() throws Exception {
		// Neither 9 nor 8 has a backup, so each brings another prompt, and exit ends the run
		// before any rollback starts.
		Installer.Run run = in.unix("-r", "9").answer("do you want to continue?", "").answer("(C)ontinue", "C")
				.answer("The patch with the number of '9' doesn't exist", "8")
				.answer("The patch with the number of '8' doesn't exist", "exit");
		assertEquals(255, run.exit());
		assertFalse(run.out().contains("Starting rollback"), run.out());
		assertUnchanged();
	}
}
