/*
 * Drives two installs that fail partway, one with a Tomcat archive lacking conf/server.xml and one
 * with a web server archive lacking cgi-bin. Each test copies a fresh installation into the JUnit
 * temp folder, then hands the two archive paths to failingInstall. failingInstall snapshots file
 * contents, runs the jar with patch number 2, answers the confirmation and checks the tree
 * afterwards. The servlet-engine test also compares POSIX permission strings taken by modes before
 * and after.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A step that fails rolls the install back by itself, and no further than the steps that ran. */
class FailingStepIT {
	@TempDir
	Path tmp;

	/** Runs -n with the given web server and Tomcat archives; the install must fail and undo itself. */
	private void failingInstall(Installer in, String apacheArchive, String tomcatArchive) throws Exception {
		// The snapshot comes before the run; afterwards the backup folder is skipped, so whatever
		// the run leaves there does not count as a change.
		Map<String, String> before = Installer.files(in.inst);
		Installer.Run run = in.unix("-n", "2", "-w", in.arc("webinf.jar"), "-a", apacheArchive, "-s", tomcatArchive,
				"-fptomcat1", in.arc("fp1.tar.gz"));
		run.answer("do you want to continue?", "Y");
		// Any nonzero exit passes here, whereas RulesIT pins refusals to 255.
		assertNotEquals(0, run.exit());
		assertTrue(run.out().contains("The setup process is not completed"), run.out());
		assertEquals(before, Installer.files(in.inst, "apache/htdocs/infospc/backup"));
		assertFalse(Files.exists(in.inst.resolve("apache/htdocs/WEB-INF")));
		assertFalse(Files.exists(in.infohome().resolve("added")));
		// The failed run leaves rollback.txt in its working folder; UnixInstallIT checks that a
		// successful run leaves none.
		assertTrue(Files.exists(in.work.resolve("rollback.txt")));
	}

	@Test
	void aTomcatArchiveWithoutServerXmlIsRolledBack() throws Exception {
		Installer in = new Installer(tmp);
		failingInstall(in, in.arc("apache.zip"), in.zip("tomcat", "tomcat-bad.zip", "conf/server.xml").toString());
		assertFalse(Files.exists(in.inst.resolve("tomcat")));
	}

	@Test
	void aFailingWebServerStepLeavesTheServletEngineAlone() throws Exception {
		Installer in = new Installer(tmp);
		Path jrun = in.inst.resolve("jrun");
		// The readme gets a fixed mode first, so the snapshot starts from known rights rather than
		// whatever the copy produced.
		Files.setPosixFilePermissions(jrun.resolve("servlets/readme.txt"), PosixFilePermissions.fromString("rw-r--r--"));
		Map<String, String> modes = modes(jrun);
		failingInstall(in, in.zip("apache", "apache-bad.zip", "cgi-bin").toString(), in.arc("tomcat.tar.gz"));
		assertEquals(modes, modes(jrun));
	}

	/**
	 * Unlike Installer.files, this keeps folders too, with root itself under the empty string,
	 * each mapped to a string such as rw-r--r--; sorted keys make a failing assertEquals readable.
	 */
	private static Map<String, String> modes(Path root) throws Exception {
		Map<String, String> m = new TreeMap<>();
		try (Stream<Path> s = Files.walk(root)) {
			for (Path p : (Iterable<Path>) s::iterator)
				m.put(root.relativize(p).toString(), PosixFilePermissions.toString(Files.getPosixFilePermissions(p)));
		}
		return m;
	}
}
