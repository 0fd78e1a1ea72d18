package main.anthea_5150;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.edm.internal.JsonToMapConveter;

/**
 * Test support: seeds tasks, runs the program as users do and reads back what it wrote.
 */
final class Jobs {
	static final Logger LOG = LoggerFactory.getLogger("jobs-test");
	static final Path WORK = Paths.get("target", "jobs").toAbsolutePath();
	/** What the last run printed. */
	static String lastOutput = "";

	private Jobs() {
	}

	/** Seeds the example task 1 (table 101, destinations 3 and 7) with its file in WORK. */
	static void seedExample() throws Exception {
		if (Files.exists(WORK)) {
			try (Stream<Path> files = Files.walk(WORK)) {
				files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(WORK) && !f.endsWith("run.log"))
						.forEach(f -> f.toFile().delete());
			}
		}
		seed("seed_example.sh");
	}

	/** Runs a seed script of stubs/ with WORK as its work folder. */
	static void seed(String script, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("bash", "stubs/" + script, WORK.toString()));
		command.addAll(List.of(args));
		if (exec(new ProcessBuilder(command)) != 0) {
			throw new IllegalStateException(script + " failed: " + lastOutput);
		}
	}

	/** Runs a main class of the program as its own process, as users do, and returns its exit code. */
	static int run(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.add("@" + Paths.get("stubs", ".state", "jvm.options").toAbsolutePath());
		command.add(mainClass);
		command.addAll(List.of(args));
		return exec(new ProcessBuilder(command).directory(WORK.toFile()));
	}

	static int runTask(int task) throws Exception {
		return run("main.anthea_5150.CDPDatalakeBuilder", String.valueOf(task), "1", "INFO");
	}

	private static int exec(ProcessBuilder pb) throws IOException, InterruptedException {
		Files.createDirectories(WORK);
		File log = WORK.resolve("run.log").toFile();
		long start = log.length();
		Process process = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new IllegalStateException("still running after 5 minutes: " + pb.command());
		}
		lastOutput = Files.readString(log.toPath()).substring((int) start);
		return process.exitValue();
	}

	static int update(String sql, Object... values) throws Exception {
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		for (int i = 0; i < values.length; i++) {
			params.put(i + 1, values[i]);
		}
		int rows = JsonToMapConveter.execUpdateSQL(LOG, LOG, 0, 0, 0, "test", sql, params, 5150);
		if (rows < 0) {
			throw new IllegalStateException("failed: " + sql);
		}
		return rows;
	}

	static Object value(String sql) throws Exception {
		List<Map<String, Object>> rows = JsonToMapConveter.getQueryResult(LOG, LOG, 0, 0, 0, "test", sql, null, 5150);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	/** Makes the example table load into destination 3 alone, with these connection parameters. */
	static void onlyDestination(String json) throws Exception {
		update("update bdi_tbl_1071 set bdi_attrib_1767 = '3' where bdi_attrib_1100 = 101");
		connection(3, json);
	}

	static int taskStatus(int task) throws Exception {
		return (Integer) value("select bdi_attrib_569 from bdi_tbl_34 where bdi_attrib_560 = " + task);
	}

	/** Stores connection parameters as the metadata database keeps them: AES with the settings' key, base64. */
	static void connection(int databaseId, String json) throws Exception {
		update("replace into bdi_tbl_1020 (bdi_attrib_223, bdi_attrib_224, bdi_attrib_295) values (?, to_base64(aes_encrypt(?, ?)), 0)",
				databaseId, json, cipherKey());
	}

	static String cipherKey() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = Jobs.class.getResourceAsStream("/anthea.properties")) {
			settings.load(in);
		}
		return settings.getProperty("cipher.key");
	}
}
