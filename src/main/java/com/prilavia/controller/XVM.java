/*
 * Builds and keeps, for one named xvm of a system, a localized copy of the system's DDL model and
 * the files derived from it: the localized DDL XML, an XCS file, a JVM params file and an
 * environment file, all kept in a per-xvm provisioning folder beside the model. configure() runs
 * only when isConfigStale() reports a changed source. It first loads the environment from env
 * files, then parses the model through a property source that reads that environment. It then
 * resolves host and ssh port, sandbox paths, JVM params, discovery and admin transport settings,
 * and writes the four files. The source files read along the way are recorded with their
 * timestamps in configSourceFileModifications, which is how later staleness checks find changes.
 */
package com.prilavia.controller;

import com.prilavia.controller.System.SystemConfigPropertySource;
import com.prilavia.ddl.DdlXMLParser;
import com.prilavia.ddl.jaxb.DiscoveryDescriptor;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.ddl.jaxb.XvmConfig;
import com.prilavia.ddl.jaxb.XvmConfigList.Xvm;
import com.prilavia.emx.EmxNwLnkInetAddr;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlNet;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlTailoring;
import com.prilavia.util.UtlTailoring.PropertySource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
 * Created only from within the package. The public accessors report what the last successful
 * configure() produced.
 */
public final class XVM {

    private final Controller _controller;
    private final System _system;
    private final File _modelFile;
    private final String _name;
    /**
     * Property source used to parse the model, substitute JVM params lines and generate the XCS
     * file. Through it, keys from the xvm's env files shadow the controller's settings.
     */
    private final PropertySource _envPropertySource;
    /**
     * Gives the controller config, its modification time and key lookups. It is the only source
     * used to localize env file keys and values.
     */
    private final SystemConfigPropertySource _controllerPropertySource;

    /**
     * Folder <model dir>/.rumi/provisioning/<system>/<xvm>; for example, a model in /opt/s with
     * system "S" and xvm "X" gives /opt/s/.rumi/provisioning/S/X.
     */
    private final File _xvmConfigFolder;
    private final File _localizedJvmParamsFile;
    private final File _localizedDdlFile;
    private final File _localizedXcsFile;
    private final File _localizedEnvFile;
    /**
     * -1 means no configure has completed yet. It is compared with the controller's current config
     * time in isConfigStale().
     */
    private long _lastControllerConfigModification = -1;
    /**
     * Maps each source file to the lastModified() value seen when it was read. File.lastModified()
     * gives 0 for a missing file, so a value of 0 or less means "absent when recorded".
     */
    private HashMap<File, Long> configSourceFileModifications = new HashMap<File, Long>();
    /**
     * 0 when the host resolves to the local machine ("."); otherwise the port resolveHost() found.
     */
    private int _sshPort;
    /**
     * Insertion-ordered, so the env file and the trace list keys in the order they were first
     * added. localizeEnvironment() replaces the whole instance.
     */
    private LinkedHashMap<String, String> _environment;
    private Model _xvmLocalizedModel;
    /**
     * Set only at the end of a successful configure(); displayName(), host(), runDir(), dataDir(),
     * traceLogsDir() and toString() all dereference it.
     */
    private Xvm _xvmModel;
    /**
     * Set and read only through the provisioned(...) methods; this class never changes it on its
     * own.
     */
    private boolean _provisioned;
    private boolean _enabled;

    /**
     * Sets up the folder, file names and property sources, then runs configure(). Any failure in
     * creating the folder or configuring is thrown out of the constructor.
     */
    XVM(String name, Controller controller, System system, File modelFile, SystemConfigPropertySource configPropertySource) throws Exception
    {
        _controller = controller;
        _system = system;
        _modelFile = modelFile;
        _name = name;
        _environment = new LinkedHashMap<String, String>();

        _xvmConfigFolder = new File(_modelFile.getParentFile(), "/.rumi/provisioning/" + _system.getName() + "/" + _name);
        if (!_xvmConfigFolder.exists()) {
            // mkdirs() also creates the missing .rumi/provisioning parents; a false result here
            // fails construction.
            if (!_xvmConfigFolder.mkdirs()) {
                throw new RuntimeException("Error creating xvm config folder " + _xvmConfigFolder);
            }
        }
        // All four output files share the prefix "localized.<name>."; for xvm "X" these are
        // localized.X.config.xml, .config.xcs, .jvm.params and .env.
        _localizedDdlFile = new File(_xvmConfigFolder, "localized." + _name + ".config.xml");
        _localizedXcsFile = new File(_xvmConfigFolder, "localized." + _name + ".config.xcs");
        _localizedJvmParamsFile = new File(_xvmConfigFolder, "localized." + _name + ".jvm.params");
        _localizedEnvFile = new File(_xvmConfigFolder, "localized." + _name + ".env");

        // Seeding the model with -1 makes isConfigStale() treat it as not yet seen, so it reports
        // stale whenever the model file exists.
        configSourceFileModifications.put(modelFile, -1L);
        _controllerPropertySource = configPropertySource;
        _envPropertySource = new PropertySource()
        {
            @Override
            public String getValue(String key, String defaultValue)
            {
                // Look first in XVM environment, then in controller environment
                final String value = _environment.get(key);
                // Only a missing key (null) falls through to the controller; a key set to an empty
                // string in an env file still shadows the controller's value.
                if (value != null) return value;
                else return _controllerPropertySource.getValue(key, defaultValue);
            }
        };

        // Runs at once, so a constructed XVM has already written its localized files unless the
        // staleness check found them current.
        configure();
    }

