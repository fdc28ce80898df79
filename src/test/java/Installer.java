import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A fresh copy of the stand-in installation, the packed payload, and runs of the built jar against them. */
final class Installer {
	static final Path STUBS = Paths.get("stubs").toAbsolutePath();
	final Path inst, arc, work;

	Installer(Path tmp) throws Exception {
		inst = tmp.resolve("inst");
		arc = tmp.resolve("arc");
		work = Files.createDirectories(tmp.resolve("work"));
		exec("cp", "-r", STUBS.resolve("installation").toString(), inst.toString());
		exec("sh", STUBS.resolve("pack.sh").toString(), arc.toString());
	}

	Path infohome() { return inst.resolve("apache/htdocs/infospc"); }
	String arc(String name) { return arc.resolve(name).toString(); }

	/** The -D properties of a Unix run, the prompts for paths left out. */
	List<String> unixProps() {
		return List.of("-DINFOHOME=" + infohome(), "-DREPORTER_HOME=" + inst.resolve("reporter"),
				"-DJRUN_HOME=" + inst.resolve("jrun"), "-DTOMCAT_HOME=" + inst.resolve("tomcat"));
	}

	Run unix(String... args) throws IOException { return start(unixProps(), null, args); }

	/** java [props] -cp patch.jar MAIN args, in the working folder; PATH gets extraPath in front. */
	Run start(List<String> props, String extraPath, String... args) throws IOException {
		List<String> cmd = new ArrayList<>();
		// Root gives up its override of file rights in a Windows run, so a folder closed to its user stays closed.
		if (extraPath != null && System.getProperty("user.name").equals("root"))
			cmd.addAll(List.of("setpriv", "--bounding-set=-dac_override,-dac_read_search"));
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(props);
		cmd.addAll(List.of("-cp", System.getProperty("patch.jar"), extraPath == null ? "PatchForReplaceApacheTomcat" : "WindowsLauncher"));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true);
		if (extraPath != null) pb.environment().put("PATH", extraPath + ":" + System.getenv("PATH"));
		return new Run(pb.start());
	}

	/** Relative path to content of every regular file below root, the folders named in skip left out. */
	static Map<String, String> files(Path root, String... skip) throws IOException {
		Map<String, String> m = new TreeMap<>();
		try (Stream<Path> s = Files.walk(root)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				String rel = root.relativize(p).toString();
				if (Files.isRegularFile(p) && Arrays.stream(skip).noneMatch(k -> rel.startsWith(k + "/")))
					m.put(rel, Files.readString(p));
			}
		}
		return m;
	}

	/** A zip of the stand-in payload folder, the entries starting with leaveOut left out. */
	Path zip(String payload, String name, String leaveOut) throws IOException {
		Path src = STUBS.resolve("payload").resolve(payload), out = arc.resolve(name);
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(out)); Stream<Path> s = Files.walk(src)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				String rel = src.relativize(p).toString();
				if (!Files.isRegularFile(p) || rel.startsWith(leaveOut)) continue;
				z.putNextEntry(new ZipEntry(rel));
				z.write(Files.readAllBytes(p));
			}
		}
		return out;
	}

	static void exec(String... cmd) throws Exception {
		if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) fail("failed: " + String.join(" ", cmd));
	}

	/** One run: answers are written only once their prompt is printed. */
	static final class Run {
		final Process p;
		private final StringBuffer out = new StringBuffer();
		private final Thread reader;
		private int seen;

		Run(Process p) {
			this.p = p;
			reader = new Thread(() -> {
				try (InputStream in = p.getInputStream()) {
					byte[] b = new byte[4096];
					for (int n; (n = in.read(b)) > 0;) out.append(new String(b, 0, n, StandardCharsets.UTF_8));
				} catch (IOException e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** Waits for text to be printed after what was waited for before. */
		Run expect(String text) throws Exception {
			long end = System.currentTimeMillis() + 60_000;
			int i;
			while ((i = out.indexOf(text, seen)) < 0) {
				boolean ended = !p.isAlive();
				if (ended) reader.join(2000);
				if ((i = out.indexOf(text, seen)) >= 0) break;
				if (ended || System.currentTimeMillis() > end) fail("no \"" + text + "\" in:\n" + out);
				Thread.sleep(100);
			}
			seen = i + text.length();
			return this;
		}

		Run answer(String prompt, String line) throws Exception {
			expect(prompt);
			OutputStream o = p.getOutputStream();
			o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			o.flush();
			return this;
		}

		/** Waits for the end of the run and returns its exit code. */
		int exit() throws Exception {
			if (!p.waitFor(5, TimeUnit.MINUTES)) {
				p.destroyForcibly();
				fail("still running:\n" + out);
			}
			reader.join(2000);
			return p.exitValue();
		}

		String out() { return out.toString(); }
	}
}
