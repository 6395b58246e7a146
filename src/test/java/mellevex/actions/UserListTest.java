/*
 * Exercises user lists against the shared database and the USERS_DATA tree. Two studies are
 * inserted once before all tests, a CT one and an MR one whose UID extends the CT UID, and
 * removeStudies deletes both by a prefix match. A single session with a fixed sid serves every
 * test. saved() builds a list the way a request does: it writes a context file, loads it into an
 * IMRequest and saves the list from it, so each test works on files on disk.
 */
package mellevex.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserListTest {

	/**
	 * The nanoTime suffixes keep the user and the study UIDs distinct between runs that share one
	 * database.
	 */
	static String user = "u" + System.nanoTime();
	static String ct = "1.2.826.1." + System.nanoTime();
	/**
	 * mr starts with ct, so the single like pattern in removeStudies deletes both rows.
	 */
	static String mr = ct + ".2";
	static IMSession session;

	@BeforeAll
	static void studies() throws Exception {
		for (String[] row : new String[][] { { ct, "CT", "X" }, { mr, "MR", "X" } }) {
			try (PreparedStatement insert = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, MODALITY, FOLDER) values (?, ?, ?)")) {
				insert.setString(1, row[0]);
				insert.setString(2, row[1]);
				insert.setString(3, row[2]);
				insert.executeUpdate();
			}
		}
		session = new IMSession(user);
		// Context file names depend on the sid, and request() builds them with "s1", so the two
		// must stay equal.
		session._sid = "s1";
	}

	@AfterAll
	static void removeStudies() throws Exception {
		try (PreparedStatement delete = IMEnv.getDB().prepareStatement("delete from Dcstudy where STYIUID like ?")) {
			delete.setString(1, ct + "%");
			delete.executeUpdate();
		}
	}

	/** A list saved from a request context holding the values given ("key=value" lines). */
	static UserList saved(String owner, String name, String values) {
		IMProperties context = new IMProperties();
		// Pairs are split on ';' only, so a value may hold newlines, as the cCompoundLists values
		// naming several lists do; a pair without '=' makes substring throw.
		for (String line : values.split(";")) {
			int eq = line.indexOf('=');
			context.setProperty(line.substring(0, eq), line.substring(eq + 1));
		}
		// The properties are written to the context file and read back through loadContext, so the
		// list is saved from what is on disk.
		context.recWrite(request(name));
		UserList list = new UserList();
		list.setUser(owner);
		list.setList(name);
		IMRequest req = new IMRequest(session, false);
		req.loadContext(name);
		list.save(list.getListType(), req, session);
		return list;
	}

	static String request(String context) {
		String file = IMRequest.getContextFileName(user, "s1", context);
		// Creates the parent directories so the first write for this user cannot fail.
		new File(file).getParentFile().mkdirs();
		return file;
	}

	static void enable(String fid, String list) {
		// The test switches an action on for a list by writing enabled=true to fid.list.rec in the
		// user's actions directory.
		File entry = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/actions/" + fid + "." + list + ".rec");
		entry.getParentFile().mkdirs();
		Helper.writeTextFile(entry.getPath(), "enabled=true\n");
	}

	static String actionFile(String name) {
		// The tests compare the result with null for a file that must not exist.
		return Helper.readTextFile(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/actions/" + name);
	}

	@Test
	void filterClausesOfPlainAndNestedCompoundLists() {
		assertEquals(" AND ((MODALITY='CT'))", saved(user, "ct", "MODA=CT").getFilterClause());
		saved(user, "mr", "MODA=MR");
		// "ct\nmr" names two lists. The expected clause ORs their clauses, each wrapped in a
		// further pair of parentheses, and then ANDs the folder filter.
		UserList both = saved(user, "both", "cCompoundLists=ct\nmr;FOLD=X");
		assertEquals(" AND ((((MODALITY='CT'))) OR (((MODALITY='MR')))) AND ((FOLDER='X'))", both.getFilterClause());
		assertEquals(both.getFilterClause(), both.getFilterClauseWithTables()[0]);
		assertTrue(both.getFilterClauseWithTables()[1].startsWith(";") && both.getFilterClauseWithTables()[1].contains("Dcstudy"));
		// Nesting the compound list inside another one adds one more pair of parentheses around
		// the whole inner clause.
		assertEquals(" AND ((((((MODALITY='CT'))) OR (((MODALITY='MR')))) AND ((FOLDER='X'))))", saved(user, "nested", "cCompoundLists=both").getFilterClause());
		// The single quote is doubled and the one backslash becomes two; Java source shows them as
		// two and four.
		assertEquals(" AND ((PNAME='O''Brien\\\\'))", saved(user, "quote", "PNAME=O'Brien\\").getFilterClause());
	}

	@Test
	void aStudyMatchesTheListThatSelectsIt() throws Exception {
		UserList list = saved(user, "ctonly", "MODA=CT");
		assertTrue(list.isMatching(ct));
		// The MR row fails the CT modality filter, so it does not match.
		assertFalse(list.isMatching(mr));
	}

	@Test
	void actionsByRightsAndTheirFilesOnUpdate() {
		UserList list = saved(user, "acts", "MODA=MR");
		list.setListUserRights("R");
		// With rights R only prefetch and auto route are offered, in this order; the states string
		// puts a space before each off.
		assertEquals(List.of("PREFETCH", "AUTOROUTE"), List.of(list.getActionsFIDarray()));
		assertEquals(List.of("Prefetch", "Auto Route"), List.of(list.getActionsNameArray()));
		assertEquals(" off off", list.getActionsStates());
		enable("PREFETCH", "acts");
		enable("AUTOROUTE", "acts");
		assertEquals(List.of("Prefetch", "Auto Route"), list.getEnabledActionsNameList());

		// The new settings go to context "new", which updateActions reads by name. Context "apply"
		// holds the answer to apply prefetch and is loaded into session.imRequest.
		Helper.writeTextFile(request("new"), "MODA=CT\n");
		session.imRequest = new IMRequest(session, false);
		Helper.writeTextFile(request("apply"), "ActionApplyPrefetch=Yes\n");
		session.imRequest.loadContext("apply");
		// Prefetch was applied, so the matching CT study goes to its .add file, while auto route
		// only records it in a .state file. The list file ends up with the new settings and the
		// temporary list file is gone.
		assertTrue(list.updateActions("new", session));
		assertEquals(ct + "\n", actionFile("PREFETCH.acts.add"));
		assertEquals(ct + "\n", actionFile("AUTOROUTE.acts.state"));
		assertEquals(null, actionFile("AUTOROUTE.acts.add"));
		assertEquals("MODA=CT\n", Helper.readTextFile(list.getListFileName()), "the list keeps its new settings");
		assertFalse(new File(list.getListTmpFileName()).exists());
	}

	@Test
	void renamingMovesActionEntriesAndBacksUpTheSystemArchiveList() throws Exception {
		UserList list = saved(user, "old", "MODA=CT");
		enable("PREFETCH", "old");
		list.rename("new1", session);
		// After renaming, the list file ends in new1.rec and the enabled action entry has moved to
		// the new name.
		assertTrue(new File(list.getListFileName()).getPath().endsWith("/new1.rec") && list.exists());
		assertEquals("enabled=true\n", actionFile("PREFETCH.new1.rec"));

		// A list owned by @system under ARCHIVEFILTERNAME is the system archive list, here a
		// compound of "part"; renaming it must write two backup files.
		saved("@system", "part", "MODA=CT");
		UserList archive = saved("@system", UserList.ARCHIVEFILTERNAME, "cCompoundLists=part");
		File backups = new File(IMEnvBase.getEnv("USERS_DATA") + "/@system/filters/backup");
		// Backups left from earlier runs are removed first so that exactly the two written now are
		// counted.
		Helper.removeDirectoryRecursively(backups.getPath());
		archive.rename(".archive2", session);
		String[] written = backups.list();
		// Sorting puts the .deleted.comp0.rec name before .deleted.rec ('c' sorts before 'r'), so
		// index 1 is the main backup.
		java.util.Arrays.sort(written);
		assertEquals(2, written.length);
		assertTrue(written[0].endsWith(".deleted.comp0.rec") && written[1].endsWith(".deleted.rec"));
		String backup = Helper.readTextFile(backups + "/" + written[1]);
		assertTrue(backup.startsWith("# this filter was removed by renaming to .archive2 by " + user), backup);
		// The backup refers to its part by an absolute path in the backup directory instead of by
		// list name.
		assertTrue(backup.contains("cCompoundLists=" + backups.getAbsolutePath()), backup);
	}

	@Test
	void deletingRefusesReferencedListsAndReturnsTheFilesItRemoved() throws Exception {
		UserList part = saved(user, "part", "MODA=CT");
		saved(user, "whole", "cCompoundLists=part");
		// While "whole" refers to "part", delete throws with a message that it cannot be deleted.
		IMGeneralException refused = assertThrows(IMGeneralException.class, () -> part.delete(session, true));
		assertTrue(refused.getMessage().contains("cannot be deleted"));

		// Saving "whole" again with a plain filter drops the reference. Deleting "part" then
		// succeeds and returns the list file followed by the action entry it removed.
		UserList whole = saved(user, "whole", "MODA=MR");
		enable("PREFETCH", "part");
		List<String> removed = part.delete(session, true);
		assertEquals(List.of(part.getListFileName(), IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/actions/PREFETCH.part.rec"), removed);
		assertFalse(part.exists());

		File backups = new File(IMEnvBase.getEnv("USERS_DATA") + "/@system/filters/backup");
		Helper.removeDirectoryRecursively(backups.getPath());
		// The backup directory was removed above, so its parent, the filters directory, is
		// recreated before backupArchiveList runs.
		backups.getParentFile().mkdirs();
		UserList.backupArchiveList(session);
		// The single backup written must start with a "# " comment line.
		assertTrue(Helper.readTextFile(backups + "/" + backups.list()[0]).startsWith("# "));
		assertTrue(whole.exists());
	}

	@Test
	void theLockIsPerUserAndList() throws Exception {
		UserList.acquireListLock(user, "a");
		// A lock on another list of the same user must be granted within five seconds.
		CompletableFuture<Void> other = CompletableFuture.runAsync(() -> UserList.acquireListLock(user, "b"));
		other.get(5, TimeUnit.SECONDS);
		CompletableFuture<Void> same = CompletableFuture.runAsync(() -> UserList.acquireListLock(user, "a"));
		// The same user and list stay blocked, shown by a 300 ms wait that times out.
		assertThrows(TimeoutException.class, () -> same.get(300, TimeUnit.MILLISECONDS));
		UserList.releaseListLock(user, "a");
		// Once released, the waiting thread gets the lock.
		same.get(5, TimeUnit.SECONDS);
	}
}
