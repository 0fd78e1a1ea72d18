/*
 * Encrypts a file with AES under the settings' cipher.key and writes the result to another path.
 * It logs a start row to the JDBC logger, then either a success row or an error row. key() is
 * shared with Decrypt.
 */
package com.edm.internal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

/**
 * Writes the AES encrypted copy of a file with the key of the settings.
 */
public class CipherData {

	static SecretKeySpec key() {
		return new SecretKeySpec(JsonToMapConveter.setting("cipher.key").getBytes(StandardCharsets.UTF_8), "AES");
	}

	public static void encrypt(Logger jdbcLogger, Logger filelogger, int task_id, int attemptNo, int step,
			String message, String inFile, String outFile) throws Exception {
		jdbcLogger.info(task_id + "," + attemptNo + "," + step + "," + message + ",,0,0,0");
		try {
			Cipher cipher = Cipher.getInstance("AES");
			// key() is called inside the try, so a missing cipher.key or one of a length AES
			// rejects is logged as an encryption error too.
			cipher.init(Cipher.ENCRYPT_MODE, key());
			// The whole input is read and encrypted in one doFinal call, so memory use grows with
			// the file size.
			Files.write(Paths.get(outFile), cipher.doFinal(Files.readAllBytes(Paths.get(inFile))));
			jdbcLogger.info(task_id + "," + attemptNo + "," + step + "," + message + ",,1,0,0");
		} catch (Exception e) {
			jdbcLogger.info(task_id + "," + attemptNo + "," + step + "," + message + ",Encryption error,0,55501,1");
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			filelogger.error(e.getMessage() + "\n" + stackTrace);
			// Rethrown so the caller still fails after the error row and stack trace are logged.
			throw e;
		}
	}
}
