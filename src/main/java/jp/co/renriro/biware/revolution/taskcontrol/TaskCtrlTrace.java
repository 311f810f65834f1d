/*
 * Appends timestamped lines to one trace file per day in a folder beside the class path, and
 * prunes that folder's files older than thirty days on every write. writeLine and
 * deleteOldTraceFile share the folder name given to the constructor, and both derive the same
 * directory from the java.class.path property. Write and delete failures are reported on the
 * console.
 */
package jp.co.renriro.biware.revolution.taskcontrol;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * トレース処理を行うクラス。
 * </p>
 *
 * トレースは日付ごとのファイルに追記する。<br>
 * 保存日数を超えたファイルに関しては随時削除を行う。
 */
public class TaskCtrlTrace {

	/**
	 * フォルダ名
	 */
	private String folderName = "";

	/**
	 * trueの場合のみトレースを出力するフラグ
	 */
	private boolean isfirst = true;

	/**
	 * 保存ファイルの有効日数（現在日からさかのぼる日数）。<br>
	 */
	private static final int C_DEFAULTMAX = -30;

	/**
	 * フォルダかファイルを判定する
	 */
	private boolean isFolder = false;

	/**
	 * [コンストラクタ]
	 *
	 * @param traceName トレースフォルダ/トレースファイルの名前
	 */
	public TaskCtrlTrace(String traceName) {
		this.initialize(traceName, true);
	}

	/**
	 * 初期化処理
	 *
	 * @param traceName トレースフォルダ/トレースファイルの名前
	 * @param folderflg trueはフォルダのとき
	 */
	private void initialize(String traceName, boolean folderflg) {
		folderName = traceName;
		isFolder = folderflg;
	}

	/**
	 * 指定された文字列を1行としてトレース出力する。<br>
	 * <br>
	 * 出力フォーマットは以下の通りとする。<br>
	 * <br>
	 * [出力時間] [プロセスID] message
	 *
	 * @param format 出力文字列の書式
	 * @param items 書式に埋め込む値
	 */
	public void writeLine(String format, Object... items) {
		BufferedWriter bw;
		PrintWriter printwriter;
		try {
			if (isfirst == false){
				return;
			}
			String strClassPath = "";
			if (isFolder){

				strClassPath = System.getProperty("java.class.path");
				// Keeps everything up to and including the last file separator. A class path of
				// lib/app.jar gives lib/, and one with no separator gives an empty prefix, so the
				// folder is then relative to the working directory.
				String tracePath = strClassPath.substring(0, strClassPath.lastIndexOf(File.separator) + 1);

				File traceFolder = new File(tracePath + folderName);

				if (traceFolder.exists() || traceFolder.mkdir())
				{
					String strTraceFileName = "";
					Date date = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					String dateToday = dateFormat.format(date);
					// There is one file per day, named like yyyy-MM-dd.Log and joined with the
					// path separator.
					strTraceFileName = tracePath + folderName + File.separator + dateToday + ".Log";

					// Opened in append mode, so lines from several runs on the same day collect in
					// one file; pruning then runs before each write.
					FileWriter ediTraceTextWriter = new FileWriter(strTraceFileName, true);

					// 保存期間を超えたトレースファイルの削除
					if( deleteOldTraceFile() != true ){
						// 削除に失敗した場合はコンソールに出力する。
						System.out.println("保存期間切れの不要なファイルの削除に失敗しました。");
					}

					try {
						// 現在のプロセスIDを取得する。
						String strProcessID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
						Date nowtime = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss.SSS");
						bw = new BufferedWriter(ediTraceTextWriter);
						printwriter = new PrintWriter(bw, true);
						// The message is used as a format pattern for items, so a % in it is read
						// as a specifier. The line reads [HH:mm:ss.SSS] [pid] text, where pid is
						// the part of the runtime name before the first @.
						printwriter.println("[" + sdf.format(nowtime) + "]" + " " + "[" + strProcessID + "]" + " "
								+ String.format(format, items));
						printwriter.close();
					} catch (Exception ex) {
						ediTraceTextWriter.close();
						System.out.println("トレースメッセージの出力に失敗しました。");
					}
				}
			}
		} catch (IOException io) {
			System.out.println("トレースメッセージの出力に失敗しました。");
		}
	}

	/**
	 * 保存期間を超えたトレースファイルの削除を実行する。<br>
	 * 比較時は日付の時分秒は0時0分0秒とした値とする。(時分秒は考慮しない) <br>
	 * 保存期間は-30。(30日前)とする。<br>
	 *
	 * @return 削除処理実行結果判定フラグ
	 */
	protected boolean deleteOldTraceFile() {
		String today = "";
		Calendar duedate = Calendar.getInstance();
		String strfileTime = "";
		// The folder scanned here is the one writeLine writes to, beside the class-path entry.
		String path = System.getProperty("java.class.path");
		path = path.substring(0, path.lastIndexOf(File.separator) + 1) + folderName;

		/* システム日付を取得 */
		Date date = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
		today = sdf1.format(date);
		try{
			// Formatting and then parsing with yyyy/MM/dd drops the time of day, so the cutoff
			// falls at midnight.
			Date dfdate = sdf1.parse(today);
			duedate.setTime(dfdate);
		}catch(ParseException ex){
			System.out.println(ex.toString());
		}

		/* 削除日付を算出する */
		duedate.add(Calendar.DATE, C_DEFAULTMAX);
		// With today as day D, the cutoff is midnight of D minus 30. A file named for D minus 31
		// compares less and is deleted; one named for D minus 30 compares equal and is kept.
		Date dDuedate = duedate.getTime();

		File traceFolder = new File(path);
		// If the folder can't be listed, listFiles gives null and the resulting exception in the
		// loop makes the method return false.
		File[] logFiles = traceFolder.listFiles(getFileExtensionFilter(".Log"));

		try {
			for (int i = 0; i < logFiles.length; i++)
			{
				File logFile = logFiles[i];
				strfileTime = logFile.toString().replace(".Log","");
				// The date comes from the last ten characters of the path after .Log is removed,
				// so names must end in yyyy-MM-dd.Log; a name that fails to parse ends the scan
				// with false.
				strfileTime = strfileTime.substring(strfileTime.length()-10);
				strfileTime = strfileTime.replace("-","/");
				Date dfileTime = sdf1.parse(strfileTime);
				// Date型変数の大小評価を行う。 負の値の場合は経過している。
				int diff = dfileTime.compareTo(dDuedate);

				// 削除日付より前の場合削除する
				if (diff < 0){
					// 失敗した場合falseをreturnする。
					if (!logFile.delete()) {
						// The first failed deletion stops the scan and leaves later files for a
						// later call.
						return false;
					}
				}
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * 指定した拡張子で終わるファイル名を選択するフィルタを取得
	 *
	 * @param value 拡張子
	 * @return ファイル名フィルタ
	 */
	public static FilenameFilter getFileExtensionFilter(String value) {
		return new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				// Matches a case-sensitive suffix of the bare file name, so .log files are not
				// selected.
				return name.endsWith(value);
			}
		};
	}

}
