/*
 * Runs an external command line for bulk loading, prints each line of its output, and checks its
 * exit status. On a nonzero exit or any error, it writes a comma-separated record to
 * CDPDatalakeBuilder.jdbcLogger and an error with a stack trace to its file logger, then throws.
 */
package main.anthea_5150;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class OracleDataLoader {
    private static FileInputStream fis = null;
    PreparedStatement pstmt = null;
    Connection conn = null;
    private static String msg = "";
    private static StringWriter stackTrace;

    /**
     * This method bulk loads the data into the target table. The bulk loading is achieved by a command line job.
     */
    protected static void OracleLoader(String sql, int task_id) throws Exception {
        int exitVal = 0;
        Process p = null;
        try {
            // The command is split on whitespace with no shell, so quotes, pipes and redirects are
            // passed literally. Its output, errors included, is read to the end before waiting.
            p = new ProcessBuilder(sql.trim().split("\\s+")).redirectErrorStream(true).start();
            System.out.println("Before executing rt.");
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s;
            // The output is drained before waitFor because a child process can block once its
            // output pipe fills, and then waitFor would never return.
            while ((s = br.readLine()) != null) {
                System.out.println("line: " + s);
            }
            p.waitFor();

            // A nonzero exit is logged and thrown.
            exitVal = p.exitValue();
            System.out.println("ExitValue: " + exitVal);
            if (exitVal != 0) {
                System.out.println("The command line job did not execute successfully");
                // The record's fields are, in order: task_id, the attempt number, 1, "Populating
                // tables", msg, 0, 55501 and 1.
                CDPDatalakeBuilder.jdbcLogger.info(
                    new StringBuilder().append(task_id).append(",").append(CDPDatalakeBuilder.attemptNo).append(",").append(1)
                    .append(",Populating tables,").append(msg).append(",0,55501,1").toString());
                stackTrace = new StringWriter();
                CDPDatalakeBuilder.fileloger.error("The command line job did not execute successfully\n" + stackTrace.toString());
                // This throw lands in the catch below, which writes a second jdbcLogger record. It
                // then rethrows with msg followed by this message, for example "The command line
                // job exited with 3".
                throw new Exception("The command line job exited with " + exitVal);
            } else {
                System.out.println("The command line job executed successfully." + exitVal);
            }
        } catch (Exception se) {
            System.out.println("The command line job did not execute successfully");
            System.out.println(se.getMessage());
            CDPDatalakeBuilder.jdbcLogger.info(new StringBuilder().append(task_id).append(",").append(CDPDatalakeBuilder.attemptNo).append(",").append(1)
                            .append(",Populating tables,").append(msg).append(",0,55501,1").toString());
            stackTrace = new StringWriter();
            se.printStackTrace(new PrintWriter(stackTrace));
            CDPDatalakeBuilder.fileloger.error(se.getMessage() + "\n"
                            + stackTrace.toString());
            // The original exception is kept as the cause, so its stack trace stays available to
            // the caller.
            throw new Exception(msg + se.getMessage(), se);
        } finally {
            // destroy ends the child process if it is still running, for example when reading its
            // output failed; after a normal exit it has no effect.
            if (p != null)
                p.destroy();
        }
    }
}
