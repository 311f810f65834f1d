/*
 * Sends requests to a job server's web service under one tenant and reads its XML replies.
 * scheduleRun and workflowRun POST to a run path and return the reply's id element. getJobReturn
 * GETs a job and copies seven child elements into an array. All three go through request, which
 * clears returnCode, message and returnMessage and then sets them only on failure, so read them
 * right after the call they belong to.
 */
package jp.co.renriro.biware.revolution.taskcontrol.restservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.renriro.biware.revolution.taskcontrol.ResultCode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ジョブサーバのWebサービスにスケジュール・ワークフローの実行とジョブ結果の取得を要求するクラスです。
 */
public class Rest {

	/** ジョブ結果の要素名（getJobReturnが返す配列の並び順） */
	private static final String[] JOB_ITEMS = {"resultCode", "businessId", "businessName",
		"partnerId", "partnerName", "scheduleName", "workflowName"};

	/** WebサービスのURL（テナントまで） */
	private String baseUrl;

	/** 直前の要求の戻り値 */
	private int returnCode = ResultCode.TASKCTRL_ERR_START;

	/** 直前の要求でこちら側に起きたエラーのメッセージ */
	private String message = "";

	/** 直前の要求でサーバが返したメッセージ */
	private String returnMessage = "";

	/**
	 * コンストラクタ
	 * @param serverNameAndPort サーバ名とポート（例：localhost:8080）
	 * @param tenantAlias テナントエリアス名
	 */
	public Rest(String serverNameAndPort, String tenantAlias) {
		// The tenant alias is form-encoded as one path segment, so a tenant of "a b" becomes the
		// segment a+b. The trailing slash lets request append paths such as schedules/x/run
		// directly.
		this.baseUrl = "http://" + serverNameAndPort.trim() + "/" + encode(tenantAlias) + "/";
	}

	/**
	 * スケジュールの実行を要求します。
	 * @param scheduleAlias スケジュールエリアス名
	 * @return ジョブID（失敗した場合は空文字）
	 */
	public String scheduleRun(String scheduleAlias) {
		// An empty body, rather than null, makes request send a POST with no form fields. A 404
		// reply is reported as TASKCTRL_ERR_WEBSERVICE_NOSCHEDULE.
		Element job = this.request("schedules/" + encode(scheduleAlias) + "/run", "",
				ResultCode.TASKCTRL_ERR_WEBSERVICE_NOSCHEDULE);
		// Null means request failed and has already set returnCode.
		return job == null ? "" : text(job, "id");
	}

	/**
	 * ワークフローの実行を要求します。
	 * @param workflowName ワークフロー名
	 * @param partnerAlias パートナーエリアス名
	 * @param bizAlias ビジネスエリアス名
	 * @param parameter ワークフローに渡すパラメータ
	 * @return ジョブID（失敗した場合は空文字）
	 */
	public String workflowRun(String workflowName, String partnerAlias, String bizAlias, String parameter) {
		// Each value is encoded on its own, so an & or = inside the parameter cannot split the
		// body into extra fields. None of the values may be null, because URLEncoder throws on
		// null.
		String body = "partner=" + encode(partnerAlias) + "&business=" + encode(bizAlias)
				+ "&parameter=" + encode(parameter);
		Element job = this.request("workflows/" + encode(workflowName) + "/run", body,
				ResultCode.TASKCTRL_ERR_WEBSERVICE_NOWORKFROW);
		return job == null ? "" : text(job, "id");
	}

	/**
	 * ジョブの結果を取得します。
	 * @param jobID ジョブID
	 * @return [0]結果コード（実行中は空文字、取得に失敗した場合は-10）、[1]業務ID、[2]業務名、
	 * [3]取引先ID、[4]取引先名、[5]スケジュール名、[6]ワークフロー名
	 */
	public String[] getJobReturn(String jobID) {
		String[] status = new String[JOB_ITEMS.length];
		// A null body makes request use GET, and a 404 reply maps to ERROR_JOB_RETURN.
		Element job = this.request("jobs/" + encode(jobID), null, ResultCode.ERROR_JOB_RETURN);
		for (int i = 0; i < JOB_ITEMS.length; i++) {
			// Array positions follow JOB_ITEMS, so index 0 is resultCode and index 6 is
			// workflowName. A missing child element gives an empty string.
			status[i] = job == null ? "" : text(job, JOB_ITEMS[i]);
		}
		if (job == null) {
			// On failure every slot is empty except slot 0, so a caller that reads only slot 0
			// still sees the failure code.
			status[0] = String.valueOf(ResultCode.ERROR_JOB_RETURN);
		}
		return status;
	}

	/**
	 * 直前の要求の戻り値を取得します。
	 * @return 成功した場合に0、それ以外はResultCodeのエラー値
	 */
	public int returnCode() {
		return this.returnCode;
	}

	/**
	 * 直前の要求でこちら側に起きたエラーのメッセージを取得します。
	 * @return メッセージ（成功した場合は空文字）
	 */
	public String message() {
		return this.message;
	}

	/**
	 * 直前の要求でサーバが返したメッセージを取得します。
	 * @return メッセージ（成功した場合は空文字）
	 */
	public String returnMessage() {
		return this.returnMessage;
	}

	/**
	 * Webサービスに要求を送り、応答のXMLを読み込みます。
	 * @param path テナントより後のパス
	 * @param body POSTする本文（nullの場合はGET）
	 * @param notFoundCode 対象が無い（HTTP 404）場合の戻り値
	 * @return 応答のルート要素（失敗した場合はnull）
	 */
	private Element request(String path, String body, int notFoundCode) {
		// Clearing the fields first keeps an earlier call's error from being reported for this
		// one.
		this.returnCode = ResultCode.TASKCTRL_ERR_START;
		this.message = "";
		this.returnMessage = "";
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(this.baseUrl + path).openConnection();
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The form is written and the stream closed before getResponseCode, which then
				// sends the request.
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// An unreachable server makes this throw, which ends in the catch as
			// TASKCTRL_ERR_WEBSERVICE.
			int status = connection.getResponseCode();
			boolean ok = status == HttpURLConnection.HTTP_OK;
			Element root;
			// getInputStream throws for status 400 and above, so error replies are read from
			// getErrorStream. Both kinds are parsed as XML, so a missing or non-XML error body
			// also ends in the catch.
			try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
			if (ok) {
				return root;
			}
			this.message = "HTTP " + status + " " + connection.getResponseMessage();
			this.returnMessage = root.getTextContent();
			// A 404 gives the caller's notFoundCode. Any other non-200 status, such as 400 or 201,
			// gives ERROR_JOB_RETURN_NORESULTCODE.
			this.returnCode = status == HttpURLConnection.HTTP_NOT_FOUND ? notFoundCode
					: ResultCode.ERROR_JOB_RETURN_NORESULTCODE;
		}
		catch (Exception ex) {
			// Any exception, such as a refused connection or a parse error, lands here with the
			// exception text as message and returnMessage left empty.
			this.message = ex.toString();
			this.returnCode = ResultCode.TASKCTRL_ERR_WEBSERVICE;
		}
		return null;
	}

	/**
	 * 子要素の文字列を取得します。
	 * @param element 親要素
	 * @param name 子要素名
	 * @return 子要素の文字列（無い場合は空文字）
	 */
	private static String text(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		// getElementsByTagName searches all descendants, so the first match at any depth is used.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	/**
	 * URLに埋め込む値をエンコードします。
	 * @param value 値
	 * @return UTF-8でURLエンコードした値
	 */
	private static String encode(String value) {
		// This is form encoding, so spaces become plus signs in both path segments and form
		// values.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
