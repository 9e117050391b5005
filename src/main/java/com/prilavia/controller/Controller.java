package com.prilavia.controller;

import com.prilavia.build.XarPackager;
import com.prilavia.config.Config;
import com.prilavia.deploy.Model;
import com.prilavia.deploy.Server;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.lang.XLinkedHashMap;
import com.prilavia.server.admin.AdminSession;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlFile;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlTailoring;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlUnit;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for coordinating actions that impact a physical grid.
 */
public final class Controller {

    /**
     * Exposes a Properties object as the lookup source for variable substitution; absent keys
     * yield the supplied default.
     */
    private static final class PropertiesPropSource implements UtlTailoring.PropertySource {
        
        Properties props;

        PropertiesPropSource(Properties props){
            this.props = props;
        }
        
        @Override
        public String getValue(String key, String defaultValue) {
            return props.getProperty(key, defaultValue);
        }
    }

    /** systems root relative to controller home */
    private final static String SYSTEMS_ROOT = "systems";
    
    /** archived systems folder relative to systems root */
    private final static String SYSTEM_ARCHIVED = ".archived";

    /** system jar dir relative to system */
    private final static String SYSTEM_JARDIR = "jars";

    /** ext dir (any external jars go here) */
    private final static String EXT_DIR = "ext";

    /** temp system used for single command execution */
    private final static String TEMPSYSTEM_DIR = "temp";

