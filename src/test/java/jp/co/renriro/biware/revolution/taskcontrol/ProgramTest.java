/*
 * Runs Program in a separate JVM against the HTTP server from stubs/JobServer.java, then checks
 * exit codes, console output, the server's log and the trace file. startServer launches that
 * server once per class on a free port and waits for its listening line. Each test calls run,
 * which copies the compiled classes into a new folder, adds a taskctrl.xml naming the port and
 * starts Program there. The expected names and result code 3 must match the server's
 * stubs/jobs.xml data.
 */
package jp.co.renriro.biware.revolution.taskcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * READMEと同じくProgramを別のJVMで起動し、スタンドインのジョブサーバ（stubs/JobServer.java）に対する動作を確かめるテストです。
 */
public class ProgramTest {

	/** 作業フォルダ */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** スタンドインのプロセス */
	private static Process server;

	/** スタンドインのコンソール出力 */
	private static Path serverLog;

	/** スタンドインのポート */
	private static int port;

	/** Programのコンソール出力 */
	private String output;

	/** Programを起動したフォルダ */
	private File work;

	/**
	 * スタンドインを空いているポートで起動します。
	 * @throws Exception 起動に失敗した場合
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		serverLog = folder.newFile("server.log").toPath();
		// run reads classes relative to the working directory, so ".." is the folder that holds
		// stubs, and java launches that single source file directly.
		server = new ProcessBuilder(java(), "stubs/JobServer.java", String.valueOf(port), "stubs/jobs.xml")
				.directory(new File("..")).redirectErrorStream(true).redirectOutput(serverLog.toFile()).start();
		// Polls the merged output every 100 ms for at most 300 tries, about 30 seconds. If the
		// line never appears, the loop just ends.
		for (int i = 0; i < 300 && !Files.readString(serverLog).contains("listening"); i++) {
			Thread.sleep(100);
		}
	}

	/** スタンドインを止めます。 */
	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/** -r は完了を待たずにジョブIDを表示して0で終わる */
	@Test
	public void scheduleRunDoesNotWait() throws Exception {
		assertEquals(0, this.run(port, "-r", "daily"));
		// matches needs the whole output to fit: "scheduleRun Start" directly followed by jobID
		// and digits, then OK and ResultCode:0, separated only by whitespace.
		assertTrue(this.output, this.output.matches("(?s)scheduleRun StartjobID:\\d+\\s+OK\\s+ResultCode:0\\s*"));
	}

	/** -rw はジョブの結果と名前を表示し、ジョブの結果コードで終わり、トレースに書く */
	@Test
	public void scheduleRunWaitsForResult() throws Exception {
		// Program's exit code equals the job's resultCode, which the server gives for the daily
		// schedule once its job's time has passed.
		assertEquals(3, this.run(port, "-rw", "daily"));
		assertTrue(this.output, this.output.contains("OK\nResultCode:3\n"));
		assertTrue(this.output, this.output.contains("スケジュール名：[日次売上集計]"));
		assertTrue(this.output, this.output.contains("取引先名(ID)：[東京商事(P001)]"));
		assertTrue(this.output, this.output.contains("業務名(ID)：[売上管理(B001)]"));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String trace = Files.readString(new File(this.work, "taskCtrlTrace/" + today + ".Log").toPath());
		// Because run gives each test a new folder, the trace must hold exactly one line: a
		// bracketed time to milliseconds, a bracketed number, then the result code.
		assertTrue(trace, trace.matches("\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] \\[\\d+\\] ResultCode：3\\s*"));
		assertFalse(this.output, this.output.contains("Exception") || this.output.contains("失敗"));
	}

	/** -fr は残りの引数をパラメータとしてサーバに渡し、待たずに終わる */
	@Test
	public void workflowRunPassesParameters() throws Exception {
		assertEquals(0, this.run(port, "-fr", "billing", "osaka", "invoice", "x", "y"));
		assertTrue(this.output, this.output.contains("jobID:"));
		// The extra arguments x and y reach the server as one parameter value joined by a space,
		// and the server writes it to its log.
		assertTrue(Files.readString(serverLog).contains("ワークフロー[billing] 取引先[osaka] 業務[invoice] パラメータ[x y]"));
	}

	/** -frw はワークフローの結果を待って表示する */
	@Test
	public void workflowRunWaitsForResult() throws Exception {
		// The non-ASCII workflow name must survive encoding in the URL path and come back in the
		// job result.
		assertEquals(3, this.run(port, "-frw", "売上集計", "tokyo", "sales"));
		assertTrue(this.output, this.output.contains("ワークフロー名：[売上集計]"));
	}

	/** 引数の誤り、未登録のスケジュール・ワークフロー、接続できないサーバはそれぞれの戻り値で終わる */
	@Test
	public void errorsExitWithTheirCodes() throws Exception {
		assertEquals(ResultCode.TASKCTRL_ERR_ARG, this.run(port, "-fr", "billing", "osaka"));
		assertEquals(ResultCode.TASKCTRL_ERR_WEBSERVICE_NOSCHEDULE, this.run(port, "-rw", "nosuch"));
		assertTrue(this.output, this.output.contains("スケジュール[nosuch]はありません。"));
		// The server finds no workflow with this name, partner and business, so it answers 404.
		assertEquals(ResultCode.TASKCTRL_ERR_WEBSERVICE_NOWORKFROW, this.run(port, "-frw", "billing", "tokyo", "invoice"));
		// Nothing listens on a newly found free port, so the connection fails.
		assertEquals(ResultCode.TASKCTRL_ERR_WEBSERVICE, this.run(freePort(), "-r", "daily"));
	}

	/**
	 * target/classesを空白を含む名前の新しいフォルダに写し、サーバを指すtaskctrl.xmlを置いて、READMEと同じくProgramを起動します。
	 * @param serverPort taskctrl.xmlに書くポート
	 * @param args Programの引数
	 * @return 終了コード（符号付き）
	 * @throws Exception 起動に失敗した場合
	 */
	private int run(int serverPort, String... args) throws Exception {
		// The space in "task ctrl" makes Program run from a path that contains a space.
		this.work = new File(folder.newFolder(), "task ctrl");
		this.work.mkdir();
		Path source = Paths.get("classes");
		Path classes = this.work.toPath().resolve("classes");
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk yields each directory before its contents, starting with the source
			// folder itself. Files.copy therefore creates every directory before the files inside
			// it are copied.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, classes.resolve(source.relativize(path).toString()));
			}
		}
		Files.writeString(classes.resolve("taskctrl.xml"), "<server>localhost:" + serverPort + "</server>");
		List<String> command = new ArrayList<String>(Arrays.asList(java(), "-cp", "classes", Program.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(this.work).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		this.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Casting to byte makes the status signed; for example, a status of 255 becomes -1, so
		// negative ResultCode values compare directly.
		return (byte) process.waitFor();
	}

	/**
	 * 空いているポートを探します。
	 * @return ポート
	 * @throws Exception 探せなかった場合
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket closes on return, so the port is free, but another process could take it
			// before use.
			return socket.getLocalPort();
		}
	}

	/**
	 * このJVMのjavaコマンドを取得します。
	 * @return javaコマンドのパス
	 */
	private static String java() {
		// Uses the running JVM's java command, so both child processes run on the same Java
		// installation.
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}
}
