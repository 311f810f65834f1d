/*
 * Builds Commandline objects from argument arrays and checks isWorkflow, isSchedule and isAsync,
 * plus the empty parameter when none is given.
 */
package jp.co.renriro.biware.revolution.taskcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * コマンドライン引数の判定規則を確かめるテストです。
 */
public class CommandlineTest {

	/** ワークフローは4つ以上、スケジュールはちょうど2つの引数で、wで終わるフラグだけが完了を待つ */
	@Test
	public void flagsNeedTheirArgumentCounts() {
		Commandline workflow = new Commandline(new String[] {"-frw", "wf", "p", "b"});
		assertTrue(workflow.isWorkflow());
		assertFalse(workflow.isAsync());
		assertEquals("", workflow.parameter());
		// A workflow name and partner alone are too few, so a business alias is required.
		assertFalse(new Commandline(new String[] {"-fr", "wf", "p"}).isWorkflow());
		assertTrue(new Commandline(new String[] {"-r", "a"}).isAsync());
		// -rw followed by two names is not a schedule run, so a schedule takes exactly one name.
		assertFalse(new Commandline(new String[] {"-rw", "a", "b"}).isSchedule());
		assertFalse(new Commandline(new String[] {"-frw", "a"}).isSchedule());
	}
}