    /** xar file filter */
    private static final FilenameFilter _xarFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // The suffix match is case-sensitive; only names ending exactly in ".xar" are
            // deployed.
            if (name.endsWith(".xar")) {
                return true;
            }
            return false;
        }
    };
    
    /** systems file filter */
    private static final FileFilter _systemsFileFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            return (file.isDirectory() && !file.getName().startsWith("."));
        }
    };

    /** configuration source */
    private final File _confFile;

    /** resolved discovery descriptor */
    private final String _resolvedDiscoveryDescriptor;

    /** controller home */
    private final String _home;

    /** java home */
    private final String _javaHome;
    
    /** model */
    private final Model _model;

    /** tracer */
    private final Tracer _tracer;

    /** troubleshooting tracer */
    private final Tracer _troubleshootingTracer;
    
    /** deploy folder */
    private final File _deployFolder;

    /** configuration last update time */
    private long _confFileLastModified;

    /** configuration properties */
    private Properties __conf;

    /** trace sniffer */
    private TraceSniffer _traceSniffer;

    /** troubleshooting trace sniffer */
    private TraceSniffer _troubleshootingTraceSniffer;
    
    /** platform + jre as of last distribution sniff */
    private String _distributionPlatform;
    
    /** version as of last distribution sniff */
    private int _distributionMajorVersion;
    
    /** version as of last distribution sniff */
    private int _distributionMinorVersion;
    
    /**
     * This caches loaded systems keyed by system name. getSystem fills it and refreshSystems
     * prunes it.
     */
    private XLinkedHashMap<String, System> _systems = new XLinkedHashMap<String, System>();

    /**
     * Constructor.
     * 
     * @param discoveryDescriptor
     *            descriptor
     * @exception Exception
     *                on error
     */
    private Controller(String discoveryDescriptor) throws Exception {
        _tracer = Tracer.get("nv.controller");
        _troubleshootingTracer = Tracer.get("nv.controller.troubleshooting");

        final String confFileName = Config.getValue("RUMI.CONTROLLER.CONF", null);
        _confFile = (confFileName != null) ? new File(confFileName) : null;
        // getConfig() runs here while _model is still null, so it only loads properties. The model
        // receives the same settings explicitly once it is created below.
        _home = UtlProps.getValue(getConfig(), "RUMI.CONTROLLER.HOME", null);
        _javaHome = UtlProps.getValue(getConfig(), "JAVA.HOME", null);
        if (_home != null) {
            _deployFolder = new File(_home, "deploy");
            if (!_deployFolder.exists()) {
                _deployFolder.mkdirs();
            }
        } else {
            _deployFolder = null;
        }

        boolean discoveryProvided = (discoveryDescriptor != null);

        // print config details
        File distribution = getDistribution();
        // getDistribution() above also sets the platform and version fields traced below, so it
        // must run first. An unparsable newest distribution aborts construction with
        // IllegalArgumentException.
        trace("", Level.INFO);
        trace("Configuration {", Level.INFO);
        trace("...HOME=" + _home, Level.INFO);
        trace("...CONF=" + (_confFile == null ? "<env>" : _confFile), Level.INFO);
        trace("...JAVA_HOME=" + _javaHome, Level.INFO);
        trace("...SSH {", Level.INFO);
        trace("......User=" + getSshUser(), Level.INFO);
        trace("......Key=" + getSshKeyFile(), Level.INFO);
        trace("...}", Level.INFO);
        trace("...Systems Folder=" + getSystemsDir(), Level.INFO);
        trace("...Ext Lib=" + getExtDir(), Level.INFO);
        trace("...Local XVM Sandbox Root=" + getLocalXVMSandboxRoot(), Level.INFO);
        trace("}", Level.INFO);
        trace("", Level.INFO);
        trace("X Distribution=" + distribution, Level.INFO);
        trace("...platform=" + _distributionPlatform, Level.INFO);
        trace("...version=" + _distributionMajorVersion + "." + _distributionMinorVersion, Level.INFO);
        // Precedence is an explicit argument, then the controller config value, then the
        // environment value. With none of these the descriptor stays null, and only the trace
        // names the default.
        if (discoveryProvided) {
            trace("Discovery=" + discoveryDescriptor + " (PROVIDED)", Level.INFO);
        } else {
            String configDiscoveryDescriptor = UtlProps.getValue(getConfig(), "nv.discovery.descriptor", null);
            String envDiscoveryDescriptor = Config.getValue("nv.discovery.descriptor", null);
            if (configDiscoveryDescriptor != null && envDiscoveryDescriptor != configDiscoveryDescriptor) {
                discoveryDescriptor = configDiscoveryDescriptor;
                trace("Discovery=" + discoveryDescriptor + " (CONF)", Level.INFO);
            } else if (envDiscoveryDescriptor != null) {
                discoveryDescriptor = envDiscoveryDescriptor;
                trace("Discovery=" + discoveryDescriptor + " (ENV)", Level.INFO);
            } else {
                trace("Discovery=" + DiscoveryCacheFactory.DEFAULT_CACHE_DESCRIPTOR + " (DEFAULT)", Level.INFO);
            }
        }
        trace("", Level.INFO);
        trace("Admin Transport=" + UtlProps.getValue(getConfig(), "nv.server.admin.transports", "direct"), Level.INFO); //$NON-NLS-1$ //$NON-NLS-2$
        _resolvedDiscoveryDescriptor = discoveryDescriptor;

        // resolve app name to use for model
        String applicationName = UtlProps.getValue(getConfig(), "nv.controller.app.name", "RumiController-" + UUID.randomUUID().toString());

        // discover all servers
        trace("Discovering hosts...", Level.INFO);
        // Without nv.controller.app.name, each controller gets a distinct random model name.
        _model = new Model(applicationName, _resolvedDiscoveryDescriptor, _tracer);
        _model.setServerConnectionProperties(getConfig());
        // __conf is read directly here; the getConfig() calls above have already populated it.
        _model.setServerCommandTimeout(getXVMCommandTimeout(__conf));
        _model.setServerConnectHandshakeTimeout(getXVMConnectHandshakeTimeout());
        _model.setServerConnectRetryInterval(getXVMConnectRetryInterval());
        _model.open();

        // now load all systems
        trace("Refreshing systems...", Level.INFO);
        // Systems are loaded only after the model is open, starting from an empty cache.
        refreshSystems(true);
        trace("..." + _systems.size() + " System" + (_systems.size() != 1 ? "s loaded." : " loaded."), Level.INFO);
    }

    /**
     * Constructor.
     * 
     * @exception Exception
     *                on error
     */
    public Controller() throws Exception {
        this(null);
    }

    /**
     * Creates controller.
     * 
     * @param discoveryDescriptor
     *            Discovery Descriptor (url-style)
     * 
     * @return controller
     * @exception Exception
     *                on error
     */
    public static Controller create(final String discoveryDescriptor) throws Exception {
        return new Controller(discoveryDescriptor);
    }

    /**
     * Creates controller.
     * 
     * @return controller
     * @exception Exception
     *                on error
     */
    public static Controller create() throws Exception {
        return create(null);
    }

    /**
     * Parses the platform and version from the supplied distribution file.
     * 
     * @param distribution
     *            to parse the platform and version from
     * @exception IllegalArgumentException
     *                if the platform or version can't be resolved
     */
    private final void parseDistributionPlatformAndVersion(final File distribution) {
        // The platform is cleared first, so a null distribution or a name rejected for its
        // extension or part count leaves it null. The version fields are not reset and keep their
        // earlier values in those cases.
        _distributionPlatform = null;
        if (distribution != null) {
            String distributionName = distribution.getName().replace("_", "-");
            if (distributionName.endsWith(".tar.gz")) {
                distributionName = distributionName.substring(0, distributionName.lastIndexOf(".tar.gz"));
            } else if (distributionName.endsWith(".zip")) {
                distributionName = distributionName.substring(0, distributionName.lastIndexOf(".zip"));
            } else {
                throw new IllegalArgumentException("unable to parse platform from '" + distribution.getName() + "' [unknown file extension]");
            }
            final String[] distributionNameElements = distributionName.split("-");
            // After underscores become dashes and the extension is dropped, the name must split
            // into at least nine dash-separated parts. For example
            // "nvx-rumi-3.4.5-jre-1.8-linux-x86_64-dist.zip" gives nine parts: the platform is
            // built from the fourth, third and second parts from the end ("linux-x86-64") and the
            // version comes from the third part ("3.4.5").
            if (distributionNameElements.length < 9) {
                throw new IllegalArgumentException("unable to parse platform from '" + distribution.getName() + "' [distribution not of the form nvx-[rumi]-<version>-<jre>-<jreversion>-<platform>-<type>]");
            }
            _distributionPlatform = distributionNameElements[distributionNameElements.length - 4] 
                    + "-" + distributionNameElements[distributionNameElements.length - 3] 
                    + "-" + distributionNameElements[distributionNameElements.length - 2];

            // The version is always read from the third element and the SNAPSHOT marker from the
            // fourth, so "nvx-rumi-3.4-SNAPSHOT-..." is accepted with only a major and minor
            // number.
            final String distributionVersion = distributionNameElements[2];
            final String []distributionVersionElements = distributionVersion.split("\\.");
            
            // if SNAPSHOT (e.g. x.y-SNAPSHOT, then allow x.y (no .z version))
            if (!(distributionVersionElements.length == 2 && distributionNameElements[3].equals("SNAPSHOT")) &&
                distributionVersionElements.length != 3) {
                throw new IllegalArgumentException("unable to parse version from '" + distribution.getName() + "' [version is not in the form of x.y.z or x.y-SNAPSHOT]");
            }
            try {
                // Only major and minor are parsed; a third component must be present for
                // non-SNAPSHOT names but is never read as a number.
                _distributionMajorVersion = Integer.parseInt(distributionVersionElements[0]);
                _distributionMinorVersion = Integer.parseInt(distributionVersionElements[1]);
                
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("unable to parse version from '" + distribution.getName() + "' [version is not in the form of x.y.z or x.y-SNAPSHOT]");
            }
        }
    }
    
    /**
     * Gets the connect handshake timeout interval from a supplied property set.
     * 
     * @param props
     *            properties to get config value from
     * @return value
     */
    private final int getXVMConnectHandshakeTimeout(final Properties props) {
        // The duration is parsed into milliseconds; for example the default "15s" gives 15000.
        return (int) UtlUnit.parseDuration(UtlProps.getValue(props, "nv.controller.xvmconnecthandshaketimeout", "15s"), TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS);        
    }
    
    /**
     * Gets the connect retry interval from a supplied property set.
     * 
     * @param props
     *            properties to get config value from
     * @return value
     */
    private final int getXVMConnectRetryInterval(final Properties props) {
        return (int) UtlUnit.parseDuration(UtlProps.getValue(props, "nv.controller.xvmconnectretryinterval", "1s"), TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS);        
    }
    
    /**
     * Gets the xvm command response timeout interval from a supplied property set.
     * 
     * @param props
     *            properties to get config value from
     * @return value
     */
    private final int getXVMCommandTimeout(final Properties props) {
        // The newer key wins over nv.controller.servercommandtimeout. With neither set, "30s"
        // gives 30000 ms.
        return (int) UtlUnit.parseDuration(UtlProps.getValue(props, "nv.controller.xvmcommandtimeout", UtlProps.getValue(props, "nv.controller.servercommandtimeout", "30s")), TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS);        
    }
    

    
    /**
     * Deletes a system.
     * 
     * @param systemName to delete
     * @param archived whether to delete an archived system
     * @exception IOException on failure
     */
    private final void deleteSystem(final String systemName, final boolean archived) throws IOException {
        String rootFolder = archived? getArchivedSystemsDir() : getSystemsDir();
        File systemFolder = new File(rootFolder + File.separator + systemName);
        // Only an existing directory is removed; a missing path or a plain file is left alone
        // without error.
        if (systemFolder.exists() && systemFolder.isDirectory()) {
            UtlFile.deleteDirectory(systemFolder);
        }
    }
    
    /**
     * Move folder.
     * 
     * @param src
     * @param dest
     * @exception IOException on error
     */
    private final void moveFolder(final String src, final String dest) throws IOException {
        File srcFile = new File(src);
        File destFile = new File(dest);
        // Creating the destination's parent folders, such as the archive folder, first lets the
        // rename succeed.
        destFile.getParentFile().mkdirs();
        if (!srcFile.renameTo(destFile)) {
            throw new IOException("Failed to move '" + src + "' to '" + dest + "'");
        }
    }
    
    /**
     * Utility sleep function (quiet interruption of sleep).
     * 
     * @param time time to sleep for
     */
    final void sleep(final long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored, so later sleep() calls on the same thread return at
            // once and retry loops stop waiting.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Errors.
     * 
     * @param message error message
     */
    final void error(final String message) {
        // This always throws, so callers can rely on execution not continuing past error().
        trace("ERROR: " + message, Level.SEVERE);
        throw new ControllerError(message);
    }

    /**
     * Errors.
     * 
     * @param message
     *            error message
     * @param thrown
     *            the thrown exception to wrap in a controller error
     */
    final void error(final String message, final Throwable thrown) {
        trace("ERROR: " + message, Level.SEVERE);
        throw new ControllerError(message, thrown);
    }

    /**
     * Traces to the troubleshooting tracer (and troubleshooting trace sniffer).
     * 
     * @param message
     *            text
     * @param level
     *            trace level
     */
    final void traceForTroubleshooting(final String message, final Level level) {
        _troubleshootingTracer.log(message, level);
        // The sniffer receives only messages whose level lies strictly between ALL and OFF and is
        // at or above the troubleshooting tracer's current level.
        if (level.val < Level.OFF.val && level.val > Level.ALL.val && level.val >= _troubleshootingTracer.getLevel().val) {
            if (_troubleshootingTraceSniffer != null) {
                _troubleshootingTraceSniffer.log(message);
            }
        }
    }

    /**
     * Traces to the troubleshooting tracer and the tracer (and trace sniffer).
     * 
     * @param message
     *            text
     * @param level
     *            trace level
     */
    final void trace(final String message, final Level level) {
        
        // Everything traced through this method also reaches the troubleshooting tracer.
        traceForTroubleshooting(message, level);
        _tracer.log(message, level);
        if (level.val < Level.OFF.val && level.val > Level.ALL.val && level.val >= _tracer.getLevel().val) {
            if (_traceSniffer != null) {
                _traceSniffer.log(message);
            }
        }
    }

    /**
     * Finds a controlled script (sh or bat).
     * 
     * @param name
     *            script name (minus extension)
     * @return absolute script path
     */
    final String resolveScript(final String name) {
        String fullName = _home + File.separator + "bin" + File.separator + "internal" + File.separator + name + ".sh";
        // The .sh script is preferred; the .bat path is returned without checking that it exists.
        return new File(fullName).exists() ? fullName : _home + File.separator + "bin" + File.separator + "internal" + File.separator + name + ".bat";
    }

    /**
     * Sends a command.
     * 
     * @param xvmName The name of the xvm to send server the command to
     * @param appName The name of the app (pass null to sent to xvm)
     * @param command command
     * @param sync whether command is sent synchronously or not
     * @param waitForXVMToLaunch whether to allow for the xvm launch timeout when connecting
     * @param numAppPingAttempts number of attempts to make app ping with
     * @param progressMonitor to receive progress when issuing remote command
     * 
     * @return the response for synchronous sends, otherwise null
     * @exception Exception
     *                on error
     */
    final synchronized Object remoteCommand(final String xvmName, final String appName, final String command, final boolean sync, final boolean waitForXVMToLaunch, final int numAppPingAttempts, final ProgressMonitor progressMonitor) throws Exception {
        // Unlike sleep(), an interrupt during this delay propagates out of the method as
        // InterruptedException. The method is synchronized, so remote commands through one
        // controller run one at a time.
        Thread.sleep(100); // initial delay
        AdminSession session = null;
        // Attempts run roughly once per second. With waitForXVMToLaunch and a 30s launch timeout
        // this allows 34 attempts; otherwise it allows 5. Each failed attempt sleeps 1000 ms,
        // except the last.
        int numXVMConnectAttempts = (waitForXVMToLaunch ? getXVMLaunchTimeout() : 1) + 4; // + 4 for connect timeout fudge

        for (int connectAttempt = 0; connectAttempt < numXVMConnectAttempts; connectAttempt++) {
            StringBuilder sb = new StringBuilder();
            sb.append("......connecting to xvm '" + xvmName + "'....");
            try {
                Server server = _model.getServer(xvmName);
                if (server != null) {
                    switch (server.getState()) {
                        case Init:
                            // The counter is stepped back so time spent in Init does not use up
                            // attempts. While the xvm stays in Init, this loop keeps retrying with
                            // no upper bound.
                            connectAttempt--; // don't count connect attempt while xvm is initializing
                            throw new Exception("xvm running. waiting to connect...");
                        case Connect:
                            String lastConnectExceptionMessage;
                            if (server.getLastConnectException() != null) {
                                if (server.getLastConnectException().getMessage() != null) {
                                    lastConnectExceptionMessage = server.getLastConnectException().getMessage();
                                } else lastConnectExceptionMessage = server.getLastConnectException().toString();
                            }
                            else lastConnectExceptionMessage = null;
                            throw new Exception("xvm running. connecting..." + (lastConnectExceptionMessage != null ? " (lastConnectResult = '" + lastConnectExceptionMessage + "')" : ""));
                        case Inert:
                            throw new Exception("xvm is running but given up connecting to it");
                        case Failed:
                            throw new Exception("xvm has stopped or failed");
                        case Open:
                            session = server.getSession();
                            break;
                        case Closed:
                            throw new Exception("xvm is running but connection to it is closed");
                        default:
                            throw new Exception("unknown xvm state '" + server.getState() + "'");
                    }
                }
                // A null session here means the model has no server of that name.
                if (session == null) {
                    throw new Exception("xvm not running");
                }
                sb.append("ok");
                String infoMessage = sb.toString(); 
                if (progressMonitor != null) {
                    progressMonitor.onTrace(infoMessage, Level.INFO);
                }
                trace(infoMessage, Level.INFO);
                break;
            } catch (Exception e) {
                sb.append("X (" + e.getMessage() + ")");
                String warningMessage = sb.toString();
                if (progressMonitor != null) {
                    progressMonitor.onTrace(warningMessage, Level.WARNING);
                }
                trace(warningMessage, Level.WARNING);
                if (connectAttempt < numXVMConnectAttempts - 1) {
                    // sleep 1s if we haven't run out of attempts
                    sleep(1000);
                }
            }
        }
        if (session == null) {
            throw new XVMUnreachableException(xvmName);
        }

        // if sending remote command to app
        if (appName != null) {        
        
            // ping app until reachable or out of attempts
            int pingAttempt = 0;
            // Each failed ping is followed by a 5000 ms sleep, including the last one. A
            // successful ping breaks out before sleeping.
            for (; pingAttempt < numAppPingAttempts; ++pingAttempt) {
                StringBuilder sb = new StringBuilder();
                sb.append("......pinging app '" + appName + "'....");
                try {
                    session.invokeCommand("server", "app_ping", new Object [] { appName });
                    sb.append("ok");
                    String infoMessage = sb.toString(); 
                    if (progressMonitor != null) {
                        progressMonitor.onTrace(infoMessage, Level.INFO);
                    }
                    trace(infoMessage, Level.INFO);
                    break;
                    
                } catch (Exception e) {
                    sb.append("X (" + e.getMessage() + ")");
                    String warningMessage = sb.toString();
                    if (progressMonitor != null) {
                        progressMonitor.onTrace(warningMessage, Level.WARNING);
                    }
                    trace(warningMessage, Level.WARNING);
                }
                sleep(5000);
            }
            // The counter reaches numAppPingAttempts only when every ping failed. With zero
            // attempts this throws without pinging; a negative count skips pinging and carries on.
            if (pingAttempt == numAppPingAttempts) {
                throw new Exception("app '" + appName + "' is unreachable.");
            }
        }
        
        // send command
        Object response = null;
        // A null command only establishes the connection and app reachability, then returns null.
        if (command != null) {
            String infoMessage = "......sending '" + command + "' command (to " + (appName != null ? "app" : "xvm") + ")...";
            if (progressMonitor != null) {
                progressMonitor.onTrace(infoMessage, Level.INFO);
            }
            trace(infoMessage, Level.INFO);
            // Commands without an app go to the xvm's "server" target, the same target used for
            // app_ping above.
            String target = appName;
            if (target == null) {
                target = "server";
            }
            // Asynchronous sends pass -1. Synchronous sends wait up to the configured command
            // timeout in milliseconds.
            int timeout = sync ? getXVMCommandTimeout() : -1;
            response = session.invokeCommandLine(timeout, target, command);
        }
        return response;
    }

    
    /**
     * Sends a command.
     * 
     * @param xvmName The name of the xvm to send server the command to
     * @param appName The name of the app (pass null to sent to xvm)
     * @param command command
     * @param sync whether command is sent synchronously or not
     * @param numAppPingAttempts number of attempts to make app ping with
     * @param progressMonitor to receive progress when issuing remote command
     * 
     * @return the response for synchronous sends, otherwise null
     * @exception Exception
     *                on error
     */
    final synchronized Object remoteCommand(final String xvmName, final String appName, final String command, final boolean sync, final int numAppPingAttempts, final ProgressMonitor progressMonitor) throws Exception {
        return remoteCommand(xvmName, appName, command, sync, false, numAppPingAttempts, progressMonitor);
    }
    
    /**
     * Gets the current configuration quietly (rethrow io exception as runtime).
     * 
     * @return config
     */
    final Properties getConfigThrowRuntimeException() {
        // IOException is wrapped in RuntimeException so property getters can call this without
        // declaring it.
        try {
            return getConfig();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Retrieves the modification time of the last configuration change.
     * 
     * @return modification time
     */
    final long lastConfigModificationTime() {
        // Called for its refresh side effect. An IOException is ignored and the previous timestamp
        // is returned, which is 0 if no file has been loaded.
        try {
            getConfig();
        } catch (IOException e) {
        }
        return _confFileLastModified;
    }

    /**
     * Gets the local xvm sandbox (where run dirs are created).
     * 
     * @return local sandboxroot
     */
    final String getLocalXVMSandboxRoot() {
        // Lookup order is nv.controller.xvm.localsandboxroot, then nv.controller.runroot.default,
        // then the controller home.
        return UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.xvm.localsandboxroot", UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.runroot.default", _home));
    }

    /**
     * Resolve system name or path to system dir.
     * 
     * @param systemName
     *            the name or path of the system to resolve
     * @return system directory
     * @throws IllegalArgumentException
     *             if the directory does not exist
     */
    public final File resolveSystemHome(final String systemName) {
        // Absolute paths are used as given; anything else is resolved under the systems dir.
        final File systemDir = (new File(systemName).isAbsolute()) ? new File(systemName) : new File(getSystemsDir() + File.separator + systemName);
        if (!systemDir.exists()) {
            throw new IllegalArgumentException("System '" + systemDir.getAbsolutePath() + " does not exist.");
        }
        if (!systemDir.isDirectory()) {
            throw new IllegalArgumentException("Invalid system '" + systemDir.getAbsolutePath() + "' [not a directory]");
        }
        return systemDir;
    }

    /**
     * Gets the configuration file to pull configuration from.
     * 
     * @return config file
     */
    public final File getConfigFile() {
        return _confFile;
    }

    /**
     * Resolves controller configuration.
     * 
     * @exception IOException
     *                on error
     */
    public final synchronized Properties getConfig() throws IOException {

        // get conf details (see if updated)
        final boolean confFileExists = (_confFile != null && _confFile.exists());
        // lastModified is 0 when there is no file, so _confFileLastModified stays 0 until a file
        // has been seen.
        final long lastModified = (confFileExists ? _confFile.lastModified() : 0L);
        final boolean confFileModified = (confFileExists && lastModified > _confFileLastModified);
        final boolean confFileDeleted = (!confFileExists && _confFileLastModified > 0L);
        // The configuration is rebuilt when nothing is cached, when the file is newer than the
        // last load, or when a previously loaded file has disappeared. In the last case it falls
        // back to the environment copy alone.
        if (__conf == null || confFileModified || confFileDeleted) {
            // Environment properties form the base; values from the file loaded next override keys
            // of the same name.
            __conf = Config.getPropertiesCopy();
            if (confFileExists) {
                final FileInputStream fis = new FileInputStream(_confFile);
                try {
                    __conf.load(fis);
                    
                    // Substitution looks values up in __conf itself while __conf is being
                    // rewritten. A reference therefore resolves to whatever that property holds at
                    // that moment.
                    PropertiesPropSource substSource = new PropertiesPropSource(__conf);
                    for (String propName : __conf.stringPropertyNames()) {
                        String propValue = __conf.getProperty(propName);
                        String substPropValue = propValue;
                        try {
                            // A failed substitution keeps the raw value and is reported only to
                            // the troubleshooting tracer.
                            substPropValue = UtlTailoring.substitute(propValue, substSource);
                        } catch  (Throwable error) {
                            traceForTroubleshooting("Failed during env variable subst in controller.conf (prop=" + propName + 
                                                    ") :" + UtlThrowable.prepareStackTrace(error), Level.WARNING);
                        }
                        __conf.setProperty(propName, substPropValue);
                    }
                    
                } finally {
                    fis.close();
                }
            }
            // This is stored even when it is 0, so a deleted file triggers one rebuild and no
            // more.
            _confFileLastModified = lastModified;
            
            // _model is null only during construction. Afterwards every reload pushes the new
            // connection settings and timeouts into the model.
            if (_model != null) {
                _model.setServerConnectionProperties(__conf);
                _model.setServerCommandTimeout(getXVMCommandTimeout(__conf));
                _model.setServerConnectHandshakeTimeout(getXVMConnectHandshakeTimeout(__conf));
                _model.setServerConnectRetryInterval(getXVMConnectRetryInterval(__conf));
            }
        }
        return __conf;
    }

    /**
     * Clears cached configuration.
     */
    public final synchronized void flushConfig() {
        // The next getConfig() rebuilds from a freshly reset environment, whatever the file
        // timestamps are.
        __conf = null;
        Config.resetEnvironment();
    }

    /**
     * Gets controller home.
     * 
     * @return controller home
     */
    public final String getHome() {
        return _home;
    }

    /**
     * Gets java home.
     * 
     * @return java home
     */
    public final String getJavaHome() {
        return _javaHome;
    }

    /**
     * Gets the resolved discovery descriptor used for discovering servers.
     * 
     * @return resolved discovery descriptor
     */
    public final String getResolvedDiscoveryDescriptor() {
        return _resolvedDiscoveryDescriptor;
    }

    /**
     * Retrieves the ssh user to use.
     * 
     * @return ssh user
     */
    public final String getSshUser() {
        return UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.sshuser", null);
    }

    /**
     * Retrieves the ssh key file.
     * 
     * @return ssh keyfile
     */
    public final String getSshKeyFile() {
        return UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.sshkeyfile", null);
    }

    /**
     * Retrieves the time interval to wait for an xvm handshake upon connecting.
     * 
     * @return  timeout (ms)
     */
    public final int getXVMConnectHandshakeTimeout() {
        return getXVMConnectHandshakeTimeout(getConfigThrowRuntimeException());
    }

    /**
     * Retrieves the time interval to wait for retrying connections to the xvm.
     * 
     * @return  timeout (ms)
     */
    public final int getXVMConnectRetryInterval() {
        return getXVMConnectRetryInterval(getConfigThrowRuntimeException());
    }
    
    /**
     * Retrieves xvm launch timeout.
     * 
     * @return xvm launch timeout (s)
     */
    public final int getXVMLaunchTimeout() {
        // Unlike the other timeouts this one is in seconds, with a default of 30. remoteCommand
        // uses it directly as a count of one-second connect attempts.
        return (int) UtlUnit.parseDuration(UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.xvmlaunchtimeout", UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.serverlaunchtimeout", "30s")), TimeUnit.SECONDS, TimeUnit.SECONDS);        
    }
    
    /**
     * Retrieves the xvm admin command timeout interval.
     * 
     * @return timeout (ms)
     */
    public final int getXVMCommandTimeout() {
        return getXVMCommandTimeout(getConfigThrowRuntimeException());
    }
    
    /**
     * Whether to treat unreachable xvms as non fatal.
     * 
     * @return true if unreachable xvms non fatal, false otherwise
     */
    public final boolean isTreatUnreachableXVMAsNonFatal() {
        // nv.controller.treatunreachablexvmasnonfatal wins over the older key; the default is
        // false.
        return UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.treatunreachablexvmasnonfatal", UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.treatunreacahbleserverasnonfatal", false));
    }

    /**
     * Gets the most recently modified distribution in the controller home.
     * 
     * @return distribution, or null if none found
     */
    public final File getDistribution() {
        if (_home != null) {
            File[] files = new File(_home).listFiles(new FilenameFilter() {

                @Override
                public final boolean accept(final File dir, final String name) {
                    return !(new File(dir, name).isDirectory()) && name.startsWith("nvx-") && (name.endsWith(".tar.gz") || name.endsWith(".zip"));
                }
            });
            // Files are sorted by ascending modification time, so the last one is the newest.
            // Equal times keep their listing order because Arrays.sort on objects is stable.
            if (files != null && files.length > 0) {
                
                // sort in increasing order of modification time
                Arrays.sort(files, new Comparator<File>() {

                    @Override
                    public final int compare(final File f1, final File f2) {
                        if (f1.lastModified() < f2.lastModified()) {
                            return -1;
                        } else if (f1.lastModified() > f2.lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                File distribution = files[files.length - 1];
                // Parsing updates the platform and version fields as a side effect and throws
                // IllegalArgumentException for a name it cannot parse.
                parseDistributionPlatformAndVersion(distribution);
                return distribution; 
            } 
        }
        return null;
    }
    
    /**
     * Gets the distribution platform.
     * 
     * @return distribution platform.
     */
    public final String getDistributionPlatform() {
        return _distributionPlatform;
    }
    
    /**
     * Gets the distribution major version (e.g. x from x.y.z).
     * 
     * @return distribution major version.
     */
    public final int getDistributionMajorVersion() {
        return _distributionMajorVersion;
    }
    
    /**
     * Gets the distribution minor version (e.g. y from x.y.z).
     * 
     * @return distribution minor version.
     */
    public final int getDistributionMinorVersion() {
        return _distributionMinorVersion;
    }

    
    /**
     * Sets a tracesniffer for the controller (useful for consolidating output).
     * 
     * @param traceSniffer
     *            tracesniffer
     * 
     * @return this controller
     */
    public final Controller setTraceSniffer(final TraceSniffer traceSniffer) {
        _traceSniffer = traceSniffer;
        return this;
    }
    
    /**
     * Sets a trouble shooting tracesniffer for the controller (useful for consolidating output).
     * 
     * @param traceSniffer
     *            tracesniffer
     * 
     * @return this controller
     */
    public final Controller setTroubleshootingTraceSniffer(final TraceSniffer traceSniffer) {
        _troubleshootingTraceSniffer = traceSniffer;
        return this;
    }
    
    /**
     * Gets the model.
     * 
     * @return model
     */
    public final Model getModel() {
        return _model;
    }
    
    /**
     *  Loads all system definitions, reloading already loaded ones if forceReload is set.
     */
    public void refreshSystems(boolean forceReload) {
        
        // clean out any non-existant systems
        final List<String> systemNames = getSystemNames();
        // A forced reload drops every cached system. Otherwise only systems whose directory has
        // gone are evicted, and the rest keep their cached state.
        if (forceReload) {
            _systems.clear();
        } else {
            _systems.keySet().retainAll(systemNames);
        }
        for (String systemName : getSystemNames()) {
           try {
              // Load failures are only traced. The failing system is left out of the cache and
              // retried on the next getSystem call.
              getSystem(systemName);
           } catch (Exception e) {
                traceForTroubleshooting("Error refreshing system '" + systemName + ":" + UtlThrowable.prepareStackTrace(e), Level.SEVERE);
           }
        }
    }
    
    /**
     * Gets a system by name.
     * 
     * @param systemName name of the system to get
     * @return system
     * @exception Exception on error
     */
    public System getSystem(String systemName) throws Exception {
    
        System system = _systems.get(systemName);
        // Only successful loads are cached; a failure rethrows and leaves no entry.
        if (system == null) {
            try {
                traceForTroubleshooting("Loading System '" + systemName +  "'", Level.INFO);
                File systemDir =resolveSystemHome(systemName);
                system  = new System(systemName, systemDir, this, true); 
                _systems.put(systemName, system);
                traceForTroubleshooting("System '" + system.getName() + "' Loaded", Level.INFO);
            } catch (Exception e) {
                traceForTroubleshooting("Error loading system '" + systemName + "':" + UtlThrowable.prepareStackTrace(e), Level.SEVERE);
                throw e;
           }
        } else if (system.isConfigStale()){
           // reconfigure system
           traceForTroubleshooting("System '" +  systemName + " 'configuration is stale ... reconfiguring", Level.INFO);
           try {
               system.configure(true);
           } catch (Exception e) {
               traceForTroubleshooting("Error configuring system '" + systemName + "':" + UtlThrowable.prepareStackTrace(e), Level.SEVERE);
               // A system that fails to reconfigure is evicted, so the next call loads it from
               // scratch.
               _systems.remove(systemName);
               throw e;
           }
        }
        return system;
    }
    
    
    /**
     * Gets the names of all systems in the controller home system folder.
     * 
     * @return system names
     */
    public final List<String> getSystemNames() {
        List<String> systemNames = new ArrayList<String>();
        File systemsHome = new File(getSystemsDir());
        if (systemsHome.exists()) {
            // The filter skips names starting with '.', which keeps the ".archived" folder inside
            // the systems dir from being listed as a system.
            File[] systemDirs = systemsHome.listFiles(_systemsFileFilter);
            for (int i = 0; i < systemDirs.length; i++) {
                systemNames.add(systemDirs[i].getName());
            }
        }
        return systemNames;
    }

    /**
     * Deploy all new xars found under the deploy directory as new configurations.
     */
    public final void checkAndDeployNewXars() {
        trace("Checking for new xars...", Level.DEBUG);
        try {
            // Without a controller home there is no deploy folder, so nothing is deployed.
            File[] xars = (_deployFolder == null ? new File[0] : _deployFolder.listFiles(_xarFileFilter));
            if (xars.length > 0) {
                for (File xar : xars) {
                    trace("Deploying new xar..." + xar.getName(), Level.INFO);
                    String xarName = xar.getName();
                    // The system name is the file name minus ".xar"; for example "orders.xar"
                    // deploys to <systems dir>/orders.
                    String systemName = xarName.substring(0, xarName.lastIndexOf(".xar"));
                    File extractionDir = new File(getSystemsDir() + File.separator + systemName);
                    trace("......extracting...", Level.INFO);
                    try {
                        
                        // clean old dir if already exists
                        if (extractionDir.exists()) {
                            // An existing system of the same name is replaced completely, whether
                            // it is a file or a directory.
                            if (extractionDir.isFile()) {
                                extractionDir.delete();
                                
                            } else {
                                UtlFile.deleteDirectory(extractionDir);
                            }
                        }
                        
                        // extract xar and delete
                        extractionDir.mkdirs();
                        XarPackager.extract(xar, extractionDir, _tracer.debug);
                        // The xar is deleted only after extraction succeeds, so a failed one stays
                        // in the deploy folder for the next check.
                        xar.delete();

                    } catch (IOException ioe) {
                        trace("Failed to extract " + xar + ": " + UtlThrowable.prepareStackTrace(ioe), Level.SEVERE);
                        // Returning also skips the remaining xars; they stay in the deploy folder
                        // for a later call.
                        return;
                    }
                    
                    if (_home != null) {
                        File extDir = new File(getExtDir());
                        File systemJarsDir = new File(getSystemsDir() + File.separator + systemName + File.separator + SYSTEM_JARDIR);
                        trace("......copying jars from '" + extDir + "' to '" + systemJarsDir + "'...", Level.VERBOSE);
                        try {
                            // Jars from the ext dir are copied into the jars dir of every newly
                            // deployed system.
                            UtlFile.copyDirectory(extDir, systemJarsDir);
                        } catch (IOException ioe) {
                            trace("Failed to copy jars from ext directory ('" + extDir + "') to system jars directory ('" + systemJarsDir +  "') :" + UtlThrowable.prepareStackTrace(ioe), Level.SEVERE);
                            return;
                        }
                    }
                }
            } else {
                trace("...<no new xars>", Level.DEBUG);
            }
        } finally {
            trace("", Level.DEBUG);
        }
    }

    /**
     * Creates a script.
     * 
     * @param system
     *            running script
     * @return script
     * @exception Exception
     *                on error
     */
    public final Script createScript(System system) throws Exception {
        return createScript(system, null);
    }
    
    /**
     * Creates a script.
     * 
     * @param system running script
     * @param progressMonitor to receive progress monitor
     * @return script
     * @exception Exception
     *                on error
     */
    public final Script createScript(System system, final ProgressMonitor progressMonitor) throws Exception {
        if (_home == null) {
            // error() throws, so each of these checks stops before the Script is built.
            error("RUMI_CONTROLLER_HOME needs to be specified for scripting");
        }
        if (_javaHome == null) {
            error("JAVA_HOME needs to be specified for scripting");
        }
        // This also refreshes the controller's platform and version fields.
        if (getDistribution() == null) {
            error("Failed to resolve a distribution to use as the X runtime. Specify via 'nv.controller.xdistribution' or copy distribution into RUMI_CONTROLLER_HOME");
        }
        return new Script(this, system, progressMonitor);
    }

    /**
     * Closes the controller and release resources.
     */
    public final void close() {
        if (_model != null) {
            _model.close();
        }
    }

    /**
     * Gets the systems dir.
     * 
     * @return the system's dir
     */
    public final String getSystemsDir() {
        // The property names the parent folder and "systems" is always appended. With home
        // /opt/ctl and no nv.controller.systemsroot this gives /opt/ctl/systems; without a home it
        // is ./systems.
        return UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.systemsroot", _home != null ? _home : ".") + 
               File.separator + SYSTEMS_ROOT;
    }
    
    /**
     * Gets the archived systems dir.
     * 
     * @return the archived systems dir
     */
    public final String getArchivedSystemsDir() {
        // The archive folder lives inside the systems dir; its leading dot keeps it out of
        // getSystemNames().
        return getSystemsDir() + File.separator + SYSTEM_ARCHIVED;
    }

    /**
     * Gets the extension dir location.
     * 
     * @return extension dir location
     */
    public final String getExtDir() {
        // As with systems, the property names the parent folder and "ext" is appended.
        return UtlProps.getValue(getConfigThrowRuntimeException(), "nv.controller.extroot", _home != null ? _home : ".") + File.separator + EXT_DIR;
    }
    
    /**
     * Gets a list of archived system names
     *
     * @return list of archived systems
     */
    public List<String> getArchivedSystemNames() {
       List<String> archivedSystemNames = new ArrayList<String>();
       File archivedSystemsHome = new File(getArchivedSystemsDir());
       if (archivedSystemsHome.exists()) {
           File[] systemDirs = archivedSystemsHome.listFiles(_systemsFileFilter);
           for (int i = 0; i < systemDirs.length; i++) {
                archivedSystemNames.add(systemDirs[i].getName());
           }
       }
       return archivedSystemNames;
    }
    
    /**
     * Deletes system.
     * 
     * @param systemName system to be deleted
     * @exception IOException on error
     */
    public void deleteSystem(String systemName) throws IOException {
        deleteSystem(systemName, false);  
    }
    
    /**
     * Permanently deletes archived system.
     * 
     * @param systemName system to be deleted
     * @exception IOException on error
     */
    public void deleteArchivedSystem(String systemName) throws IOException {
        deleteSystem(systemName, true);  
    }
    
    /**
     * Archives system.
     * 
     * @param systemName system to be archived
     * @exception Exception on error
     */
    public void archiveSystem(String systemName) throws Exception {
        String archiveFolderPath = getArchivedSystemsDir() + File.separator + systemName;
        File archiveFolder = new File(archiveFolderPath);
        // An existing archive of that name is never overwritten.
        if (archiveFolder.exists()) {
            throw new IllegalArgumentException("System '" + systemName + " archive already exists.");
        }
        
        String systemFolderPath = getSystemsDir() + File.separator + systemName;
        File systemFolder = new File(systemFolderPath);
        // A missing system is ignored without error.
        if (!systemFolder.exists()) {
            return;
        }
        moveFolder(systemFolderPath, archiveFolderPath);
    }
    
    /**
     * Restores an archived system.
     * 
     * @param systemName system to be restored
     * @exception Exception on error
     */
    public void restoreSystem(String systemName) throws Exception {
        String systemFolderPath = getSystemsDir() + File.separator + systemName;
        File systemFolder = new File(systemFolderPath);
        // Restoring never overwrites a live system.
        if (systemFolder.exists()) {
            throw new IllegalArgumentException("System '" + systemName + "' already exists.");
        }
        
        String archiveFolderPath = getArchivedSystemsDir() + File.separator + systemName;
        File archiveFolder = new File(archiveFolderPath);
        if (!archiveFolder.exists()) {
            throw new IllegalArgumentException("Archive '" + systemName + "' does not exist.");
        }
        moveFolder(archiveFolderPath, systemFolderPath);
    }

    /**
     * Writes out a batch script for single command execution.
     * 
     * @param systemDir
     *            to execute single command on
     * @param command
     *            to write out and execute
     * @return name of batch script file
     * @exception Exception
     *                on error
     */
    private static final String writeSingleCommandScript(final File systemDir, final String command) throws Exception {
        // The script goes under <system>/scripts, the folder the usage text names for -c scripts.
        File scriptDir = new File(systemDir + File.separator + "scripts");
        scriptDir.mkdirs();
        // A random name gives each single command its own script file.
        String scriptFilename = UUID.randomUUID().toString();
        PrintWriter writer = new PrintWriter(scriptDir + File.separator + scriptFilename);
        try {
            writer.println(command);
        } finally {
            writer.close();
        }
        return scriptFilename;
    }

    /**
     * Sets up a system directory in temp for execution of a single command.
     * 
     * @param command
     *            to be run
     * @return name of batch script
     * @exception Exception
     *                on error
     */
    private static final String prepareForSingleCommand(final String command) throws Exception {
        // lookup rumi home
        String home = java.lang.System.getenv("RUMI_CONTROLLER_HOME");
        // This reads the environment variable directly rather than controller config, and exits
        // with status 1 when it is unset.
        if (home == null) {
            java.lang.System.err.println("RUMI_CONTROLLER_HOME needs to be specified");
            java.lang.System.exit(1);
        }
        File systemDir = new File(home + File.separator + SYSTEMS_ROOT + File.separator + TEMPSYSTEM_DIR);
        // The temp system is wiped on every single-command run; its config holds no xvms.
        if (systemDir.exists()) {
            UtlFile.deleteDirectory(systemDir);
        }
        systemDir.mkdirs();
        java.nio.file.Files.writeString(new File(systemDir, "config.xml").toPath(), "<model><xvms/></model>");
        return writeSingleCommandScript(systemDir, command);
    }

    /**
     * Prints controller usage and exits.
     */
    private static final void printUsage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Usage");
        sb.append(" Controller [{-s, --system} specifies the system to use (required parameter)]").append("\n");
        sb.append("                 [{-c, --script} specifies the script to run (required parameter must be present under <system>/scripts)]").append("\n");
        sb.append("                 [{-p, --params} a comma delimited set of key value pairs that provide script parameter values (not required parameter]").append("\n");
        sb.append("                 [{-i, --single} specifies a single command to run").append("\n");
        sb.append("                 [{-h, --help} print this help string]").append("\n");
        java.lang.System.out.println(sb.toString());
        // This always exits, so code after a printUsage() call never runs.
        java.lang.System.exit(1);
    }

    /**
     * Main entrance.
     * 
     * @param args
     *            main args
     * 
     * @exception Exception
     *                on error
     */
    public static void main(final String[] args) throws Exception {

        // process args
        CmdLineParser parser = new CmdLineParser();
        final CmdLineParser.Option singleOption = parser.addBooleanOption('i', "single");
        final CmdLineParser.Option systemNameOption = parser.addStringOption('s', "system");
        final CmdLineParser.Option scriptNameOption = parser.addStringOption('c', "script");
        final CmdLineParser.Option scriptParamsOption = parser.addStringOption('p', "params");
        final CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");

        // parse arguments (jump on error)
        try {
            parser.parse(args);
        } catch (CmdLineParser.OptionException e) {
            java.lang.System.err.println("ERROR: " + e.getMessage());
            printUsage();
        }

        // quickly jump if help option is specified
        if ((Boolean) parser.getOptionValue(helpOption, Boolean.FALSE)) {
            printUsage();
        }

        // get option values
        boolean single = ((Boolean) parser.getOptionValue(singleOption, Boolean.FALSE)).booleanValue();
        String systemName = (String) parser.getOptionValue(systemNameOption, null);
        String scriptName = (String) parser.getOptionValue(scriptNameOption, null);
        String scriptParams = (String) parser.getOptionValue(scriptParamsOption, null);

        try {
            // setup single-command if needed
            if (single) {
                // The non-short-circuit | still yields true if any of the three options is set.
                if (scriptName != null | (systemName != null | scriptParams != null)) {
                    java.lang.System.err.println("ERROR: System, script or script parameters cannot be specified for single command runs");
                    printUsage();
                }
                // In single mode the command is every argument after the first, so -i is expected
                // first; for example "-i start all" gives the command "start all".
                if (args.length < 2) {
                    printUsage();
                }
                StringBuilder command = new StringBuilder();
                for (int i = 1; i < args.length; i++) {
                    command.append(args[i]);
                    if (i < args.length - 1) {
                        command.append(" ");
                    }
                }
                // The single command then runs like a normal script of the temp system.
                systemName = TEMPSYSTEM_DIR;
                scriptName = prepareForSingleCommand(command.toString());
            }

            // execute script
            Controller controller = new Controller();
            try {
                // check for new xars and deploy if needed
                controller.checkAndDeployNewXars();

                // resolve system to manipulate
                System system = controller.getSystem(systemName);
                if (system == null) { 
                    throw new IllegalArgumentException("System '" + systemName + "' not found.");
                }

                // trace table of xvms that can be controlled
                controller.trace("XVM Locations", Level.INFO);
                final Collection<XVM> xvms = system.getXVMs();
                if (xvms.size() > 0) {
                    for (final XVM xvm : xvms) {
                        controller.trace("..." + xvm.name() + "=" + xvm.toString(), Level.INFO);
                    }
                } else {
                    controller.trace("...<no XVMs>", Level.INFO);
                }
                controller.trace("", Level.INFO);

                // and run the scripts
                final StringTokenizer tokenizer = new StringTokenizer(scriptName, ",");
                // scriptName may list several scripts separated by commas. Each runs in order with
                // a fresh Script, and the first failure ends the run.
                while (tokenizer.hasMoreTokens()) {
                    controller.createScript(system).parseFromFile(tokenizer.nextToken(), scriptParams).run();
                }

            } catch (Exception e) {
                
                // suppress controller error traces
                if (!(e instanceof ControllerError)) {
                    // ControllerError has already been traced by error(), so only other exceptions
                    // are traced here.
                    if (e.getMessage() != null) {
                        controller.trace("ERROR: " + e.getMessage(), Level.SEVERE);
                        controller.trace("ERROR: " + UtlThrowable.prepareStackTrace(e), Level.SEVERE);
                    } else {
                        controller.trace("ERROR: " + UtlThrowable.prepareStackTrace(e), Level.SEVERE);
                    }
                }
                // Any failure exits with status 1; success exits with 0 at the end of main.
                java.lang.System.exit(1);
            } catch (Error e) {
                java.lang.System.exit(1);
            } finally {
                controller.close();
            }

        } catch (Exception e) {
            // This catches failures before the controller exists, such as single-command setup or
            // construction, and prints them to stderr.
            if (e.getMessage() != null) {
                java.lang.System.err.println("ERROR: " + UtlThrowable.prepareStackTrace(e));
            } else {
                e.printStackTrace();
            }
            java.lang.System.exit(1);
        }
        java.lang.System.exit(0);
    }

}
