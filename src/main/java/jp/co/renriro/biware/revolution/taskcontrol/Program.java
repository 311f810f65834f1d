/*
 * Runs one schedule or workflow job through a REST client and turns the outcome into the process
 * exit code. It reads the server from the settings file, parses the arguments with Commandline and
 * retries the start request. Then, unless the flag asks not to wait, it polls for the job's result
 * and prints the returned partner and business details. The static status array and trace are
 * shared between main and the print helpers. Main creates the trace before anything else so error
 * output works, and each failure path shown prints a ResultCode message and exits with a code.
 */
package jp.co.renriro.biware.revolution.taskcontrol;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.renriro.biware.revolution.taskcontrol.restservice.Rest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * TaskCtrlのメイン処理を行うクラスです。
 */
public class Program {

	/** コンストラクタ */
	private Program() {
		// Utilityクラスなので何もしない。
	}

	/** タスクコントロール設定ファイル名 */
	static final String TASKCTRL_XML = "taskctrl.xml";

	/** サーバ名を取得するキーワード */
	static final String C_SERVER = "server";

	/** テナントエリアス名のデフォルト値 */
	static final String DEFAULT_TENANTALIAS = "default";

	/** ジョブの戻り値、取引先・業務の名前とID等を保持する配列 **/
	private static String[] status = new String[7];

	/** トレース定義 **/
	private static TaskCtrlTrace mTrace = null;

