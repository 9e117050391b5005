package com.prilavia.controller.util;

import java.util.Map;

public final class ProcessHelper {
	// Removes the NVXRUNTIMESETUP environment variable from the supplied environment.
	public static void cleanEnvironment(Map<String,String> env) {
		env.remove("NVXRUNTIMESETUP");
	}
	
	/**
	 * Static methods only; the private constructor blocks instantiation.
	 */
	private ProcessHelper() {}    
}