    /**
     * Determines whether or not an xvm's configuration is stale and needs to be (re)configured.
     */
    public boolean isConfigStale()
    {
        // Checked first because prepareXcsFile() writes this file; if it was deleted, the outputs
        // must be rebuilt whatever the timestamps say.
        if (!_localizedDdlFile.exists()) return true;
        // Any change in the controller config time, in either direction, forces a reconfigure.
        if (_lastControllerConfigModification != _controllerPropertySource.getConfigModificationTime()) return true;
        for (Entry<File, Long> fileEntry : configSourceFileModifications.entrySet()) {

            // If not previously found then check for new creations
            if (fileEntry.getValue() <= 0) {
                // Example: xvm.env was missing when recorded (value 0) and is created later, so
                // exists() is now true and the config is stale. If it is still missing, the loop
                // goes on to the next file.
                if (fileEntry.getKey().exists()) return true;
                continue;
            }

            // A file that was present when recorded and is now gone changes the inputs, so it
            // counts as stale.
            if (!fileEntry.getKey().exists()) {
                return true;
            }
            // Compared for inequality, not order, so restoring an older copy of a file also counts
            // as a change.
            if (fileEntry.getValue() != fileEntry.getKey().lastModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Configures the xvm instance.
     */
    final void configure() throws Exception
    {
        // Cheap exit for repeated calls. All work below, including file writes, runs only when a
        // source changed.
        if (!isConfigStale())
            return;

        // The controller config's and the model's times are recorded only at the very end. A
        // configure that throws part way therefore leaves them unchanged, and the next staleness
        // check can still report stale.
        final long controllerConfigModification = _controllerPropertySource.getConfigModificationTime();

        // Ensure a new environment is initialized to mitigate subsequent calls being additive
        _environment.clear();
        // Must come before the model is parsed: the parse resolves properties through
        // _envPropertySource, which reads _environment.
        initializeEnvironment();

        // Add special neeevee properties for it to resolve
        _environment.put("nv.ddl.targetxvm", _name);

        // Begin by localizing the model with the controller / xvm environment
        final Model xvmLocalizedConfig = DdlXMLParser.parse(_modelFile, _envPropertySource);

        // The loop does not stop at the first match, so if several xvm entries share this name,
        // the last one wins.
        Xvm xvmConfig = null;
        for (Xvm candidate : xvmLocalizedConfig.getXvms().getXvm()) {
            if (_name.equals(candidate.getName())) {
                xvmConfig = candidate;
            }
        }
        // The model was parsed fully before this check, but nothing has been written or recorded
        // yet, so the config stays stale after this exception.
        if (xvmConfig == null) {
            throw new RuntimeException("XVM config for xvm '" + _name + "' not found in DDL!");
        }

        // Stored as soon as the entry is found. It stays updated even if a later step throws.
        _enabled = xvmConfig.isEnabled();

        // Resolve paths
        XvmConfig.Provisioning provisioningConfig = xvmConfig.getProvisioning();
        // Later steps write resolved host and paths into this element, so it must exist; the new
        // element then also appears in the written localized DDL.
        if (provisioningConfig == null) {
            // If not exist then add one
            provisioningConfig = new XvmConfig.Provisioning();
            xvmConfig.setProvisioning(provisioningConfig);
        }
        // Must run before resolveSandboxPaths(), which reads the resolved host: "." selects the
        // local sandbox root and canonical local paths.
        resolveHost(provisioningConfig);
        resolveSandboxPaths(provisioningConfig);
        // Also records both JVM params files in configSourceFileModifications, so a later edit to
        // either makes the config stale.
        configureJava(provisioningConfig);
        // Both of these calls change the xvm element inside xvmLocalizedConfig, so their additions
        // end up in the DDL and XCS files written below.
        configureDiscovery(xvmLocalizedConfig, xvmConfig);
        configureAdminTransports(xvmLocalizedConfig, xvmConfig);

        // configureJava() has already created the jvm element if it was absent, so getJvm() cannot
        // be null here; NVJRE is added only when a Java home is configured.
        if (provisioningConfig.getJvm().getJavaHome() != null) {
            _environment.put("NVJRE", provisioningConfig.getJvm().getJavaHome());
        }
        // Provide paths via environment as well ...
        _environment.put("XVMRUNDIR", provisioningConfig.getRunDirectory());
        // These values come from resolveSandboxPaths() and, for a local host, are already
        // canonical absolute paths.
        _environment.put("XVMDATADIR", provisioningConfig.getDataDirectory());
        _environment.put("XVMLOGDIR", provisioningConfig.getTraceLogDirectory());
        // Carries the same value as XVMLOGDIR.
        _environment.put("WRAPPERLOGFILEPATH", provisioningConfig.getTraceLogDirectory());

        // Configure / provision start
        prepareEnvironmentFile();
        // Runs after the environment file. The localized DDL it writes is the file whose existence
        // isConfigStale() checks first.
        prepareXcsFile(xvmLocalizedConfig);

        // These fields are updated only when every step above has succeeded, so accessors keep
        // returning the previous result after a failed configure.
        _xvmModel = xvmConfig;
        _xvmLocalizedModel = xvmLocalizedConfig;
        // Marks the controller config and the model as processed. Together with the check at the
        // top, this keeps a successful configure from being repeated until a source changes.
        _lastControllerConfigModification = controllerConfigModification;
        // The model's time is read here, after the outputs were written. The JVM params and env
        // files were recorded when they were read.
        configSourceFileModifications.put(_modelFile, _modelFile.lastModified());
    }

    /**
     * Adds the controller's resolved discovery descriptor to the xvm unless that is turned off,
     * suppressed, or the DDL already sets one. It changes only xvmConfig.
     */
    private void configureDiscovery(Model xvmLocalizedConfig, Xvm xvmConfig)
    {
        // Boolean.valueOf is true only for "true" in any letter case; any other value, including a
        // typo, turns this step off.
        final boolean configureDiscovery = Boolean.valueOf(_envPropertySource.getValue("nv.controller.configurexvmdiscovery", String.valueOf(true)));
        if (configureDiscovery) {
            // No descriptor on the controller means there is nothing to pass on, so the xvm is
            // left unchanged.
            final String discoveryDescriptor = _controller.getResolvedDiscoveryDescriptor();
            if (discoveryDescriptor != null) {
                // Model-level env is loaded first and xvm-level env second, so an xvm entry
                // overrides a model entry with the same key.
                Properties ddlEnv = new Properties();
                if (xvmLocalizedConfig.getEnv() != null) {
                    ddlEnv.putAll(DdlXMLParser.unmarshalProperties(xvmLocalizedConfig.getEnv()));
                }
                if (xvmConfig.getEnv() != null) {
                    ddlEnv.putAll(DdlXMLParser.unmarshalProperties(xvmConfig.getEnv()));
                }

                // Allow suppressing in specific environment
                if (UtlProps.getValue(ddlEnv, "nv.controller.suppressDiscoveryConfiguration", false)) {
                    _controller.traceForTroubleshooting("nv.controller.suppressDiscoveryConfiguration is set for "+ _name +" xvm ... discovery configuration won't be configured.", Level.INFO);
                    return;
                }

                // Don't configure discovery descriptor if already set in xvm
                boolean discoveryConfigured = UtlProps.getValue(ddlEnv, "nv.discovery.descriptor") != null;

                // Configure controller's discovery descriptor
                if (!discoveryConfigured) {
                    // The descriptor always goes into the xvm's env. It is copied into the
                    // discovery element if one exists, or else into a discovery descriptor string
                    // if one is set; with neither, only the env property is added.
                    if (xvmConfig.getEnv() == null) {
                        xvmConfig.setEnv(new XvmConfig.Env());
                    }
                    Properties updated = new Properties();
                    updated.setProperty("nv.discovery.descriptor", discoveryDescriptor);
                    DdlXMLParser.addProperties(xvmConfig.getEnv(), updated);
                    if (xvmConfig.getDiscovery() != null) {
                        // Splits the descriptor string into its address, provider type and
                        // properties, which are copied one by one into the discovery element.
                        UtlAddressDescriptor discoveryAdddress = UtlAddressDescriptor.parse(discoveryDescriptor, null);
                        xvmConfig.getDiscovery().setAddress(discoveryAdddress.address);
                        xvmConfig.getDiscovery().setProvider(discoveryAdddress.type);
                        // Properties are added only when the descriptor carries some, so an
                        // existing properties element is not created for nothing.
                        if (!discoveryAdddress.props.isEmpty()) {
                            Properties discoveryProperties = new Properties();
                            discoveryProperties.putAll(discoveryAdddress.props);
                            if (xvmConfig.getDiscovery().getProperties() == null) {
                                xvmConfig.getDiscovery().setProperties(new DiscoveryDescriptor.Properties());
                            }
                            DdlXMLParser.addProperties(xvmConfig.getDiscovery().getProperties(), discoveryProperties);
                        }
                    } else if (xvmConfig.getDiscoveryDescriptor() != null) {
                        xvmConfig.setDiscoveryDescriptor(discoveryDescriptor);
                    }
                }
            }
        }
    }

    /**
     * When the controller's admin transports include sma, copies the controller's admin bus
     * settings into the xvm's env and enables the xvm's sma admin transport. This is skipped when
     * suppressed or when the xvm already names an admin bus.
     */
    private void configureAdminTransports(Model xvmLocalizedConfig, Xvm xvmConfig)
    {
        // If controller is configured with sma based admin transport, then ensure xvms and agents are set up to support that
        final boolean configureAdminBus = Boolean.valueOf(_envPropertySource.getValue("nv.controller.configurexvmadminconnectivity", String.valueOf(true)));
        // Same Boolean.valueOf rule as discovery: only "true" in any letter case leaves this step
        // on.
        if (configureAdminBus) {

            //
            // Configure admin bus for sma if needed
            //
            final String controllerAdminTranportList = UtlProps.getValue(_controllerPropertySource.getCurrentControllerConfig(), "nv.server.admin.transports", "direct").trim().toLowerCase();
            // The list is lowercased and each comma-separated entry is trimmed, then one must equal
            // "sma". The default "direct" never enables this.
            LinkedHashSet<String> controllerAdminTransports = new LinkedHashSet<String>(Arrays.asList(controllerAdminTranportList.split("\\s*,\\s*")));
            // Example: "Direct, SMA" becomes "direct, sma" and then the set {direct, sma}, which
            // contains sma, so configuration continues.
            if (!controllerAdminTransports.contains("sma")) return;

            // Admin transport is to use sma. Ensure the admin bus is configured properly
            Properties ddlEnv = new Properties();
            // Merged the same way as in configureDiscovery(): model env first, xvm env over it.
            if (xvmLocalizedConfig.getEnv() != null) {
                ddlEnv.putAll(DdlXMLParser.unmarshalProperties(xvmLocalizedConfig.getEnv()));
            }
            if (xvmConfig.getEnv() != null) {
                ddlEnv.putAll(DdlXMLParser.unmarshalProperties(xvmConfig.getEnv()));
            }

            // Allow suppressing in specific environment
            boolean suppressAdminConfig = UtlProps.getValue(ddlEnv, "nv.controller.suppressAdminConfiguration", false);
            if (suppressAdminConfig) {
                _controller.traceForTroubleshooting("nv.controller.suppressAdminConfiguration is set for "+ _name +" xvm ... admin bus won't be configured.", Level.INFO);
                return;
            }

            // Don't configure admin bus if already set in xvm
            boolean adminBusConfigured = UtlProps.getValue(ddlEnv, "nv.server.admin.sma.bus.descriptor") != null || UtlProps.getValue(ddlEnv, "nv.server.admin.sma.bus.provider") != null;
            if (!adminBusConfigured) {

                if (xvmConfig.getEnv() == null) {
                    xvmConfig.setEnv(new XvmConfig.Env());
                }

                // Configure controller's admin bus properties
                final Properties updated = UtlProps.getSubProps(_controllerPropertySource.getCurrentControllerConfig(), "nv.server.admin", false, new Properties());
                DdlXMLParser.addProperties(xvmConfig.getEnv(), updated);

                // Ensure Admin transport config is setup for sma
                if (xvmConfig.getAdmin() == null) {
                    xvmConfig.setAdmin(new XvmConfig.Admin());
                }

                // Set passive monitoring only from the controller config
                xvmConfig.getAdmin().setPassiveMonitoringOnly(UtlProps.getValue(_controllerPropertySource.getCurrentControllerConfig(), "nv.server.admin.passivemonitoringonly", false));

                // Creates each missing level of admin -> transports -> sma, so the enable and bus
                // name below always have an element to write to.
                if (xvmConfig.getAdmin().getTransports() == null) {
                    xvmConfig.getAdmin().setTransports(new XvmConfig.Admin.Transports());
                }
                if (xvmConfig.getAdmin().getTransports().getSma() == null) {
                    xvmConfig.getAdmin().getTransports().setSma(new XvmConfig.Admin.Transports.Sma());
                }
                XvmConfig.Admin.Transports.Sma smaConfig = xvmConfig.getAdmin().getTransports().getSma();
                smaConfig.setEnabled(true);
                // Read through the controller's source, not the env source, so an xvm env file
                // cannot change the bus name; the default is "xvm-admin".
                smaConfig.setBusName(_controllerPropertySource.getValue("nv.server.admin.sma.bus.name", "xvm-admin"));
            }
            else {
                _controller.traceForTroubleshooting("nv.controller.suppressAdminConfiguration is set for "+ _name +" xvm ... admin bus won't be configured.", Level.INFO);
            }
        }
    }

    /**
     * Chooses the host in this order: the DDL provisioning host, then the per-xvm controller
     * setting, then "." for local. It sets _sshPort and writes the chosen host back into the
     * provisioning element.
     */
    private void resolveHost(XvmConfig.Provisioning provisioningConfig) throws Exception
    {
        // Resolve host address
        final String offDdlConfigHost = getOffDDLHostConfig();
        final String onDDlConfigHost = provisioningConfig.getHost();
        String host = onDDlConfigHost;
        if (host == null) {
            if (offDdlConfigHost != null) {
                host = offDdlConfigHost;
            } else {
                host = ".";
            }
        } else if (offDdlConfigHost != null) {
            _controller.traceForTroubleshooting("Host '"+ host +"' set in xvm '"+_name+"'s provisioning used in place of '"+offDdlConfigHost+"' configured in controller environment (controller.conf).", Level.VERBOSE);
        }

        // Parse address if necessary
        if (host.contains(":")) {
            final EmxNwLnkInetAddr inetAddr = EmxNwLnkInetAddr.parse(host);
            host = inetAddr.host;
            _sshPort = inetAddr.port;
        } else if (host.equals(".")) {
            _sshPort = 0;
        } else {

            // See if an sshport is configured under the host/IP as-specified
            int sshPort = Integer.parseInt(_controllerPropertySource.getValue(String.format("nv.controller.%s.sshport", host), "-1"));
            if (sshPort == -1) {

                // See if this is the local box configured by IP address
                // and also might be configured by another host name
                try {
                    // Catches hosts that are local but named by a hostname or IP. They become "."
                    // with port 0, which also makes resolveSandboxPaths() use local canonical
                    // paths.
                    final InetAddress hostAddress = InetAddress.getByName(host);
                    if (hostAddress != null && UtlNet.isAddressLocal(hostAddress)) {
                        host = ".";
                        sshPort = 0;
                    } else {
                        // Tries the port once more, keyed by the resolved IP literal instead of
                        // the name given.
                        sshPort = Integer.parseInt(_controllerPropertySource.getValue(String.format("nv.controller.%s.sshport", hostAddress.getHostAddress()), "-1"));
                    }
                } catch (Exception e) {
                    // Any failure in resolving or parsing here is only traced; sshPort stays -1
                    // and the default below applies.
                    _controller.traceForTroubleshooting("Could not resolve host address for '"+ host +"' for xvm '"+_name+" ("+e.getLocalizedMessage()+").", Level.VERBOSE);
                }

            }

            // If no port configured then use the default port 22
            if (sshPort == -1) {
                _controller.traceForTroubleshooting("No ssh port configured for host '"+ host +"' for xvm '"+_name+" via 'nv.controller."+host+".sshport'. Using default port of 22.", Level.VERBOSE);
                // Only reached when neither the name-based nor the IP-based key gave a port and
                // the host was not found to be local.
                sshPort = ControllerConfigConstants.HOST_SSH_PORT_DEFAULT;
            }

            _sshPort = sshPort;
        }

        // Written back so that resolveSandboxPaths() and host() see the resolved value rather than
        // the DDL value.
        provisioningConfig.setHost(host);
    }

    /**
     * For "." this is the controller's local sandbox root; for other hosts it is the per-host
     * setting, or null if neither key is set.
     */
    private String getOffDDlHostSandboxRoot(String host)
    {
        if (host.equals(".")) {
            return _controller.getLocalXVMSandboxRoot();
        } else {
            // First try new setting, and then fall back to the legacy one
            return _controllerPropertySource.getValue(String.format("nv.controller.xvm.hostsandboxroot.%s", host), _controllerPropertySource.getValue(String.format("nv.controller.hostrunroot.%s", host), null));
        }
    }

    /**
     * Reads the same per-xvm descriptor as getOffDDLSandboxRootConfig(), but returns its type
     * part, which resolveHost() uses as the host name; null when unset.
     */
    private String getOffDDLHostConfig() throws Exception
    {
        // First try new setting, and then fall back to the legacy one
        String val = _controllerPropertySource.getValue(String.format("nv.controller.xvm.sandboxroot.%s", _name), _controllerPropertySource.getValue(String.format("nv.controller.xvmrunroot.%s", _name), null));
        return val != null ? UtlAddressDescriptor.parse(val).type : null;
    }

    /**
     * Returns the sandbox root used when the DDL gives none, in this order: the path part of the
     * per-xvm descriptor, then the per-host root, then "/rumi". The result is always absolute by
     * the rules of isAbsoluteFilePath().
     */
    private String getOffDDLSandboxRootConfig(String host) throws Exception
    {
        // First try new setting, and then fall back to the legacy one
        String ret = _controllerPropertySource.getValue(String.format("nv.controller.xvm.sandboxroot.%s", _name), _controllerPropertySource.getValue(String.format("nv.controller.xvmrunroot.%s", _name), null));
        ret = ret != null ? UtlAddressDescriptor.parse(ret).config : null;

        // If not configured per xvm, default based on host config
        if (ret == null ) {
            ret = getOffDDlHostSandboxRoot(host);
        }

        // If still not defaulted, then default with /rumi
        if (ret == null) {
            ret = "/rumi";
        }

        // If not an absolute path, assume relative to /rumi
        if (!isAbsoluteFilePath(ret)) {
            // Example: a configured root of "apps" becomes "/rumi/apps".
            ret = stripTrailingSlashes("/rumi/" + ret);
        }

        return ret;
    }

    /**
     * Returns null when unset, so resolveSandboxPaths() falls back to "run".
     */
    private String getOffDDLRunRootConfig()
    {
        return _controllerPropertySource.getValue(String.format("nv.controller.xvm.runroot.%s", _name), null);
    }

    /**
     * Returns null when unset, so resolveSandboxPaths() falls back to "rdat".
     */
    private String getOffDDLDataRootConfig()
    {
        return _controllerPropertySource.getValue(String.format("nv.controller.xvm.dataroot.%s", _name), null);
    }

    /**
     * Returns null when neither key is set, so resolveSandboxPaths() falls back to "logs".
     */
    private String getOffDDLLogRootConfig()
    {
        // First try new setting, and then fall back to the legacy one
        return _controllerPropertySource.getValue(String.format("nv.controller.xvm.logroot.%s", _name), _controllerPropertySource.getValue(String.format("nv.controller.xvmlogroot.%s", _name), null));
    }

    /**
     * Resolves root, run, data and log directories and writes them back into the provisioning
     * element. Example with default root /rumi, DDL root "app", system S, xvm X, nothing else set
     * and qualification on: root is /rumi/app, run is /rumi/app/run/S/X, data is /rumi/app/rdat/X,
     * and logs is /rumi/app/logs/X.
     */
    private void resolveSandboxPaths(XvmConfig.Provisioning provisioningConfig) throws Exception
    {
        String sandboxRootDirectory;
        final String defaultSandboxRootDirectory = getOffDDLSandboxRootConfig(provisioningConfig.getHost());

        // Resolve root directory
        sandboxRootDirectory = provisioningConfig.getRootDirectory();
        if (sandboxRootDirectory == null) {
            sandboxRootDirectory = defaultSandboxRootDirectory;
        }
        // A relative DDL root is placed under the default root; an absolute one is used as it is.
        if (!isAbsoluteFilePath(sandboxRootDirectory)) {
            sandboxRootDirectory = stripTrailingSlashes(defaultSandboxRootDirectory + "/" + sandboxRootDirectory);
        }

        // Set resolved root directory back.
        provisioningConfig.setRootDirectory(sandboxRootDirectory);

        // Resolve runtime directory
        String runRoot = provisioningConfig.getRunDirectory();
        if (runRoot == null) {
            runRoot = getOffDDLRunRootConfig();
            if (runRoot == null) {
                runRoot = "run";
            }
        }
        if (!isAbsoluteFilePath(runRoot)) {
            runRoot = stripTrailingSlashes(sandboxRootDirectory + "/" + runRoot);
        }

        // Respect directory prefixing if set explicitly
        if (provisioningConfig.isQualifyPathsWithSystem() != null && !provisioningConfig.isQualifyPathsWithSystem()) {
            runRoot = stripTrailingSlashes(runRoot);
        } else {
            runRoot = concatenateDirectoryPath(runRoot, _system.getName() + "/" + _name);
        }
        provisioningConfig.setRunDirectory(runRoot);

        // Resolve data directory
        String dataRoot = provisioningConfig.getDataDirectory();
        if (dataRoot == null) {
            dataRoot = getOffDDLDataRootConfig();
            if (dataRoot == null) {
                dataRoot = "rdat";
            }
        }
        if (!isAbsoluteFilePath(dataRoot)) {
            dataRoot = stripTrailingSlashes(sandboxRootDirectory + "/" + dataRoot);
        }

        // Respect directory prefixing if set explicitly
        if (provisioningConfig.isQualifyPathsWithSystem() != null && !provisioningConfig.isQualifyPathsWithSystem()) {
            dataRoot = stripTrailingSlashes(dataRoot);
        } else {
            dataRoot = concatenateDirectoryPath(dataRoot, _name);
        }
        provisioningConfig.setDataDirectory(dataRoot);

        // Resolve trace log directory
        String logRoot = provisioningConfig.getTraceLogDirectory();
        if (logRoot == null) {
            logRoot = getOffDDLLogRootConfig();
            if (logRoot == null) {
                logRoot = "logs";
            }
        }
        if (!isAbsoluteFilePath(logRoot)) {
            logRoot = stripTrailingSlashes(sandboxRootDirectory + "/" + logRoot);
        }

        // Respect directory prefixing if set explicitly
        if (provisioningConfig.isQualifyPathsWithSystem() != null && !provisioningConfig.isQualifyPathsWithSystem()) {
            logRoot = stripTrailingSlashes(logRoot);
        } else {
            logRoot = concatenateDirectoryPath(logRoot, _name);
        }
        provisioningConfig.setTraceLogDirectory(logRoot);

        // Determine if local or remote for paths
        if (provisioningConfig.getHost().equals(".")) {
            provisioningConfig.setRootDirectory(resolveLocalCanonicalPath(provisioningConfig.getRootDirectory()));
            provisioningConfig.setRunDirectory(resolveLocalCanonicalPath(provisioningConfig.getRunDirectory()));
            provisioningConfig.setDataDirectory(resolveLocalCanonicalPath(provisioningConfig.getDataDirectory()));
            provisioningConfig.setTraceLogDirectory(resolveLocalCanonicalPath(provisioningConfig.getTraceLogDirectory()));
        }

        // Reset qualifier status
        provisioningConfig.setQualifyPathsWithSystem(false);
    }

    /**
     * Builds the JVM params string from the DDL's jvm settings, then adds the lines of the first
     * params file that exists. The result is set on the jvm element and always written to the
     * localized params file.
     */
    private void configureJava(XvmConfig.Provisioning provisioningConfig) throws Exception
    {
        // Resolve jvm params from DDL
        XvmConfig.Provisioning.Jvm jvmConfig = provisioningConfig.getJvm();
        if (jvmConfig == null) {
            jvmConfig = new XvmConfig.Provisioning.Jvm();
            provisioningConfig.setJvm(jvmConfig);
        }
        final StringBuilder jvmParamsBuilder = new StringBuilder();
        DdlXMLParser.parseAndAppendJvmParams(jvmConfig, jvmParamsBuilder);

        // Add per-xvm jvm params
        File jvmParamsFile = new File(_system.getHome() + File.separator + _name + ".jvm.params");
        // Both candidate files are recorded whether or not they exist, so creating, editing or
        // removing either one later makes the config stale.
        configSourceFileModifications.put(jvmParamsFile, jvmParamsFile.lastModified());
        final File systemJvmParamsFile = new File(_system.getHome() + File.separator + "xvm.jvm.params");
        configSourceFileModifications.put(systemJvmParamsFile, systemJvmParamsFile.lastModified());
        // The per-xvm file wins; the system-wide xvm.jvm.params is read only when the per-xvm file
        // is missing, never both.
        if (!jvmParamsFile.exists()) {
            // If it doesn't exist then check for the global system-wide jvm params
            jvmParamsFile = systemJvmParamsFile;
            if (!jvmParamsFile.exists()) {
                jvmParamsFile = null;
            }
        }
        if (jvmParamsFile != null) {
            final BufferedReader reader = new BufferedReader(new FileReader(jvmParamsFile));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is substituted through the env source before the blank check, so a
                    // line made only of a placeholder that resolves to empty is dropped. Kept
                    // lines are joined with single spaces.
                    final String jvmParamsLine = UtlTailoring.substitute(line, _envPropertySource);
                    if (jvmParamsLine.trim().length() > 0) {
                        jvmParamsBuilder.append(" ").append(jvmParamsLine);
                    }
                }
            } finally {
                reader.close();
            }
        }

        // Save to file
        String jvmParams = jvmParamsBuilder.toString().trim();
        // An empty result leaves the jvm element as it was, but the file below is still rewritten,
        // empty in that case.
        if (jvmParams.length() > 0) {
            jvmConfig.setJvmParams(jvmParams);
        }
        deleteAndRecreateFile(_localizedJvmParamsFile);
        final BufferedWriter writer = new BufferedWriter(new FileWriter(_localizedJvmParamsFile, false));
        try {
            writer.write(jvmParams);
        } finally {
            writer.close();
        }
    }

    /**
     * Writes the localized model first as DDL XML and then as XCS, each into a freshly recreated
     * file.
     */
    private final void prepareXcsFile(Model xvmLocalizedModel) throws Exception
    {
        // Write Localized DDL Xml file for this xvm
        deleteAndRecreateFile(_localizedDdlFile);
        // If toXml throws, the DDL file is left as the empty file just created, which exists, so
        // isConfigStale() depends on the recorded timestamps to catch the failed run.
        final BufferedWriter ddlWriter = new BufferedWriter(new FileWriter(_localizedDdlFile, false));
        try {
            DdlXMLParser.toXml(xvmLocalizedModel, ddlWriter);
            ddlWriter.flush();
        }
        finally
        {
            ddlWriter.close();
        }

        // Write Environment Specific Xcs file for the xvm based on its Localized DDL Xml
        deleteAndRecreateFile(_localizedXcsFile);
        final BufferedWriter xcsWriter = new BufferedWriter(new FileWriter(_localizedXcsFile, false));
        try {
            DdlXMLParser.toXcs(xvmLocalizedModel, true, _envPropertySource, xcsWriter);
            xcsWriter.flush();
        }
        finally
        {
            xcsWriter.close();
        }
    }

    /**
     * Writes one "set.KEY=VALUE" line per environment entry: the four fixed keys first in a fixed
     * order, then every other key in insertion order.
     */
    private final void prepareEnvironmentFile() throws Exception
    {
        // Initialize the local environment file using the xvm config as the source
        deleteAndRecreateFile(_localizedEnvFile);
        final PrintWriter envWriter = new PrintWriter(new BufferedWriter(new FileWriter(_localizedEnvFile, false)));
        try {
            if (_environment.get("nv.ddl.targetxvm") != null) {
                envWriter.println("set.nv.ddl.targetxvm=" + _environment.get("nv.ddl.targetxvm"));
            }

            if (_environment.get("XVMRUNDIR") != null) {
                envWriter.println("set.XVMRUNDIR=" + _environment.get("XVMRUNDIR"));
            }

            if (_environment.get("XVMDATADIR") != null) {
                envWriter.println("set.XVMDATADIR=" + _environment.get("XVMDATADIR"));
            }

            if (_environment.get("XVMLOGDIR") != null) {
                envWriter.println("set.XVMLOGDIR=" + _environment.get("XVMLOGDIR"));
            }

            // set rest of environment properties
            for (Iterator<String> iterator = _environment.keySet().iterator(); iterator.hasNext();) {
                final String key = iterator.next();
                final String value = _environment.get(key);

                // Skips the four keys already written above, so each key appears exactly once.
                if (!key.equals("nv.ddl.targetxvm")
                    && !key.equals("XVMRUNDIR")
                    && !key.equals("XVMDATADIR")
                    && !key.equals("XVMLOGDIR")) {
                    envWriter.println("set." + key + "=" + value);
                }
            }

            envWriter.flush();

        } finally {
            envWriter.close();
        }
    }

    /**
     * Deletes the file with up to five attempts, pausing 500 ms after each failure (at most about
     * 2.5 s), then creates it empty. It throws if the file still exists or cannot be created.
     */
    private final void deleteAndRecreateFile(File file) throws IOException
    {
        int deleteAttempts = 5;
        while (file.exists() && deleteAttempts > 0) {
            if (file.delete()) {
                break;
            } else {
                deleteAttempts--;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops retrying; the exists check below then
                    // throws if the file is still there.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (file.exists()) {
            throw new RuntimeException("Error deleting " + file.getAbsolutePath());
        }

        // The result of mkdirs() is not checked; if the parent is still missing, createNewFile()
        // fails instead.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.createNewFile()) {
            throw new RuntimeException("Error creating " + file.getAbsolutePath());
        }
    }

    /**
     * Treats a leading "/" or a drive-style prefix as absolute. Example: "C:\\x" becomes "C:/x"
     * with ":/" at index 1, so it counts; ":/x" has it at index 0, so it does not.
     */
    private final boolean isAbsoluteFilePath(String path)
    {
        if (path.startsWith("/")) {
            return true;
        } else if (path.replace('\\', '/').indexOf(":/") > 0) {
            return true;
        }
        return false;
    }

    /**
     * Joins with exactly one "/" and drops one trailing slash. Examples: ("", "a") gives "a";
     * ("/r/", "S/X") gives "/r/S/X"; ("/r", "x/") gives "/r/x".
     */
    private final String concatenateDirectoryPath(String parent, String subdir)
    {
        String result = null;
        if (parent.length() == 0) {
            result = subdir;
        } else if (parent.endsWith("/")) {
            result = parent + subdir;
        } else {
            result = parent + "/" + subdir;
        }
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Removes at most one trailing "/": "/a//" becomes "/a/", and "/" alone is returned unchanged.
     */
    private final String stripTrailingSlashes(String path)
    {
        if (path.length() > 1 && path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Relative names are resolved under the controller's local sandbox root. Canonicalization
     * resolves "." and ".." and links; if it fails, the absolute non-canonical path is used.
     */
    private final String resolveLocalCanonicalPath(String directoryName)
    {
        File directory = new File(directoryName);
        if (!directory.isAbsolute()) {
            directory = new File(_controller.getLocalXVMSandboxRoot(), directoryName.replace("/", File.separator));
        }

        try
        {
            directory = directory.getCanonicalFile();
        } catch (IOException e) {
            // fall back to the non-canonical path
        }

        return directory.getAbsolutePath().replace("/", File.separator);
    }

    /**
     * Loads KEY=VALUE lines from one env file into _environment and appends a status line to sb. A
     * missing file is still recorded, with time 0, so creating it later makes the config stale.
     */
    private final void updateEnvironmentFrom(File envFile, StringBuilder sb) throws Exception
    {
        configSourceFileModifications.put(envFile, envFile.lastModified());

        sb.append("...").append(envFile.getAbsolutePath()).append("...");
        if (envFile.exists()) {
            final BufferedReader reader = new BufferedReader(new FileReader(envFile));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() <= 0) {
                        continue;
                    }
                    // Only whole-line comments starting with "//" or "#" are skipped; text after a
                    // value is kept as part of the value.
                    if (line.startsWith("//") || line.startsWith("#")) {
                        continue;
                    }

                    // Splits at the first "=", so values may contain "="; "a = b" gives key "a "
                    // and value " b", because only the whole line is trimmed. Lines with no "="
                    // are ignored.
                    final int index = line.indexOf("=");
                    if (index >= 0) {
                        final String key = line.substring(0, index);
                        final String value = line.substring(index + 1);
                        // A key loaded from a later file replaces the earlier value but keeps the
                        // key's first position in the LinkedHashMap.
                        _environment.put(key, value);
                    }
                }
                sb.append("OK").append("\n");
            } finally {
                reader.close();
            }
        } else {
            sb.append("X (does not exist)").append("\n");
        }
    }

    /**
     *
     * Localize the environment with controller's environment
     *
     */
    private final void localizeEnvironment() throws Exception
    {
        final LinkedHashMap<String, String> substEnvironment = new LinkedHashMap<String, String>();
        for (Iterator<String> iterator = _environment.keySet().iterator(); iterator.hasNext();) {
            final String key = iterator.next();
            final String value = _environment.get(key);
            // Both keys and values are substituted using only the controller source, not the
            // environment itself. If two keys substitute to the same text, the later entry wins.
            substEnvironment.put(UtlTailoring.substitute(key, _controllerPropertySource), UtlTailoring.substitute(value, _controllerPropertySource));
        }
        // A new map replaces the old one. configure() clears the old map first, so a map obtained
        // earlier from environment() ends up empty.
        _environment = substEnvironment;
    }

    /**
     * Loads env files from the system home in increasing priority, localizes them against the
     * controller config and traces the result. Example with qualifiers "prod, east" and xvm X:
     * xvm.env, xvm.prod.env, xvm.east.env, X.env, X.prod.env, X.east.env.
     */
    private final void initializeEnvironment() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("Initializing environment for '" + _name + "'...").append("\n");

        // This configuration is deprecated .. log message.
        final String commaSeparatedQualifiers = UtlProps.getValue(_controller.getConfig(), "nv.controller.env.qualifiers", null);
        if (commaSeparatedQualifiers != null) {
            _controller.trace("'nv.controller.env.qualifiers' is deprecated and will be removed in a future release.", Level.WARNING);
        }
        // Split on "," and then trimmed, so empty entries such as one after a trailing comma are
        // skipped by the loops below.
        final String[] qualifiers = commaSeparatedQualifiers != null ? commaSeparatedQualifiers.split(",") : new String[0];
        for (int i = 0; i < qualifiers.length; i++) {
            qualifiers[i] = qualifiers[i].trim();
        }

        // Static vars
        updateEnvironmentFrom(new File(_system.getHome() + File.separator + "xvm.env"), sb);
        for (String qualifier : qualifiers) {
            if (qualifier.length() > 0) {
                updateEnvironmentFrom(new File(_system.getHome() + File.separator + "xvm." + qualifier + ".env"), sb);
            }
        }
        updateEnvironmentFrom(new File(_system.getHome() + File.separator + _name + ".env"), sb);
        for (String qualifier : qualifiers) {
            if (qualifier.length() > 0) {
                updateEnvironmentFrom(new File(_system.getHome() + File.separator + _name + "." + qualifier + ".env"), sb);
            }
        }

        localizeEnvironment();

        sb.append("...").append("resolved environment {").append("\n");
        for (Iterator<String> iterator = _environment.keySet().iterator(); iterator.hasNext();) {
            final String key = iterator.next();
            final String value = _environment.get(key);
            sb.append("......").append(key).append("=").append(value).append("\n");
        }
        sb.append("...").append("}").append("\n");

        // The trace includes every resolved key and value, together with the OK / does-not-exist
        // status of each file tried.
        _controller.trace(sb.toString(), Level.VERBOSE);
    }

