/*
 * Models one system rooted at a home directory. It finds the system's configuration file and
 * parses it through DdlXMLParser, using a property source backed by the controller config. It
 * keeps one XVM object per XVM named in the model and merges their localized models into one
 * model, which it writes to a per-system provisioning folder. configure does nothing unless
 * isConfigStale sees a changed controller config, a changed tracked file or a stale XVM, and
 * loadScript runs that check before parsing a script from the scripts directory.
 */
package com.prilavia.controller;

import com.prilavia.ddl.DdlXMLParser;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.ddl.jaxb.XvmConfigList;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlTailoring;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class System {
    /**
     * Feeds property values to the DDL parser from the controller config. When the controller
     * config turns off XVM discovery or admin connectivity, it hides the discovery descriptor key
     * and the nv.server.admin keys, returning the caller's default as if they were undefined.
     */
    final class SystemConfigPropertySource implements UtlTailoring.PropertySource {

        private Properties controllerConfig = new Properties();
        /**
         * Starts at -1, so a first refresh that sees any other modification time reads the two
         * flags. Otherwise both flags keep their initial value of true.
         */
        private long configTimestamp = -1;
        private Controller controller;
        private boolean configureXvmDiscovery = true;
        private boolean configureXvmAdmin = true;

        SystemConfigPropertySource (Controller controller) throws IOException
        {
            this.controller = controller;
            refresh();
        }

        public String getValue (String key, String defaultValue)
        {
            if (key != null)
            {
                if (!this.configureXvmDiscovery && "nv.discovery.descriptor".equals(key))
                    return defaultValue;

                if (!this.configureXvmAdmin && key.startsWith("nv.server.admin"))
                    return defaultValue;
            }

            return controllerConfig.getProperty(key, defaultValue);
        }

        public void refresh () throws IOException {

            // The config is reloaded on every refresh, but the two flags are read again only when
            // the controller's modification time differs from the last one seen.
            controllerConfig = controller.getConfig();

            long newTimestamp = controller.lastConfigModificationTime();
            if (newTimestamp != configTimestamp)
            {
                this.configureXvmDiscovery = UtlProps.getValue(controllerConfig, "nv.controller.configurexvmdiscovery", true);

                this.configureXvmAdmin = UtlProps.getValue(controllerConfig, "nv.controller.configurexvmadminconnectivity", true);
            }

            configTimestamp = newTimestamp;
        }

        public Properties getCurrentControllerConfig() {
            return controllerConfig;
        }

        public long getConfigModificationTime ()
        {
            return configTimestamp;
        }
    }

	private final String _name;
	private final File _home;
	private final File _modelFile;
    private final Controller _controller;
	private final SystemConfigPropertySource _controllerPropertySource;
    private final File _systemConfigFolder;
    private final File _localizedSystemDdlFile;
    private final Map<String, XVM> _xvms;

    private long _lastControllerConfigModification = -1;
    private HashMap<File, Long> configSourceFileModifications = new HashMap<File, Long>();

	private Model _model;

    private String _systemName;
    private String _systemDisplayName;
    private String _systemVersion;

	public System(String name, File home, Controller controller) throws Exception {
	    this(name, home, controller, false);
	}

    public System(String name, File home, Controller controller, boolean enableTroubleshooting) throws Exception {

        _name = name;
		_home = home;
		_controller = controller;
	    _controllerPropertySource = new SystemConfigPropertySource(controller);

        File modelFile = null;
        // Candidates are tried in this order, so config.xml wins when both files exist.
        String[] configFileNames = new String[] { "config.xml", "descriptor.xml" };
        for (String configFileName : configFileNames) {
            File configFile = new File(_home + File.separator + configFileName);

            // prepopulate the configSourceFileModifications map
            configSourceFileModifications.put(configFile, Long.valueOf(-1));

            // Each candidate checked gets a -1 entry, which isConfigStale treats as a file not yet
            // seen. The found file exists and keeps -1 until configure records its time, so the
            // constructor's configure call finds the system stale and does its work.
            if (configFile.exists()) {
                modelFile = configFile;
                break;
            }
        }

		if(modelFile == null) {
		    StringBuilder sb = new StringBuilder();
		    sb.append('[');
		    for(int i = 0 ; i < configFileNames.length ; i++) {
		        sb.append(configFileNames[i]);
		        if(i < configFileNames.length - 1) {
		            sb.append(", ");
		        }		        
		    }
		    sb.append(']');			
			throw new RuntimeException("system configuration file could not be found (looked in '" + _home + "' for any of " + sb.toString() + ")");
		}
		_modelFile = modelFile;
		_xvms = new LinkedHashMap<String, XVM>();

		// The model file's parent is the home directory, so the folder is
		// <home>/.rumi/provisioning/<name>.
		_systemConfigFolder = new File(_modelFile.getParentFile(), "/.rumi/provisioning/" + _name);

        // Create system config folder.
        if (!_systemConfigFolder.exists() && !_systemConfigFolder.mkdirs())
            throw new RuntimeException("Error creating system config folder " + _systemConfigFolder);

        // Localized system ddl.
        _localizedSystemDdlFile = new File(_systemConfigFolder, "localized.config.xml");

		// Compile model.
		configure(enableTroubleshooting);
	}

    /**
     * Deletes the file, trying up to five times 500 ms apart, then creates it empty and makes any
     * missing parent directories. An interrupt during a wait restores the interrupt flag and stops
     * retrying, and a file that still exists after that causes a RuntimeException.
     */
    static final void deleteAndRecreateFile(File file) throws IOException {
        int deleteAttempts = 5;
        while (file.exists() && deleteAttempts > 0 && !file.delete()) {
			 deleteAttempts--;
			 try { Thread.sleep(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
        }
        if (file.exists())
            throw new RuntimeException("Error deleting " + file.getAbsolutePath());

		if (!file.getParentFile().exists())
		    file.getParentFile().mkdirs();

        if (!file.createNewFile()) {
            throw new RuntimeException("Error creating " + file.getAbsolutePath());
        }
    }

    /**
     * Reports stale in four cases: the controller config time differs from the one stored by
     * configure; a tracked file with no recorded time (value <= 0) now exists; a tracked file with
     * a recorded time was deleted or has a different lastModified; or any XVM reports its own
     * config stale.
     */
    public boolean isConfigStale ()
    {
        if (_lastControllerConfigModification != _controller.lastConfigModificationTime())
            return true;
        for (Map.Entry<File, Long> fileEntry : configSourceFileModifications.entrySet()) {
            if (fileEntry.getValue().longValue() <= 0)
            {
                if (fileEntry.getKey().exists())
                    return true;
            } else {
                if (!fileEntry.getKey().exists())
                    return true;
                if (fileEntry.getValue().longValue() != fileEntry.getKey().lastModified()) {
                    return true;
                }
            }
        }
        // check xvm configs
        for (XVM xvm : _xvms.values())
            if (xvm.isConfigStale())
                return true;

        return false;
    }

    /**
     * The property source is refreshed before parsing because DdlXMLParser reads values through
     * it. The stored controller timestamp is taken from the source so that it matches the config
     * just loaded.
     */
    final void configure(boolean enableTroubleshooting) throws Exception {

        if (!isConfigStale())
            return;

        _controllerPropertySource.refresh();
		_lastControllerConfigModification = _controllerPropertySource.getConfigModificationTime();

		// Load model from system home dir.
		_model = DdlXMLParser.parse(_modelFile, _controllerPropertySource);
		
		// With no system details section, the name and display name fall back to the constructor's
		// name and the version stays null.
		Model.SystemDetails systemDetails = _model.getSystemDetails();
		if (systemDetails != null) {
		    _systemName = systemDetails.getName();
		    _systemDisplayName = systemDetails.getDisplayName();
		    _systemVersion = systemDetails.getVersion();
		} else {
		    _systemName = _name;
		    _systemDisplayName = _systemName;
		    _systemVersion = null;
		}
		
		// track configured xvms
		HashSet<String> xvmsConfigured = new HashSet<String>();

        // Reconcile xvm models into a single local model for the system.
		final Properties mergedModelProperies = new Properties();
		// A name already in _xvms is reconfigured in place, and a new name gets a fresh XVM. Each
		// XVM's localized model is flattened to properties and merged, so for a key found in
		// several XVMs the last one in model order wins. XVMs no longer named are then dropped
		// from _xvms, which keeps first-insertion order.
		for(XvmConfigList.Xvm xvmConfig: _model.getXvms().getXvm()) {
			XVM xvm = _xvms.get(xvmConfig.getName());
			if(!_xvms.containsKey(xvmConfig.getName())) {
				xvm = new XVM(xvmConfig.getName(), _controller, this, _modelFile, _controllerPropertySource);
				_xvms.put(xvmConfig.getName(), xvm);
			}
			else {
			    xvm.configure();
			}
			xvmsConfigured.add(xvmConfig.getName());
			
			// accumulate localized xvm configurations
			mergedModelProperies.putAll(DdlXMLParser.toDdlProperties(xvm.getXvmLocalizedModel()));
		}
		
		// remove any xvms that are no longer needed
		_xvms.keySet().retainAll(xvmsConfigured);
		
		// use the merge model for rest of processing
		_model = DdlXMLParser.fromDdlProperties(mergedModelProperies, null, true);

		// Recreate system local XML. 
		deleteAndRecreateFile(_localizedSystemDdlFile);

		// Write out the system ddl
        BufferedWriter writer = new BufferedWriter(new FileWriter(_localizedSystemDdlFile));
		// The writer is closed even when serialization fails, and the localized file was just
		// recreated empty.
		try {
			DdlXMLParser.toXml(_model, writer);
		} finally {
			writer.close();
		}

        // The model file's time is recorded only after the localized file is written. If a first
        // configure fails, the -1 entry stays, and the next isConfigStale check reports stale
        // again.
        configSourceFileModifications.put(_modelFile, Long.valueOf(_modelFile.lastModified()));
    }

	public final Model getModel() {
		return _model;
	}

	public final String getName() {
		return _name;
	}
	
	public final String getSystemName() {
		// Falls back to the constructor's name when no system name was read, and
		// getSystemDisplayName in turn falls back to this value.
		return _systemName == null ? getName() : _systemName;
	}
	
	public final String getSystemDisplayName() {
		return _systemDisplayName == null ? getSystemName() : _systemDisplayName;
	}

	public final String getSystemVersion() {
		return _systemVersion;
	}
	
	public final File getHome() {
		return _home;
	}
	
	public final File getJarsDir() {
		return new File(_home + File.separator + "jars");
	}
	
	public final File getResourcesDir() {
		return new File(_home + File.separator + "resources");
	}

	/**
	 * Example: run id r1 and token t give <home>/results/r1/t.
	 */
	final File getResultsDir(Script script, String token) {
		return new File(_home + File.separator + "results" + File.separator + script.getRunId() + File.separator + token);
	}
	
	final File getScriptFile(String scriptName) {
		return new File(getScriptsDir() + File.separator + scriptName);
	}
	
	public final File getScriptsDir() {
		return new File(_home + File.separator + "scripts");
	}
	
	/**
	 * Lists only the regular files directly inside the scripts directory. A missing directory
	 * gives an empty list.
	 */
	public final List<String> getScriptNames() {
		List<String> scripts = new ArrayList<String>();
		File scriptsDir = getScriptsDir();
		if(scriptsDir.exists() && scriptsDir.isDirectory()) {
			for(File child: scriptsDir.listFiles()) {
				if(child.isFile()) {
					scripts.add(child.getName());
				}
			}
		}
		return scripts;
	}
	
	/**
	 * Loads a named script from the scripts dir.
	 */
	public final Script loadScript(String scriptName) throws Exception {
	    
	    // A failure to reconfigure is handed to the controller's error method instead of being
	    // thrown directly by this method.
	    if(isConfigStale()) {
	        try {
                this.configure(true);
            }
            catch(Exception e) {
                _controller.error("Error (re) configuring '" + getName() + "'.", e);
            }
        }
	    
		Script script = _controller.createScript(this);
		File scriptFile = getScriptFile(scriptName);
		script.parse(scriptFile, null, true);
		return script;
	}
	
	public final Collection<XVM> getXVMs() {
		// Returns the map's live values view, so XVMs that a later configure adds or drops show
		// through it.
		return _xvms.values();
	}

	public final XVM getXVM(String name) {
		return _xvms.get(name);
	}

	public final int hashCode() {
		return getHome().getAbsolutePath().hashCode();
	}
	
	public final boolean equals(Object o) {
		return (o instanceof System) && ((System)o).getHome().getAbsolutePath().equals(getHome().getAbsolutePath());
	}
	
	public final String toString() {
		// The version is appended with no separator: display name Orders with version 2 gives
		// "Orders2[<home path>]".
		return getSystemDisplayName() + (getSystemVersion() == null ? "" : getSystemVersion()) + "[" + getHome().getAbsolutePath() + "]";
	}
}
