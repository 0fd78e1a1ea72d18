/*
 * Calls DataBuilderService and CDPDatalakeBuilder helpers directly, without running the program.
 * The tests pin down how SQL text is split, which statements a table status selects, how lines are
 * counted, and how database and table names are built. Only the last test touches the metadata
 * database; it first stores two encrypted connection records.
 */
package main.anthea_5150;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.edm.internal.exception.NullValueFound;

/**
 * The rules that the load jobs rest on.
 */
class DataBuilderServiceTest {
	private final DataBuilderService service = new DataBuilderService();

	private static LinkedList<String> tableInfo(String status, String create, String alter, String load) {
		// The five entries are the status, the create, alter and load statements, then a table
		// name.
		return new LinkedList<>(Arrays.asList(status, create, alter, load, "orders"));
	}

	@Test
	void writeTempSplitsOnTheDelimiterAndDropsSemicolons() {
		LinkedList<String> sqls = new LinkedList<>();
		// "a;|@|b;" splits into a and b with the semicolons gone. The null and blank entries add
		// nothing. The leading |~| stays on c, and the trailing delimiter leaves no empty entry.
		service.writeTemp(sqls, Arrays.asList("a;|@|b;", null, " ", "|~|c|@|"));
		assertEquals(List.of("a", "b", "|~|c"), sqls);
	}

	@Test
	void prepareSqlsChoosesTheStatementsByStatus() throws Exception {
		// Status 0 gives create then load, and 1 gives alter then load. Status 9 gives nothing,
		// while status 3 still needs the alter statement, since a null there throws
		// NullValueFound.
		assertEquals(List.of("create", "load"), service.prepareSqls(tableInfo("0", "create", "alter", "load"), 1, 1, 1));
		assertEquals(List.of("alter", "load"), service.prepareSqls(tableInfo("1", "create", "alter", "load"), 1, 1, 1));
		assertEquals(List.of(), service.prepareSqls(tableInfo("9", "create", "alter", "load"), 1, 1, 1));
		assertThrows(NullValueFound.class, () -> service.prepareSqls(tableInfo("0", "create", "alter", null), 1, 1, 1));
		assertThrows(NullValueFound.class, () -> service.prepareSqls(tableInfo("3", "create", null, "load"), 1, 1, 1));
	}

	@Test
	void getRowCountCountsLinesWithoutATrailingEmptyOne(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("f.txt");
		Files.writeString(file, "a\nb\n");
		// A trailing newline adds no line, a last line without one still counts, and an empty or
		// missing file gives 0 rather than an error.
		assertEquals(2, DataBuilderService.getRowCount(file.toString()));
		Files.writeString(file, "a\nb\nc");
		assertEquals(3, DataBuilderService.getRowCount(file.toString()));
		Files.writeString(file, "");
		assertEquals(0, DataBuilderService.getRowCount(file.toString()));
		assertEquals(0, DataBuilderService.getRowCount(dir.resolve("missing").toString()));
	}

	@Test
	void dynamicNamesAreBuiltFromTheirPattern() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String pattern = "[{\"type\":\"fixed text\",\"value\":\"sales\",\"delimiter\":\"_\"},"
				+ "{\"type\":\"date format\",\"value\":\"yyyyMMdd\",\"delimiter\":\"null\"}]";
		// Each part has a type, a value and a delimiter, where the text "null" means none. Here
		// sales, then "_", then today's yyyyMMdd give sales_ followed by the date.
		assertEquals("sales_" + today, DataBuilderService.parse_db_name(1, pattern, null));
		assertEquals("sales_" + today, CDPDatalakeBuilder.retrieve_tablename("orders", pattern));
		// A null pattern keeps the table name as given.
		assertEquals("orders", CDPDatalakeBuilder.retrieve_tablename("orders", null));
		// A part without a value, or without a type, throws.
		assertThrows(Exception.class, () -> DataBuilderService.parse_db_name(1, "[{\"type\":\"fixed text\"}]", null));
		assertThrows(Exception.class, () -> CDPDatalakeBuilder.retrieve_tablename("orders", "[{\"value\":\"x\"}]"));
	}

	@Test
	void staticDatabaseNamesComeFromTheConnectionParameters() throws Exception {
		Jobs.connection(901, "{\"db_type\":\"MYSQL\",\"dbname\":\"sales\",\"login\":\"etl\"}");
		Jobs.connection(902, "{\"db_type\":\"oracle\",\"dbname\":\"sales\",\"login\":\"etl\"}");
		// The stored value is passed still encrypted, so parse_db_name decrypts it. A MYSQL record
		// then gives its dbname, and an oracle record gives its login.
		assertEquals("sales", DataBuilderService.parse_db_name(0, null, Jobs.value("select bdi_attrib_224 from bdi_tbl_1020 where bdi_attrib_223 = 901")));
		assertEquals("etl", DataBuilderService.parse_db_name(0, null, Jobs.value("select bdi_attrib_224 from bdi_tbl_1020 where bdi_attrib_223 = 902")));
	}
}
