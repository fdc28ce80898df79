/*
 * A single Unix install runs in @BeforeAll with a web-inf jar, a web server zip, a Tomcat tar,
 * three fix packs in mixed formats and a conf file. Its output and paths sit in static fields that
 * the ordered tests read. Those tests check the rewritten web server, Tomcat and reporter scripts,
 * the originals saved under backup/vpatch_1 with backuppath.txt, the fix pack order and the conf
 * edits. The static @TempDir keeps the tree alive across tests. OrderAnnotation ensures the
 * rollback test runs last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The first three tests share one Unix install with every kind of archive and the conf directives; the fourth rolls it back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UnixInstallIT {
	@TempDir
	static Path tmp;
	static Installer in;
	static Installer.Run install;
	static Map<String, String> before;
	static Path infohome, vpatch;

	@BeforeAll
	static void install() throws Exception {
		in = new Installer(tmp);
		infohome = in.infohome();
		vpatch = infohome.resolve("backup/vpatch_1");
		// Taken before the install, so the rollback test can compare the whole tree, backup folder
		// aside, back to it.
		before = Installer.files(in.inst);
		install = in.unix("-n", "1", "-w", in.arc("webinf.jar"), "-a", in.arc("apache.zip"), "-s", in.arc("tomcat.tar.gz"),
				"-fptomcat1", in.arc("fp1.tar.gz"), "-fptomcat2", in.arc("fp2.zip"), "-fptomcat3", in.arc("fp3.zip"),
				"-c", in.arc("conf.txt"));
		// An empty answer accepts the confirmation here; the run must then exit 0.
		install.answer("do you want to continue?", "");
		assertEquals(0, install.exit(), install.out());
	}

	@Test
	@Order(1)
	void installsTomcatAndTheWebServer() throws Exception {
		assertTrue(install.out().endsWith("Install successfully!\n"), install.out());
		assertFalse(Files.exists(in.work.resolve("rollback.txt")));
		Path apache = in.inst.resolve("apache"), tomcat = in.inst.resolve("tomcat");
		String web = Files.readString(apache.resolve("htdocs/WEB-INF/web.xml"));
		// Each value is wrapped in > and <, so only whole element text in web.xml matches.
		for (String v : List.of(">localhost:6995<", ">/opt/reporter/apache/htdocs/infospc<", ">http://localhost:8081/infospc<",
				">2121<", ">fr-CA<", ">8081<"))
			assertTrue(web.contains(v), v + " not in " + web);
		// Compared line by line, so any added, dropped or reordered line fails; ServerRoot must be
		// the installation's apache folder.
		assertEquals(List.of("# Stand-in httpd.conf of the new web server (stubs/payload).", "ServerRoot \"" + apache + "\"",
				"ServerName localhost:8081", "Listen 8081", "User reporter", "Group staff", "ServerAdmin admin@example.com",
				"SetEnv INFOSRVPORT 6995"), Files.readAllLines(apache.resolve("conf/httpd.conf")));
		assertTrue(Files.readString(apache.resolve("bin/apachectl")).contains("HTTPD=" + apache + "/bin/httpd"));
		String cp = Files.readString(tomcat.resolve("bin/setclasspath.sh"));
		// JRE_HOME must point at the infohome's tools/jre, and CLASSPATH must start with an empty
		// entry followed by infohome/packages.
		assertTrue(cp.contains("\nJRE_HOME=" + infohome + "/tools/jre\nCLASSPATH=:" + infohome + "/packages:"), cp);
		assertTrue(Files.readString(tomcat.resolve("conf/server.xml")).contains("docBase=\"" + apache.resolve("htdocs") + "\""));

		// The originals of httpd.conf, apachectl and the jrun script are kept under vpatch_1 at
		// the same relative paths, and the jrun folder itself is removed.
		assertEquals(before.get("apache/conf/httpd.conf"), Files.readString(vpatch.resolve("apache/conf/httpd.conf")));
		assertEquals(before.get("apache/bin/apachectl"), Files.readString(vpatch.resolve("apache/bin/apachectl")));
		assertEquals(before.get("jrun/bin/jrun"), Files.readString(vpatch.resolve("jrun/bin/jrun")));
		assertFalse(Files.exists(in.inst.resolve("jrun")));

		Path bin = in.inst.resolve("reporter/bin");
		// The reporter scripts are saved under startreporter/ rather than reporter/bin/, matching
		// the startreporterPath key in backuppath.txt.
		assertEquals(before.get("reporter/bin/startreporter"), Files.readString(vpatch.resolve("startreporter/startreporter")));
		assertEquals(before.get("reporter/bin/stopreporter"), Files.readString(vpatch.resolve("startreporter/stopreporter")));
		String start = Files.readString(bin.resolve("startreporter")), stop = Files.readString(bin.resolve("stopreporter"));
		// startreporter must export TOMCAT_HOME, cd into its bin and end by calling f_StartTomcat,
		// with no JRun left; stopreporter must shut Tomcat down and then run stopadmin.
		assertTrue(start.contains("\nTOMCAT_HOME=" + tomcat + "\nexport TOMCAT_HOME\n") && start.contains("\tcd $TOMCAT_HOME/bin\n")
				&& start.endsWith("# Main Body\nf_StartTomcat\n") && !start.contains("JRun") && !start.contains("JRUN"), start);
		assertTrue(stop.contains("\t./shutdown.sh\n") && stop.contains("f_StopReporter () {\n\t../bin/stopadmin\n}")
				&& stop.endsWith("f_StopTomcat\nf_StopReporter\n") && !stop.contains("JRun"), stop);

		// One key=path line for each backed-up location, in this fixed order and with a trailing
		// newline.
		assertEquals("tomcatPath=" + tomcat + "\napachePath=" + apache + "\njrunPath=" + in.inst.resolve("jrun")
				+ "\nstartreporterPath=" + bin + "\nWEBINFPath=" + apache.resolve("htdocs/WEB-INF") + "\n",
				Files.readString(vpatch.resolve("backuppath.txt")));
	}

	@Test
	@Order(2)
	void appliesTheFixPacksInTheOrderGiven() throws Exception {
		// fp1 changes index.jsp and adds added/new.jsp; same.jsp ending with fp3 shows that later
		// packs on the command line overwrite earlier ones.
		assertTrue(Files.readString(infohome.resolve("index.jsp")).endsWith("index fp1\n"));
		assertTrue(Files.readString(infohome.resolve("added/new.jsp")).endsWith("added fp1\n"));
		assertTrue(Files.readString(infohome.resolve("same.jsp")).endsWith("\nfp3\n"), "the last fix pack given wins");
		assertEquals(before.get("apache/htdocs/infospc/index.jsp"), Files.readString(vpatch.resolve("index.jsp")));
		assertEquals(before.get("apache/htdocs/infospc/same.jsp"), Files.readString(vpatch.resolve("same.jsp")));
		// newFileList.txt holds absolute paths of files the packs created, only added/new.jsp
		// here; originals of changed files sit beside it.
		assertEquals(List.of(infohome.resolve("added/new.jsp").toString()), Files.readAllLines(vpatch.resolve("newFileList.txt")));
	}

	@Test
	@Order(3)
	void appliesTheConfDirectives() throws Exception {
		String run = Files.readString(infohome.resolve("server/run.sh"));
		// The conf directives rewrite both classpath forms in run.sh, quoted and unquoted, set
		// lines in server.properties and append to help.html; each original is kept under its
		// infohome-relative path in vpatch_1.
		assertTrue(run.contains("\njava -classpath \"lib/a.jar:lib/b.jar:lib/c.jar\" Main "), run);
		assertTrue(run.contains("\njava -classpath lib/a.jar:lib/c.jar Other "), run);
		assertEquals(List.of("# Stand-in server settings of the infohome (stubs/installation).", "log.level=debug",
				"engine.name=old", "tomcat.port=8009", "engine=tomcat"), Files.readAllLines(infohome.resolve("server/server.properties")));
		assertTrue(Files.readString(infohome.resolve("help.html")).endsWith("\nServed by Tomcat.\n"));
		for (String f : List.of("server/run.sh", "server/server.properties", "help.html"))
			assertEquals(before.get("apache/htdocs/infospc/" + f), Files.readString(vpatch.resolve(f)), f);
	}

	@Test
	@Order(4)
	void rollsTheInstallBack() throws Exception {
		// Rollback asks for confirmation and then shows a (C)ontinue prompt.
		Installer.Run r = in.unix("-r", "1").answer("do you want to continue?", "").answer("(C)ontinue", "C");
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().endsWith("Rollback successfully!\n"), r.out());
		assertFalse(Files.exists(in.work.resolve("rollback.txt")));
		// The whole tree, backup folder aside, must equal the pre-install snapshot, and the
		// folders the install created must be gone.
		assertEquals(before, Installer.files(in.inst, "apache/htdocs/infospc/backup"));
		for (String gone : List.of("tomcat", "apache/htdocs/WEB-INF", "apache/htdocs/infospc/added"))
			assertFalse(Files.exists(in.inst.resolve(gone)), gone);
	}
}
