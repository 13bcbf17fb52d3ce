/*
 * Runs one JSON command, read from a file path or from standard input when the single argument is
 * "-", by choosing a subclass from its "action" string and running it. main parses the JSON, and
 * handleCommand checks the action and dispatches through getHandlerForAction. setCommand must come
 * before run, because both doRun and createTempFile read cmdObj. run wraps doRun so that any
 * exception prints its stack trace and ends the process with exit code -1; doInputError ends the
 * process the same way after printing only a message.
 */
package org.brarilio;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.brarilio.commandhandlers.CreatePdfOutlineHandler;
import org.brarilio.commandhandlers.JoinPdfsHandler;
import org.brarilio.commandhandlers.SetPdfMetadataHandler;
import org.brarilio.misc.FileHelper;

public abstract class CommandHandler implements Runnable {

	/**
	 * Parsed command shared with the subclass; it stays null until setCommand is called, so
	 * nothing that reads it may run before that.
	 */
	protected JsonObject cmdObj;

	protected void setCommand(JsonObject cmdObj) {
		this.cmdObj = cmdObj;
	}
	
	protected void doInputError(String msg) {
		System.err.println(msg);
		System.exit(-1);
	}

	protected void doError(Throwable e) {
		e.printStackTrace();
		System.exit(-1);
	}

	protected File createTempFile(String suffix) throws IOException {
		return createTempFile("pdf24_", suffix);
	}

	/**
	 * Uses the command's optional "tempFileDir" key; without it dir stays null and
	 * File.createTempFile falls back to the system temporary directory. deleteOnExit removes the
	 * file when the JVM exits normally, so callers need not delete it.
	 */
	protected File createTempFile(String prefix, String suffix) throws IOException {
		File dir = null;
		if (cmdObj.has("tempFileDir"))
			dir = new File(cmdObj.get("tempFileDir").getAsString());
		File file = File.createTempFile(prefix, suffix, dir);
		file.deleteOnExit();
		return file;
	}

	protected abstract void doRun() throws Exception;

	@Override
	public void run() {
		try {
			doRun();
		} catch (Exception e) {
			doError(e);
		}
	}

	/**
	 * Names are matched exactly and case-sensitively; an unknown name returns null, which
	 * handleCommand turns into exit code -1.
	 */
	private static CommandHandler getHandlerForAction(String action) {
		if (action.equals("joinPdfs"))
			return new JoinPdfsHandler();
		if (action.equals("createPdfOutline"))
			return new CreatePdfOutlineHandler();
		if (action.equals("setPdfMetadata"))
			return new SetPdfMetadataHandler();
		return null;
	}

	private static void handleCommand(JsonObject cmdObj) {
		String action = getString(cmdObj, "action", null);
		if (action == null || action.isEmpty()) {
			System.err.println("Command action can't be empty");
			System.exit(-1);
		}
		System.out.println("Handle command with action: " + action);
		CommandHandler handler = getHandlerForAction(action);
		if (handler == null) {
			System.err.println("Command handler not found");
			System.exit(-1);
		}
		handler.setCommand(cmdObj);
		handler.run();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 Command Handler");
		System.out.println();
		Helper.fixCmdLineArgsEnc(args);

		if (args.length != 1) {
			System.err.println("Exactly one argument is required");
			System.exit(-1);
		}

		String commandFilePath = args[0];
		// With "-" the command JSON comes from standard input, decoded as UTF-8 like the file case
		// below.
		if (commandFilePath.equals("-")) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
				Gson gson = new Gson();
				JsonObject cmdObj = gson.fromJson(br, JsonObject.class);
				handleCommand(cmdObj);
			}
		} else {
			File cmdFile = new File(commandFilePath);
			FileHelper.ensureFileExistsExit(cmdFile);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cmdFile), "UTF-8"))) {
				Gson gson = new Gson();
				JsonObject cmdObj = gson.fromJson(br, JsonObject.class);
				handleCommand(cmdObj);
			}
		}

		System.out.println("Done");
	}

	/**
	 * Returns def when the key is absent or holds JSON null; otherwise getAsString converts the
	 * element, so a JSON number 5 yields "5".
	 */
	public static String getString(JsonObject obj, String key, String def) {
		JsonElement e = obj.get(key);
		if (e == null || e.isJsonNull())
			return def;
		return e.getAsString();
	}
}
