/*
 * Fills templates from the people table, which is created through the pool before the tests run.
 * SQL blocks feed repeats and result counts, paging moves through rows, and form controls mark the
 * value that was sent. It also checks which pages are served without a database connection, and
 * whether pages come from disk or from the cache.
 */
package com.calralia;

import static org.junit.Assert.assertEquals;

import com.calralia.server.ComfireConfig;
import com.calralia.server.DBPool;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

public class TemplateTest extends ServerTestCase {

	/**
	 * Declares the columns of the result sets rs and rsy, each with a number and an SQL type.
	 */
	private static final String OBJECTS = "**NAS_DB_OBJECTS**\nrs.id, 1, INTEGER\nrs.name, 2, VARCHAR\nrsy.id, 1, INTEGER\nrsy.name, 2, VARCHAR\n**NAS_DB_OBJECTS**\n";

	private static final String REPEAT = "<ul>\n**NAS-REPEAT NAME=rs**\n<li>**rs.id** **rs.name**</li>\n**NAS-REPEAT NAME=rs**\n</ul>\n";

	private static String sql(String name, String where, String more) {
		// Builds an SQL block from the select, a where clause whose |**name**| marks take request
		// values, ordering by id, and any extra settings, closed by the block's name.
		return "**NAS_SQL_OBJECTS**\n**NAS_SELECT =SELECT id, name FROM people**\n**NAS_WHERE = WHERE " + where + "**\n"
		    + "**NAS_ORDER = ORDER BY id**\n" + more + "**NAS_SQL_OBJECTS NAME=" + name + "**\n";
	}

	@BeforeClass
	public static void fill() throws Exception {
		Connection con = DBPool.pickup();
		Statement stmt = con.createStatement();
		stmt.execute("CREATE TABLE people (id INT, name VARCHAR(20))");
		// O''Neil stores a single apostrophe; the byname page checks that a request value holding
		// one still matches.
		stmt.execute("INSERT INTO people VALUES (1, 'Ann'), (2, 'Ben'), (3, 'Cy'), (4, 'Dan'), (5, 'Eve'), (6, 'Fay'), (7, 'Gus'), (8, 'O''Neil')");
		stmt.close();
		DBPool.push(con);
	}

	@Test
	public void sqlBlockFillsRepeatOrHandlerText() throws Exception {
		page("list", OBJECTS + sql("rs", "id <= |**max**|", "") + REPEAT + "**NumberOfResults_rs**");
		String id = session();
		// With max=0 no row matches, so TestManagement's onFirstRepeatIsNull text replaces the
		// repeat; with no NAS_NFC the count text shows maxOnSite as 0.
		assertEquals("<ul>\n<li>1 Ann</li>\n<li>2 Ben</li>\n</ul>\npage of 0\n", request("sessionID=" + id + "&SITE=list&max=2"));
		assertEquals("<ul>\nno rows in rs\n</ul>\npage of 0\n", request("sessionID=" + id + "&SITE=list&max=0"));
		page("byname", OBJECTS + sql("rs", "name = |**who**|", "") + REPEAT);
		assertEquals("<ul>\n<li>8 O&#39;Neil</li>\n</ul>\n", request("sessionID=" + id + "&SITE=byname&who=O'Neil"));
		page("all", OBJECTS + "**NAS_SQL_OBJECTS**\n**NAS_SELECT =SELECT id, name FROM people**\n**NAS_MR = 1**\n**NAS_SQL_OBJECTS NAME=rs**\n" + REPEAT);
		assertEquals("<ul>\n<li>1 Ann</li>\n</ul>\n", request("sessionID=" + id + "&SITE=all"));
	}

	@Test
	public void pagingMovesOnAndBack() throws Exception {
		// With NAS_NFC = 3 the eight rows show three at a time; NAS_NEXT and NAS_PREV name rs, and
		// in the same session each move starts from the page shown before.
		page("paged", OBJECTS + sql("rs", "id > 0", "**NAS_NFC = 3**\n") + REPEAT);
		String id = session();
		String first = "<ul>\n<li>1 Ann</li>\n<li>2 Ben</li>\n<li>3 Cy</li>\n</ul>\n";
		assertEquals(first, request("sessionID=" + id + "&SITE=paged"));
		assertEquals("<ul>\n<li>4 Dan</li>\n<li>5 Eve</li>\n<li>6 Fay</li>\n</ul>\n", request("sessionID=" + id + "&SITE=paged&NAS_NEXT=rs"));
		assertEquals(first, request("sessionID=" + id + "&SITE=paged&NAS_PREV=rs"));
	}

