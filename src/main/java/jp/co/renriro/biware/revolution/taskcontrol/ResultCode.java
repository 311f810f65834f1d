/*
 * Defines the tool's integer result codes and keeps a per-instance map from ten of them to console
 * messages. Codes are stored as their decimal strings, so -4 is stored under "-4". getResultString
 * converts the int the same way before the lookup.
 */
package jp.co.renriro.biware.revolution.taskcontrol;

import java.util.HashMap;

/**
 * 戻り値とメッセージの対を保持するクラスです。
 */
public class ResultCode {

	/** Map */
	private HashMap<String,String> hmResultCode = new HashMap<String,String>();

	/** マップの取得 */
	protected HashMap<String,String> gethmResultCode() {
		return this.hmResultCode;
	}

	/** マップの設定 */
	protected void sethmResultCode(HashMap<String,String> value) {
		// Replaces the whole map, so any code missing from the new map loses its message.
		this.hmResultCode = value;
	}

	/** 正常終了 */
	public static final int TASKCTRL_ERR_START = 0;

	/** 引数エラー */
	public static final int TASKCTRL_ERR_ARG = -1;

	/** 設定ファイルエラー */
	public static final int TASKCTRL_ERR_XML = -2;

	/** 設定ファイルServer設定エラー */
	public static final int TASKCTRL_ERR_XML_NODATA = -3;

	/** Web Service接続エラー */
	public static final int TASKCTRL_ERR_WEBSERVICE = -4;

	/** スケジュール未登録エラー */
	public static final int TASKCTRL_ERR_WEBSERVICE_NOSCHEDULE = -5;

	/** WebService戻り値取得エラー */
	public static final int TASKCTRL_ERR_WEBSERVICE_RC = -6;

	/** ワークフロー未登録エラー */
	public static final int TASKCTRL_ERR_WEBSERVICE_NOWORKFROW = -7;

	/** 実行結果エラー */
	public static final int ERROR_JOB_RETURN = -10;

	/** ResultCode 取得エラー */
	public static final int ERROR_JOB_RETURN_NORESULTCODE = -11;

	/** トレース書き込みエラー */
	public static final int TASKCTRL_ERR_WRITETRACE = -12;

	/** 未定義のエラー */
	public static final int TASKCRTL_ERR_END = -99;

	/** コンストラクタ */
	public ResultCode() {
		// マップ登録
		this.hmResultCode.put(String.valueOf(TASKCTRL_ERR_ARG), "引数が一致しません。");
		this.hmResultCode.put(String.valueOf(TASKCTRL_ERR_XML), "設定ファイルの読み込みに失敗しました。");
		this.hmResultCode.put(String.valueOf(TASKCTRL_ERR_XML_NODATA), "設定ファイルのserverの設定を取得できませんでした。");
		this.hmResultCode.put(String.valueOf(TASKCTRL_ERR_WEBSERVICE), "スケジュール(ワークフロー)実行時にWEBサービスへの接続に失敗しました。");
		this.hmResultCode.put(String.valueOf(TASKCTRL_ERR_WEBSERVICE_NOSCHEDULE), "該当するスケジュールがありません。");
		this.hmResultCode.put(String.valueOf(TASKCTRL_ERR_WEBSERVICE_RC), "スケジュール結果取得時にWEBサービスへの接続に失敗しました。");
		this.hmResultCode.put(String.valueOf(TASKCTRL_ERR_WEBSERVICE_NOWORKFROW), "ワークフローの引数（取引先、業務、ワークフロー名）が違います。");
		this.hmResultCode.put(String.valueOf(ERROR_JOB_RETURN), "戻り値を取得時にWebサービスに接続できませんでした。");
		this.hmResultCode.put(String.valueOf(ERROR_JOB_RETURN_NORESULTCODE), "予期せぬエラーが発生しました。");
		this.hmResultCode.put(String.valueOf(TASKCTRL_ERR_WRITETRACE), "ログの書き込みに失敗しました。");
	}

	/**
	 * 戻り値に対応するメッセージを返します。
	 * @param iResultCode 戻り値
	 * @return 戻り値に対応するメッセージ
	 */
	public String getResultString(int iResultCode) {
		String sResultCode = String.valueOf(iResultCode);
		// A code not registered in the constructor, such as 0 or -99, returns null, so callers
		// print the word null.
		return this.hmResultCode.get(sResultCode);
	}
}
