/*
 * Runs the installer's Windows branch on this host: windows starts WindowsLauncher with
 * stubs/windows/bin leading PATH, its own user.home, and the install locations given as -D
 * properties. Test 1 installs into tmp/both with every answer Y and records the Tomcat service
 * name from cmd.log. Test 2 rolls that install back and checks the logged service commands against
 * the name, so both share the static in and service and depend on OrderAnnotation. Test 3 uses a
 * separate installation under tmp/neither, answers N, and rolls it back at once.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The Windows branch, through the stand-in launcher and command interpreter; the first install is rolled back after. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowsIT {
	@TempDir
	static Path tmp;
	static Installer in;
	/** The Tomcat service's name, as the first install's batch gives it. */
	static String service;

	private static Installer.Run windows(Installer in, String... args) throws Exception {
		// createDirectories does nothing for existing folders, so later runs on one Installer
		// reuse them, but the empty permission set is applied again each time.
		Path home = Files.createDirectories(in.work.resolve("home"));
		Files.setPosixFilePermissions(Files.createDirectories(home.resolve("closed")), Set.of()); // a folder the start-menu search cannot list
		Files.copy(Path.of("shortcut"), in.work.resolve("shortcut"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// A non-null PATH prefix is also what makes start choose WindowsLauncher and, when running
		// as root, drop its override of file rights.
		return in.start(List.of("-Duser.home=" + home, "-DINFOHOME=" + in.infohome(), "-DAPACHE_HOME=" + in.inst.resolve("apache"),
				"-DTOMCAT_HOME=" + in.inst.resolve("tomcat"), "-DJRUN_HOME=" + in.inst.resolve("jrun")),
				Installer.STUBS.resolve("windows/bin").toString(), args);
	}

	/** Answers an install's prompts: web server present, Tomcat as a service, remove the old engine and is it a service. */
	private static Installer.Run install(Installer in, String apache, String tomcatService, String removeOld, String... oldService)
			throws Exception {
		// Prompts are answered in the order the run prints them; expect only looks past text
		// already matched, so a repeated prompt text such as the confirmation matches its next
		// occurrence.
		Installer.Run run = windows(in, "-n", "1", "-w", in.arc("webinf.jar"), "-a", in.arc("apache-nt.zip"), "-s", in.arc("tomcat.tar.gz"))
				.answer("do you want to continue?", "Y").answer("Have you already installed Apache", apache).answer("(C)ontinue", "C")
				.answer("install Tomcat as a service?", tomcatService).answer("un-install JRun 3.0?", removeOld);
		// Test 1 removes the old engine and passes one service answer; test 3 declines removal and
		// passes none.
		for (String a : oldService) run.answer("installed as a service?", a);
		// The start-menu prompt gets the installation's startmenu folder, and a second
		// confirmation follows it.
		run.answer("located in start menu. For example", in.inst.resolve("startmenu").toString()).answer("do you want to continue?", "Y");
		assertEquals(0, run.exit(), run.out());
		assertTrue(run.out().endsWith("Install successfully!\n"), run.out());
		return run;
	}

	private static Installer.Run rollback(Installer in) throws Exception {
		Installer.Run run = windows(in, "-r", "1").answer("do you want to continue?", "Y").answer("(C)ontinue", "C");
		assertEquals(0, run.exit(), run.out());
		assertTrue(run.out().endsWith("Rollback successfully!\n"), run.out());
		// The tree is compared with the unmodified stubs/installation, which every Installer
		// copies, rather than with a snapshot, because the tests take none.
		assertEquals(before(), Installer.files(in.inst, "apache/htdocs/infospc/backup"));
		for (String gone : List.of("tomcat", "apache/htdocs/WEB-INF", "startmenu/Tomcat 5.5", "apache/modules"))
			assertFalse(Files.exists(in.inst.resolve(gone)), gone);
		return run;
	}

	private static Map<String, String> before() throws Exception {
		return Installer.files(Installer.STUBS.resolve("installation"));
	}

	@Test
	@Order(1)
	void installsWithTheWebServerAndBothServices() throws Exception {
		in = new Installer(tmp.resolve("both"));
		install(in, "Y", "Y", "Y", "Y");
		Path infohome = in.infohome(), tomcat = in.inst.resolve("tomcat"), jrun = in.inst.resolve("jrun"),
				menu = in.inst.resolve("startmenu"), vpatch = infohome.resolve("backup/vpatch_1");
		String old = before().get("apache/conf/httpd.conf");
		// Everything from '# JRun Settings' to the end of httpd.conf is replaced by a Tomcat
		// block. The block loads mod_jk and mounts .jsp, servlet and examples paths on ajp13, with
		// the workers file and log under tomcat.
		assertEquals(old.substring(0, old.indexOf("# JRun Settings")) + "#\n# Tomcat Settings\n#\n"
				+ "LoadModule jk_module modules/mod_jk-apache-2.0.59.so\n<IfModule mod_jk.c>\n"
				+ "JkWorkersFile \"" + tomcat + "/conf/infospc_workers.properties\"\nJkLogFile  \"" + tomcat + "/logs/mod_jk.log\"\n"
				+ "JkLogLevel error\nJkMount /*.jsp ajp13\nJkMount /servlet/* ajp13\nJkMount /examples/* ajp13\n</IfModule>\n"
				+ "# Tomcat Settings end", Files.readString(in.inst.resolve("apache/conf/httpd.conf")));
		assertEquals(old, Files.readString(vpatch.resolve("apache/conf/httpd.conf")));
		assertTrue(Files.exists(in.inst.resolve("apache/modules/mod_jk-apache-2.0.59.so")));
		String web = Files.readString(in.inst.resolve("apache/htdocs/WEB-INF/web.xml"));
		assertTrue(web.contains(">2122<") && web.contains(">8082<"), web);
		// Paths after the infohome use backslashes, and PR_CLASSPATH lists packages and then the
		// i18n taglib jar, separated by a semicolon.
		assertTrue(Files.readString(tomcat.resolve("bin/setclasspath.bat")).contains("\nset JRE_HOME=" + infohome + "\\tools\\jre\n"));
		assertTrue(Files.readString(tomcat.resolve("bin/service.bat"))
				.contains("\nset PR_CLASSPATH=" + infohome + "\\packages;" + infohome + "\\packages\\taglibs-i18n.jar\n"));
		assertTrue(Files.readString(tomcat.resolve("util/Apache_TomcatConnector/ApacheConnectTomcat.bat")).contains("\ncopy " + infohome + "\\conf"));
		assertTrue(Files.readString(tomcat.resolve("conf/infospc_workers.properties")).contains("\nworker.ajp13.host=localhost\n"));
		// The Windows backuppath.txt adds tomcatIsService and jrunIsService lines, and
		// startreporterPath is the start-menu folder rather than reporter/bin.
		assertEquals("tomcatPath=" + tomcat + "\ntomcatIsService=true\napachePath=" + in.inst.resolve("apache") + "\njrunPath=" + jrun
				+ "\njrunIsService=true\nstartreporterPath=" + menu + "\nWEBINFPath=" + in.inst.resolve("apache/htdocs/WEB-INF") + "\n",
				Files.readString(vpatch.resolve("backuppath.txt")));
		assertFalse(Files.exists(menu.resolve("JRun 3.0")));
		assertTrue(Files.isDirectory(menu.resolve("Tomcat 5.5")));
		// The old engine's start-menu folder moves to vpatch_1/startreporter, while a Tomcat 5.5
		// folder is created in the menu.
		assertEquals(before().get("startmenu/JRun 3.0/Stop JRun.lnk"), Files.readString(vpatch.resolve("startreporter/JRun 3.0/Stop JRun.lnk")));
		assertFalse(Files.exists(jrun));
		String log = Files.readString(in.work.resolve("cmd.log"));
		// cmd.log in the working folder begins each logged call with '== ' and the batch name. The
		// first call installs Tomcat as a service, and the rest of that line is taken as its name:
		// 'service.bat install abc' followed by a newline gives abc.
		String install = "== service.bat\nPUSHD " + tomcat + "/bin\nservice.bat install ";
		assertTrue(log.startsWith(install), log);
		service = log.substring(install.length(), log.indexOf('\n', install.length()));
		assertTrue(service.matches("\\S+"), log);
		// After the Tomcat install come the two JRun service removals, admin before default, and
		// then the shortcut batch.
		assertTrue(log.startsWith(install + service + "\n== service.bat\n" + jrun + "/bin/jrun.exe  -remove \"JRun Admin Server\" -quiet\n"
				+ "== service.bat\n" + jrun + "/bin/jrun.exe  -remove \"JRun Default Server\" -quiet\n== newShortcut.bat\n"), log);
		assertTrue(log.contains("\nset LNKDIR=" + menu + "/Tomcat 5.5\nset BINDIR=" + tomcat + "/bin/\n"), log);
		// The log is deleted so that test 2 sees only the rollback's calls.
		Files.delete(in.work.resolve("cmd.log"));
	}

	@Test
	@Order(2)
	void rollsBackTheServicesAndStartMenu() throws Exception {
		rollback(in);
		Path tomcat = in.inst.resolve("tomcat"), jrun = in.inst.resolve("jrun");
		// Rollback undoes the calls in reverse: the JRun services are installed again, default
		// before admin, and then the Tomcat service is removed under the name test 1 recorded.
		assertEquals("== service.bat\n" + jrun + "/bin/jrun.exe -install \"JRun Default Server\" default " + jrun + "/lib\n"
				+ "== service.bat\n" + jrun + "/bin/jrun.exe -install \"JRun Admin Server\" admin " + jrun + "/lib\n"
				+ "== service.bat\nPUSHD " + tomcat + "/bin\nservice.bat remove " + service + "\n",
				Files.readString(in.work.resolve("cmd.log")));
	}

	@Test
	@Order(3)
	void leavesTheOldEngineAndNoWebServerAlone() throws Exception {
		Installer in = new Installer(tmp.resolve("neither"));
		// N for the web server, the Tomcat service and removal of the old engine, so no service
		// answer is passed.
		install(in, "N", "N", "N");
		Path vpatch = in.infohome().resolve("backup/vpatch_1");
		// Declined parts are written to backuppath.txt as these markers in place of paths.
		assertTrue(Files.readString(vpatch.resolve("backuppath.txt")).contains("\napachePath=NO_APACHE2059\njrunPath=NO_JRUN\nstartreporterPath="));
		Map<String, String> now = Installer.files(in.inst), before = before();
		// Files of the kept web server and engine must stay as copied.
		for (String kept : List.of("apache/conf/httpd.conf", "apache/bin/apachectl", "jrun/bin/jrun", "jrun/servlets/readme.txt"))
			assertEquals(before.get(kept), now.get(kept), kept);
		assertFalse(Files.exists(in.inst.resolve("apache/modules")));
		rollback(in);
		// With neither service installed, rollback must not call service.bat.
		assertFalse(Files.readString(in.work.resolve("cmd.log")).contains("service.bat"));
	}
}
