/*
 * ジョブサーバのスタンドイン（代用品）です。本物のジョブサーバではなく、ワークフローは実行しません。
 * データファイル（既定は stubs/jobs.xml）のスケジュールとワークフローを読み、Rest が使うプロトコルに答えます。
 *   POST /{テナント}/schedules/{エリアス}/run                 → <job><id>ジョブID</id></job>
 *   POST /{テナント}/workflows/{名前}/run（partner, business, parameter） → 同上
 *   GET  /{テナント}/jobs/{ジョブID}                           → <job><resultCode>…</resultCode>…</job>
 *   該当するスケジュール・ワークフローが無い場合は 404 <error>メッセージ</error>
 * 起動: java stubs/JobServer.java [ポート(既定8080)] [データファイル]
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * ジョブサーバのスタンドインです。
 */
public class JobServer {

	/** 最後に採番したジョブID */
	private static final AtomicInteger LAST_ID = new AtomicInteger();

	/** ジョブIDごとの{終了時刻, スケジュール名, ワークフロー要素} */
	private static final Map<String, Object[]> JOBS = new ConcurrentHashMap<String, Object[]>();

	/** データファイルのルート要素 */
	private static Element data;

	/**
	 * スタンドインを起動します。
	 * @param args [ポート] [データファイル]
	 * @throws Exception 起動に失敗した場合
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/jobs.xml");
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", JobServer::handle);
		server.start();
		System.out.println("JobServer listening on localhost:" + port + " (" + dataFile + ")");
	}

	/**
	 * 要求に答えます。
	 * @param exchange HTTPの要求と応答
	 * @throws IOException 応答の送信に失敗した場合
	 */
	private static void handle(HttpExchange exchange) throws IOException {
		// パスは /{テナント}/{種類}/{名前}[/run]。テナントは区別しない。
		String[] path = exchange.getRequestURI().getRawPath().split("/");
		Map<String, String> form = decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String name = path.length > 3 ? decode(path[3]) : "";
		String kind = path.length > 2 ? path[2] + (path.length > 4 ? "/" + path[4] : "") : "";
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (post && kind.equals("schedules/run")) {
			Element schedule = find("schedule", "alias", name);
			Element workflow = schedule == null ? null : find("workflow", "name", schedule.getAttribute("workflow"));
			if (workflow == null) {
				send(exchange, 404, item("error", "スケジュール[" + name + "]はありません。"));
			}
			else {
				start(exchange, schedule.getAttribute("name"), workflow, "");
			}
		}
		else if (post && kind.equals("workflows/run")) {
			Element workflow = find("workflow", "name", name, "partnerAlias", form.get("partner"),
					"businessAlias", form.get("business"));
			if (workflow == null) {
				send(exchange, 404, item("error", "ワークフロー[" + name + "]・取引先["
						+ form.get("partner") + "]・業務[" + form.get("business") + "]に一致するものはありません。"));
			}
			else {
				start(exchange, "", workflow, form.getOrDefault("parameter", ""));
			}
		}
		else if (!post && kind.equals("jobs") && JOBS.containsKey(name)) {
			Object[] job = JOBS.get(name);
			Element workflow = (Element) job[2];
			boolean done = System.currentTimeMillis() >= (Long) job[0];
			send(exchange, 200, "<job>" + item("resultCode", done ? workflow.getAttribute("resultCode") : "")
					+ item("businessId", workflow.getAttribute("businessId"))
					+ item("businessName", workflow.getAttribute("businessName"))
					+ item("partnerId", workflow.getAttribute("partnerId"))
					+ item("partnerName", workflow.getAttribute("partnerName"))
					+ item("scheduleName", (String) job[1]) + item("workflowName", workflow.getAttribute("name")) + "</job>");
		}
		else {
			send(exchange, 400, item("error", "不正な要求です: " + exchange.getRequestMethod() + " "
					+ exchange.getRequestURI()));
		}
	}

	/**
	 * ジョブを開始してジョブIDを返します。
	 * @param exchange HTTPの要求と応答
	 * @param scheduleName スケジュール名（ワークフローを直接実行した場合は空文字）
	 * @param workflow ワークフロー要素
	 * @param parameter ワークフローに渡すパラメータ
	 * @throws IOException 応答の送信に失敗した場合
	 */
	private static void start(HttpExchange exchange, String scheduleName, Element workflow, String parameter)
			throws IOException {
		String id = String.valueOf(LAST_ID.incrementAndGet());
		long end = System.currentTimeMillis() + 1000L * Long.parseLong(workflow.getAttribute("seconds"));
		JOBS.put(id, new Object[] {end, scheduleName, workflow});
		System.out.println("job " + id + ": スケジュール[" + scheduleName + "] ワークフロー[" + workflow.getAttribute("name")
				+ "] 取引先[" + workflow.getAttribute("partnerAlias") + "] 業務[" + workflow.getAttribute("businessAlias")
				+ "] パラメータ[" + parameter + "]");
		send(exchange, 200, "<job><id>" + id + "</id></job>");
	}

	/**
	 * 属性がすべて一致する最初の要素を探します。
	 * @param tag 要素名
	 * @param pairs 属性名と値の並び
	 * @return 一致した要素（無い場合はnull）
	 */
	private static Element find(String tag, String... pairs) {
		NodeList nodes = data.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			boolean match = true;
			for (int j = 0; j < pairs.length; j += 2) {
				match &= element.getAttribute(pairs[j]).equals(pairs[j + 1]);
			}
			if (match) {
				return element;
			}
		}
		return null;
	}

	/**
	 * フォーム形式の本文を名前と値に分けます。
	 * @param body 本文
	 * @return 名前と値のMap
	 */
	private static Map<String, String> decodeForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equal = pair.indexOf('=');
			if (equal > 0) {
				form.put(decode(pair.substring(0, equal)), decode(pair.substring(equal + 1)));
			}
		}
		return form;
	}

	/**
	 * URLエンコードされた値を戻します。
	 * @param value 値
	 * @return 戻した値
	 */
	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/**
	 * XMLの要素を1つ作ります。
	 * @param name 要素名
	 * @param value 値
	 * @return 要素の文字列
	 */
	private static String item(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	/**
	 * XMLの特殊文字を置き換えます。
	 * @param value 値
	 * @return 置き換えた値
	 */
	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * XMLの応答を送ります。
	 * @param exchange HTTPの要求と応答
	 * @param status HTTPステータス
	 * @param xml 本文
	 * @throws IOException 送信に失敗した場合
	 */
	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
