/*
 * Loads OAuth2 provider settings once, when the class is first used, by parsing the JSON file
 * named in Config into one shared instance. After a successful parse it schedules a repeating task
 * that calls clean on every provider. If the file does not exist or cannot be read, the instance
 * stays null, and getInstance and getProvider then return null.
 */
package com.privitra.gateway.oauth2;

import com.google.gson.Gson;
import com.privitra.TaskScheduler;
import com.privitra.gateway.Config;
import com.privitra.tools.file.FileTool;
import com.privitra.tools.file.TaskInterface;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Providers {
	private transient static Providers instance;
	private static final transient Logger logger = Logger.getLogger(Providers.class.getName());
	public Provider[] providers;

	static {
		String file = Config.getInstance().getOauth2File();
		File f = new File(file);
		if (f.exists()) {
			Gson gson = new Gson();
			try {
				String json = FileTool.toString(f, "utf-8");
				logger.info("OAuth2 providers loaded from " + file);
				instance = gson.fromJson(json, Providers.class);

				// Scheduled only after the JSON has been read; 3 * 3600 * 1000 equals 10,800,000.
				TaskScheduler.getInstance().addTask(new TaskInterface() {
					@Override
					public final void execute() {
						if (instance.providers != null) {
							for (Provider p : instance.providers) {
								p.clean();
							}
						}
					}
				}, 3 * 3600 * 1000);

			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

		}
	}

	public static Providers getInstance() {
		return instance;
	}

	/**
	 * Case-insensitive match on the provider name, first match wins; name must not be null, since
	 * equalsIgnoreCase is called on it.
	 */
	public static Provider getProvider(String name) {

		if (instance != null && instance.providers != null) {
			for (Provider p : instance.providers) {
				if (name.equalsIgnoreCase(p.name)) {
					return p;
				}
			}
		}
		return null;
	}
}