	/**
	 * メイン処理
	 * @param args コマンドライン引数
	 */
	public static void main(String[] args) {

		String serverNameAndPort = "";
		String jobID = "";

		HashMap<String, String> properties = new HashMap<String, String>();
		ResultCode resultcode = new ResultCode();

		mTrace = new TaskCtrlTrace("taskCtrlTrace");

		// The settings file loads before the arguments are looked at, so a missing or unparsable
		// file exits with -2 even when the arguments are also wrong.
		if (!readXmlFile(properties)) {
			printError(ResultCode.TASKCTRL_ERR_XML, resultcode);
			System.exit(ResultCode.TASKCTRL_ERR_XML);
		}

		Commandline cmdline = new Commandline(args);

		// A missing server entry and an empty one both exit with -3; a root element
		// <server>name:port</server> gives the value "name:port".
		if (properties.containsKey(C_SERVER)) {
			if (!isNullOrEmpty(properties.get(C_SERVER))) {
				serverNameAndPort = properties.get(C_SERVER);
			}
			else {
				printError(ResultCode.TASKCTRL_ERR_XML_NODATA, resultcode);
				System.exit(ResultCode.TASKCTRL_ERR_XML_NODATA);
			}
		}
		else {
			printError(ResultCode.TASKCTRL_ERR_XML_NODATA, resultcode);
			System.exit(ResultCode.TASKCTRL_ERR_XML_NODATA);
		}

		Rest restPost = null;
		// Both run branches below overwrite it, and every other path exits.
		int resultCode = ResultCode.TASKCTRL_ERR_ARG;

		// Every call uses the default tenant alias, and this one client is reused for all start
		// attempts and for the error details printed later.
		restPost = new Rest(serverNameAndPort, DEFAULT_TENANTALIAS);
		if (cmdline.isWorkflow()) {
			System.out.print("workflowRun Start");
			// Makes up to ten start attempts, one second apart, and stops at the first one whose
			// return code is 0 (normal start). The last attempt's job ID and code are kept, and a
			// failed tenth attempt still sleeps before the loop ends.
			for (int i = 0; i < 10; i++) {
				jobID = restPost.workflowRun(cmdline.workflowName(),
											cmdline.partnerAlias(),
											cmdline.bizAlias(),
											cmdline.parameter());
				if (restPost.returnCode() == ResultCode.TASKCTRL_ERR_START) {
					break;
				}
				try {
					Thread.sleep(1000);
				}
				 catch (InterruptedException ex) {
					// An interrupted wait exits at once with -11 instead of retrying.
					printError(ResultCode.ERROR_JOB_RETURN_NORESULTCODE, resultcode);
					System.exit(ResultCode.ERROR_JOB_RETURN_NORESULTCODE);
				}
			}
			resultCode = restPost.returnCode();
		}
		else if (cmdline.isSchedule()) {
			System.out.print("scheduleRun Start");
			for (int i = 0; i < 10; i++) {
				jobID = restPost.scheduleRun(cmdline.scheduleAlias());
				if (restPost.returnCode() == ResultCode.TASKCTRL_ERR_START) {
					break;
				}
				try {
					Thread.sleep(1000); // 1秒待機
				}
				catch (InterruptedException ex) {
					printError(ResultCode.ERROR_JOB_RETURN_NORESULTCODE, resultcode);
					System.exit(ResultCode.ERROR_JOB_RETURN_NORESULTCODE);
				}
			}
			resultCode = restPost.returnCode();
		}
		else {
			// Arguments matching neither shape, such as a schedule flag with three tokens, exit
			// with -1.
			printError(ResultCode.TASKCTRL_ERR_ARG, resultcode);
			System.exit(ResultCode.TASKCTRL_ERR_ARG);
		}

		if (!isNullOrEmpty(jobID)) {
			System.out.println(String.format("jobID:%s", jobID));
		}

		// From here postResult decides whether the job started, while resultCode may be replaced
		// by the job's own result.
		int postResult = restPost.returnCode();
		if (postResult == ResultCode.TASKCTRL_ERR_START) {
			Rest restGet = new Rest(serverNameAndPort, DEFAULT_TENANTALIAS);
			// Only the waiting flags poll; the asynchronous flags record 0 in status[0] and keep
			// the start code.
			if (!cmdline.isAsync()) {
				System.out.print("getReturnCode Start...");
				status = restGet.getJobReturn(jobID);
				// A null or empty first element means the job has no result yet, so polling
				// repeats every 2.5 seconds with no upper limit.
				while (isNullOrEmpty(status[0])) {
					try {
						Thread.sleep(2500); // 2.5秒待機
					}
					catch (InterruptedException e) {
						printError(ResultCode.ERROR_JOB_RETURN_NORESULTCODE, resultcode);
						System.exit(ResultCode.ERROR_JOB_RETURN_NORESULTCODE);
					}
					status = restGet.getJobReturn(jobID);
				}
				// The job's result string must be an integer, or parseInt throws and main ends
				// with that exception.
				resultCode = Integer.parseInt(status[0]);
			}
			else {
				status[0] = String.valueOf(ResultCode.TASKCTRL_ERR_START);
			}
		}
		else {
			mTrace = new TaskCtrlTrace("taskCtrlTrace");
		}

		// Each start failure prints its message and the client's detail, then exits. Codes -5, -7
		// and -4 keep their own exit codes; any other non-zero code exits with -11.
		if (postResult != ResultCode.TASKCTRL_ERR_START) {
			if (postResult == ResultCode.TASKCTRL_ERR_WEBSERVICE_NOSCHEDULE) {
				printResultCode(resultcode, postResult);
				printError(restPost, resultcode);
				System.exit(ResultCode.TASKCTRL_ERR_WEBSERVICE_NOSCHEDULE);
			}
			else if (postResult == ResultCode.TASKCTRL_ERR_WEBSERVICE_NOWORKFROW) {
				printResultCode(resultcode, postResult);
				printError(restPost, resultcode);
				System.exit(ResultCode.TASKCTRL_ERR_WEBSERVICE_NOWORKFROW);
			}
			else if (postResult == ResultCode.TASKCTRL_ERR_WEBSERVICE) {
				printResultCode(resultcode, postResult);
				printError(restPost, resultcode);
				System.exit(ResultCode.TASKCTRL_ERR_WEBSERVICE);
			}
			else {
				printResultCode(resultcode, postResult);
				printError(restPost, resultcode);
				System.exit(ResultCode.ERROR_JOB_RETURN_NORESULTCODE);
			}
		}
		// A job result of -10 is reported and exited as -6.
		if (resultCode == ResultCode.ERROR_JOB_RETURN) {
			printResultCode(resultcode, ResultCode.TASKCTRL_ERR_WEBSERVICE_RC);
			printError(restPost, resultcode, ResultCode.TASKCTRL_ERR_WEBSERVICE_RC);
			System.exit(ResultCode.TASKCTRL_ERR_WEBSERVICE_RC);
		}

		if (postResult != ResultCode.TASKCTRL_ERR_START) {
			try {
				printError(restPost, postResult, resultcode);
				System.exit(postResult);
			}
			catch (Exception ex) {
				System.exit(postResult);
			}
		}

		System.out.println("OK");
		System.out.println(String.format("ResultCode:%s", resultCode));
		// The trace gets a line only for a non-zero result.
		if (resultCode != ResultCode.TASKCTRL_ERR_START) {
			mTrace.writeLine("ResultCode：" + resultCode);
		}

		// By index, status holds 0 the result code, 1 business ID, 2 business name, 3 partner ID,
		// 4 partner name, 5 schedule name and 6 workflow name. It is shown only after waiting.
		if (!cmdline.isAsync()) {
			System.out.println("---- 通信情報 ----");
			if (cmdline.isSchedule()) {
				System.out.println(String.format("スケジュール名：[%s]", status[5]));
			}
			else {
				System.out.println(String.format("ワークフロー名：[%s]", status[6]));
			}
			System.out.println(String.format("取引先名(ID)：[%s(%s)]", status[4], status[3]));
			System.out.println(String.format("業務名(ID)：[%s(%s)]", status[2], status[1]));
		}
		// The job's result, or 0 for an asynchronous run, becomes the exit code.
		System.exit(resultCode); // 終了
	}

