/*
 * Parses the raw command-line tokens into either a schedule run or a workflow run and answers
 * questions about them. The first token is the mode flag. A workflow needs at least four tokens:
 * flag, workflow name, partner alias, business alias, then optional parameters. A schedule needs
 * exactly two: flag and schedule alias. Every accessor rereads the shared token list, so no call
 * order is needed, but isAsync needs at least one token.
 */
package jp.co.renriro.biware.revolution.taskcontrol;

import java.util.ArrayList;
import java.util.List;

/**
 * コマンドライン引数を分析し、保持するクラスです。
 */
public class Commandline {

	/**
	 * コンストラクタ
	 * @param args コマンドライン引数
	 */
	public Commandline(String[] args) {
		// Copies the tokens in order; a null array makes the for-each throw NullPointerException.
		for (String c : args) {
			argsList.add(c);
		}
	}

	/** スケジュール実行時のコマンド */
	public static final String C_R = "-r";

	/** スケジュール実行時のコマンド */
	private static final String C_RW = "-rw";

	/** ワークフロー実行時のコマンド */
	private static final String C_WORKFLOW_RUN_W = "-frw";

	/** ワークフロー実行時のコマンド */
	private static final String C_WORKFLOW_RUN = "-fr";

	/** コマンドライン引数を格納するリスト */
	private List<String> argsList = new ArrayList<String>();

	/** コマンドライン引数を格納するリスト */
	protected List<String> getArgsList() {
		return this.argsList;
	}

	/** コマンドライン引数を格納するリスト */
	protected void setArgsList(List<String> argsList) {
		// Keeps the caller's list by reference, so later changes to it show through every query.
		this.argsList = argsList;
	}

	/**
	 * スケジュールとワークフローどちらを実行するかを判定します。
	 * @return ワークフローを実行する場合に「true」
	 */
	public boolean isWorkflow() {
		// Fewer than four tokens is never a workflow, even with a workflow flag, so "-fr wf p"
		// gives false.
		if (this.argsList.size() >= 4) {
			if ((this.argsList.get(0).equals(Commandline.C_WORKFLOW_RUN)) ||
				(this.argsList.get(0).equals(Commandline.C_WORKFLOW_RUN_W))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 処理の完了を待つかどうかを判定します。
	 * @return 待たない場合に「true」
	 */
	public boolean isAsync() {
		// Only the flag is checked: "-fr" and "-r" return without waiting, while "-frw" and "-rw"
		// wait. An empty list makes get(0) throw.
		if ((this.argsList.get(0).equals(Commandline.C_WORKFLOW_RUN)) ||
			(this.argsList.get(0).equals(Commandline.C_R))) {
			return true;
		}
		return false;
	}

	/**
	 * スケージュールを実行するかを判定します。
	 * @return 実行する場合に「true」
	 */
	public boolean isSchedule() {
		if (this.argsList.size() == 2) {
			if ((this.argsList.get(0).equals(Commandline.C_R)) ||
				(this.argsList.get(0).equals(Commandline.C_RW))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * スケージュールエリアス名を取得します。
	 * @return スケージュールエリアス名
	 */
	public String scheduleAlias() {
		// The flag itself isn't checked here, so any non-workflow list with two or more tokens
		// yields its second token.
		if ((this.isWorkflow() == false) && (this.argsList.size() >= 2)) {
			return this.argsList.get(1);
		}
		return null;
	}

	/**
	 * ワークフロー名を取得します。
	 * @return ワークフロー名
	 */
	public String workflowName() {
		if ((this.isWorkflow()) && (this.argsList.size() >= 4)) {
			return this.argsList.get(1);
		}
		return null;
	}

	/**
	 * パートナーエリアス名を取得します。
	 * @return パートナーエリアス名
	 */
	public String partnerAlias() {
		if ((this.isWorkflow()) && (this.argsList.size() >= 4)) {
			return this.argsList.get(2);
		}
		return null;
	}

	/**
	 * ビジネスエリアス名を取得します。
	 * @return ビジネスエリアス名
	 */
	public String bizAlias() {
		if ((this.isWorkflow()) && (this.argsList.size() >= 4)) {
			return this.argsList.get(3);
		}
		return null;
	}

	/**
	 * ワークフローに渡すパラメータを取得します。
	 * @return パラメータ
	 */
	public String parameter() {
		if (this.isWorkflow()) {
			int count = this.argsList.size();
			if (count >= 5) {
				StringBuilder stringbuilder = new StringBuilder();
				boolean first = true;
				// Joins the tokens from the fifth on with single spaces:
				// ["-fr","wf","p","b","x","y"] gives "x y". With exactly four tokens, or for a
				// schedule, the result is an empty string, not null.
				for (int i = 4; i < count; i++) {
					if (first) {
						stringbuilder.append(this.argsList.get(i));
						first = false;
					}
					else {
						stringbuilder.append(" ");
						stringbuilder.append(this.argsList.get(i));
					}
				}
				return stringbuilder.toString();
			}
		}
		return "";
	}
}