    /**
     * Set only by callers; configure() neither reads nor resets it.
     */
    final void provisioned(boolean val) {
        _provisioned = val;
    }

    final boolean provisioned() {
        return _provisioned;
    }

    public final String name()
    {
        return _name;
    }

    public final String displayName()
    {
        // Falls back to the xvm name when the DDL gives no display name.
        return _xvmModel.getDisplayName() == null ? name() : _xvmModel.getDisplayName();
    }

    public final Model getXvmLocalizedModel()
    {
        return _xvmLocalizedModel;
    }

    public final Xvm ddlElement()
    {
        return _xvmModel;
    }

    public final String host()
    {
        // The host as resolved by resolveHost(): "." for local, otherwise the name or address
        // chosen.
        return _xvmModel.getProvisioning().getHost();
    }

    public final int sshPort()
    {
        // 0 for a local host; otherwise the configured port, the port from a "host:port" address,
        // or the default.
        return _sshPort;
    }

    public final boolean enabled()
    {
        return _enabled;
    }

    public final String runDir()
    {
        return _xvmModel.getProvisioning().getRunDirectory();
    }

    public final String dataDir()
    {
        return _xvmModel.getProvisioning().getDataDirectory();
    }

    public String traceLogsDir()
    {
        return _xvmModel.getProvisioning().getTraceLogDirectory();
    }

    public final Map<String, String> environment()
    {
        // Returns the live map, not a copy; changes made through it show up in later lookups by
        // _envPropertySource.
        return _environment;
    }

    public File getConfigFile()
    {
        return _localizedDdlFile;
    }

    public File getXcsFile()
    {
        return _localizedXcsFile;
    }

    public File getEnvironmentFile()
    {
        return _localizedEnvFile;
    }

    public File getJVMParamsFile()
    {
        return _localizedJvmParamsFile;
    }

    @Override
    public final String toString()
    {
        return host() + ":" + sshPort() + "://" + runDir();
    }
}