	/**
	 * 設定ファイルを読み込みます。
	 * @param properties 設定ファイルのキーワードと対になる値を格納するHashMap
	 * @return 設定ファイルの読み込みに成功した場合に「true」、失敗した場合に「false」
	 */
	private static boolean readXmlFile(HashMap<String, String> properties) {
		// The settings file is looked up by the context loader as a resource at the class-path root,
		// in a folder or in an archive.
		URL settingFileUrl = Thread.currentThread().getContextClassLoader().getResource(TASKCTRL_XML);
		// A null URL returns false with nothing printed, so main reports only the generic -2
		// message.
		if (settingFileUrl != null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 外部エンティティ・外部DTDを読み込まない
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// On a parser without these features, setFeature throws
				// ParserConfigurationException, and the catch below turns that into false.
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder;
				Document document;

				builder = factory.newDocumentBuilder();
				document = builder.parse(settingFileUrl.toString());
				/* ルート要素の取得 */
				Element element = document.getDocumentElement();
				// Only the root element is read: its tag name becomes the key, and all its text,
				// including the text of nested elements, becomes the value.
				properties.put(element.getNodeName(), element.getTextContent());
			}
			catch (ParserConfigurationException parserEx) {
				traceOut("設定ファイルの読み込みに失敗しました。[" + parserEx.getMessage() + "]");
				return false;
			}
			catch (IOException ioEx) {
				traceOut("設定ファイルの読み込みに失敗しました。[" + ioEx.getMessage() + "]");
				return false;
			}
			catch (SAXException saxEx) {
				traceOut("設定ファイルの読み込みに失敗しました。[" + saxEx.getMessage() + "]");
				return false;
			}
			catch (Exception ex) {
				traceOut("設定ファイルの読み込みに失敗しました" + "[" + ex.getMessage() + "]");
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}

	/**
	 * コンソールに文字列を出力します。
	 * @param message 表示文字列
	 */
	private static void traceOut(String message) {
		// Prints to the console only once main has created the trace; nothing goes to the trace
		// file.
		if (mTrace != null) {
			System.out.println(message);
		}
	}

	/**
	 * 文字列がnullまたは空かどうかを判定します。
	 * @param value 判定文字列
	 * @return nullまたは空の場合に「true」
	 */
	private static boolean isNullOrEmpty(String value) {
		if (value == null || value.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * エラーの詳細をコンソールに表示します。
	 * @param resultcode
	 * @param postResult
	 */
	private static void printResultCode(ResultCode resultcode, int postResult) {
		System.out.println(String.format("Error:%s", resultcode.getResultString(postResult)));
		System.out.println(String.format("ResultCode:%s", postResult));
	}

	/**
	 * エラーの詳細をコンソールに表示します。
	 * @param restPost
	 * @param resultcode
	 */
	private static void printError(Rest restPost, ResultCode resultcode) {
		try {
			// Detail lines print only if the client has a message or a return message. Any
			// exception, such as a trace write failure, prints the -12 message instead.
			if (!isNullOrEmpty(restPost.message()) || !isNullOrEmpty(restPost.returnMessage())) {
				System.out.println("");
				System.out.println("Error詳細：");
				System.out.println(restPost.message());
				System.out.println(restPost.returnMessage());
				mTrace.writeLine(restPost.message());
				mTrace.writeLine(restPost.returnMessage());
			}
		}
		catch (Exception ex) {
			System.out.println(resultcode.getResultString(ResultCode.TASKCTRL_ERR_WRITETRACE));
		}

	}

	/**
	 * エラーの詳細と戻り値をコンソールに表示します。
	 * @param restPost
	 * @param postResult
	 * @param resultcode
	 */
	private static void printError(Rest restPost, int postResult, ResultCode resultcode) {
		try {
			// Same as the two-argument form, except it also repeats the code after the detail.
			if (!isNullOrEmpty(restPost.message()) || !isNullOrEmpty(restPost.returnMessage())) {
				System.out.println("");
				System.out.println("Error詳細：");
				System.out.println(restPost.message());
				System.out.println(restPost.returnMessage());
				System.out.println(String.format("ResultCode:%s", postResult));
				mTrace.writeLine(restPost.message());
				mTrace.writeLine(restPost.returnMessage());
			}
		}
		catch (Exception ex) {
			System.out.println(resultcode.getResultString(ResultCode.TASKCTRL_ERR_WRITETRACE));
		}

	}

	/**
	 * JobReturn実行時のエラーの詳細をコンソールに表示します。
	 * @param restPost
	 * @param resultcode
	 * @param errorNumber
	 */
	private static void printError(Rest restPost, ResultCode resultcode,
			int errorNumber) {
		try {
			// When the client has no detail, the ResultCode text for errorNumber goes to the trace
			// only, not to the console.
			if (isNullOrEmpty(restPost.message()) && isNullOrEmpty(restPost.returnMessage())) {
				mTrace.writeLine(resultcode.getResultString(errorNumber));
			}
			else {
				System.out.println("");
				System.out.println("Error詳細：");
				System.out.println(restPost.message());
				System.out.println(restPost.returnMessage());
				mTrace.writeLine(restPost.message());
				mTrace.writeLine(restPost.returnMessage());
			}
		}
		catch (Exception ex) {
			System.out.println(resultcode.getResultString(ResultCode.TASKCTRL_ERR_WRITETRACE));
		}
	}

	/**
	 * エラーの詳細をコンソールに表示します。
	 * @param resultCode 戻り値
	 * @param resultcode
	 */
	private static void printError(int resultCode, ResultCode resultcode) {
		// For a code without a registered message, such as 0, the text is null and prints as
		// "Error:null".
		String errorMessage = resultcode.getResultString(resultCode);
		System.out.println(String.format("Error:%s", errorMessage));
		System.out.println(String.format("ResultCode:%s", resultCode));

		// mTrace must be set before this is called, or writeLine throws NullPointerException here.
		mTrace.writeLine(errorMessage);
	}
}
