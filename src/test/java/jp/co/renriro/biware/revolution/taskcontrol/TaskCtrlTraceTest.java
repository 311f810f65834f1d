/*
 * Creates trace files dated 40 and 10 days back and checks that deleteOldTraceFile removes only
 * the older one.
 */
package jp.co.renriro.biware.revolution.taskcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/**
 * トレースファイルの保存期間の規則を確かめるテストです。
 */
public class TaskCtrlTraceTest {

	/** クラスパスの横のtaskCtrlTraceから30日より前の.Logだけを削除する */
	@Test
	public void deletesOnlyFilesOlderThanThirtyDays() throws Exception {
		// Pointing java.class.path at a jar in the working directory makes the taskCtrlTrace
		// folder beside it the one the class cleans.
		System.setProperty("java.class.path", new File("taskctrl.jar").getAbsolutePath());
		File folder = new File("taskCtrlTrace");
		folder.mkdir();
		File old = new File(folder, daysAgo(40) + ".Log");
		File recent = new File(folder, daysAgo(10) + ".Log");
		old.createNewFile();
		recent.createNewFile();
		assertTrue(new TaskCtrlTrace("taskCtrlTrace").deleteOldTraceFile());
		assertFalse(old.exists());
		assertTrue(recent.exists());
		// Removes the kept file so a rerun starts with only its own files.
		recent.delete();
	}

	/**
	 * 指定日数前の日付を取得します。
	 * @param days 日数
	 * @return yyyy-MM-dd形式の日付
	 */
	private static String daysAgo(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -days);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}
}