	@Test
	public void controlsShowTheCurrentValue() throws Exception {
		page("controls", OBJECTS
		    + "**NAS_VO TYPE=\"CHOICE\" NAME=\"color\" DB_VALUE=r|g HTML_VALUES=Red|Green REFERENZ=C1**\n**C1**\n"
		    + "**NAS_VO TYPE=\"RADIO\" NAME=\"color\" DB_VALUE=r|g HTML_VALUES=Red|Green REFERENZ=R1**\n**R1**\n"
		    + sql("rs", "id <= 2", "") + "**NAS_VO TYPE=\"LIST\" NAME=\"pick\" NAS_SQL_REF=rs.id|rs.name|pick| REFERENZ=L1 FIRST_VALUE=0 FIRST_NAME=none**\n**L1**\n"
		    + sql("rsy", "id <= 2", "") + "**NAS_VO TYPE=\"LIST\" NAME=\"pick\" NAS_SQL_REF=rsy.id|rsy.name|pick| REFERENZ=L2 FIRST_NAME=none FIRST_VALUE=0**\n**L2**\n");
		// Both lists must match although FIRST_VALUE and FIRST_NAME come in opposite order; option
		// 2 is selected because pick=2 was sent.
		String list = "<select NAME=\"pick\" >\n<OPTION VALUE=\"0\" >none </option>\n<OPTION VALUE=\"1\" >Ann </option>\n"
		    + "<OPTION VALUE=\"2\" selected>Ben </option>\n</select>\n";
		assertEquals("<select NAME=\"color\" size=0 >\n<OPTION VALUE=\"r\" >Red </option>\n<OPTION VALUE=\"g\" selected>Green </option>\n</select>\n"
		    + "<INPUT TYPE=\"RADIO\" NAME=\"color\"  VALUE=\"r\" >Red \n<INPUT TYPE=\"RADIO\" NAME=\"color\"  VALUE=\"g\" checked >Green \n"
		    + list + list, request("sessionID=" + session() + "&SITE=controls&color=g&pick=2"));
	}

	@Test
	public void withoutDatabaseOnlyPagesWithoutConnectionAreShown() throws Exception {
		page("plain", "plain");
		ComfireConfig.properties.setProperty("PLAIN.NOCONNECTION", "true");
		String url = ComfireConfig.properties.getProperty("DBURL");
		// IFEXISTS=TRUE keeps H2 from creating the database, so every new connection fails; the
		// loop then empties the pool.
		ComfireConfig.properties.setProperty("DBURL", "jdbc:h2:mem:gone;IFEXISTS=TRUE");
		try {
			Connection con;
			while ((con = DBPool.pickup()) != null) {
				con.close();
			}
			String id = session();
			assertEquals("plain\n", request("sessionID=" + id + "&SITE=plain"));
			ComfireConfig.properties.setProperty("PLAIN.NOCONNECTION", "false");
			// Once the page needs a connection, the failed pickup sends the request to noAuth.
			assertEquals(NOAUTH, request("sessionID=" + id + "&SITE=plain"));
		} finally {
			ComfireConfig.properties.setProperty("DBURL", url);
		}
	}

	@Test
	public void pagesComeFromDiskOrCache() throws Exception {
		String id = session();
		assertEquals(LOGOUT, request("sessionID=" + id + "&SITE=nosuchpage"));
		ComfireConfig.properties.setProperty("CACHE", "true");
		try {
			page("cached", "one");
			assertEquals("one\n", request("sessionID=" + id + "&SITE=cached"));
			page("cached", "two");
			// With CACHE on, the first read stays in memory, so the rewritten file isn't seen.
			assertEquals("one\n", request("sessionID=" + id + "&SITE=cached"));
		} finally {
			ComfireConfig.properties.setProperty("CACHE", "false");
		}
	}
}
