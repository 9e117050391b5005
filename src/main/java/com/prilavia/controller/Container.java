package com.prilavia.controller;

import com.prilavia.ddl.DdlXMLParser;
import com.prilavia.ddl.jaxb.ContainerConfig;
import com.prilavia.ddl.jaxb.ContainerConfigList;
import com.prilavia.ddl.jaxb.DiscoveryDescriptor;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.emx.EmxNwLnkInetAddr;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlNet;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlTailoring;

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
import java.util.Properties;

/**
 * Holds one container's localized configuration for a system. It regenerates the localized DDL,
 * XCS, env and jvm params files under <model dir>/.rumi/provisioning/<system>/<name>.
 */
public final class Container {
    private final Controller _controller;
    private final System _system;
    private final File _modelFile;
    private final String _name;
    private final UtlTailoring.PropertySource _envPropertySource;
    private final System.SystemConfigPropertySource _controllerPropertySource;
    private final File _containerConfigFolder;
    private final File _localizedJvmParamsFile;
    private final File _localizedDdlFile;
    private final File _localizedXcsFile;
    private final File _localizedEnvFile;
    /**
     * -1 means no controller config time has been recorded yet.
     */
    private long _lastControllerConfigModification = -1;
    private HashMap<File, Long> configSourceFileModifications = new HashMap<File, Long>();

    /**
     * 0 for a local container, 22 when nothing else is configured.
     */
    private int _sshPort;

    private LinkedHashMap<String, String> _environment;
    private Model _containerLocalizedModel;
    private ContainerConfigList.Container _containerModel;
    private boolean _provisioned;
    private boolean _enabled;

    Container(String name, final Controller controller, final System system, final File modelFile,
            System.SystemConfigPropertySource configPropertySource) throws Exception {
        _controller = controller;
        _system = system;
        _modelFile = modelFile;
        _name = name;
        _environment = new LinkedHashMap<String, String>();

        _containerConfigFolder = new File(_modelFile.getParentFile(), "/.rumi/provisioning/" + _system.getName() + "/" + _name);

        // If required, create the folder
        if (!_containerConfigFolder.exists()) {
            if (!_containerConfigFolder.mkdirs()) {
                throw new RuntimeException("Error creating container config folder " + _containerConfigFolder);
            }
        }

        // Now the new files
        _localizedDdlFile = new File(_containerConfigFolder, "localized." + _name + ".config.xml");
        _localizedXcsFile = new File(_containerConfigFolder, "localized." + _name + ".config.xcs");
        _localizedJvmParamsFile = new File(_containerConfigFolder, "localized." + _name + ".jvm.params");
        _localizedEnvFile = new File(_containerConfigFolder, "localized." + _name + ".env");

        // Add the config file for the system
        configSourceFileModifications.put(modelFile, -1l);

        _controllerPropertySource = configPropertySource;

        // Container env-file values take precedence over the controller config.
        _envPropertySource = new UtlTailoring.PropertySource() {
            @Override
            public String getValue(String name, String defaultVal) {
                String v = _environment.get(name);

                if (v != null) {
                    return v;
                } else {
                    return _controllerPropertySource.getValue(name, defaultVal);
                }
            }
        };

        configure();
    }

    /**
     * Stale if the localized DDL is missing, if the controller config time changed, or if any
     * recorded source file appeared, vanished or changed time.
     */
    public boolean isConfigStale() {

        if (!_localizedDdlFile.exists()) {
            return true;
        }

        // If the model's configuration changed, then the config may well be stale
        // so we will mark it as stale
        if (_lastControllerConfigModification != _controllerPropertySource.getConfigModificationTime()) {
            return true;
        }

        // Light-weight check to see if config changed
        for (Map.Entry<File, Long> fileEntry : configSourceFileModifications.entrySet()) {

            // If the modification time was <= 0, then the time may not have been set
            // in that case, just make it stale if the file still exists.
            if (fileEntry.getValue() <= 0l) {

                // If it does not exist, it is not stale
                if (fileEntry.getKey().exists()) {

                    return true;
                }
                // not stale. Check the next one
                continue;
            }

            // If the file does not exist now and did exist before, then
            // it is clearly stale
            if (!fileEntry.getKey().exists()) return true;

            // Check if the file has been updated since.
            // If it is recently updated, it could be stale
            if (fileEntry.getValue() != fileEntry.getKey().lastModified()) return true;
        }

        // Nothing is stale. The value set is good
        return false;
    }

    // package private to allow testing. Not meant for general use
    final void configure() throws Exception {

        if (!isConfigStale()) {

            return;
        }

        // By this point in time, the currently set configuration may be stale.
        // We will now reinitialize the environment just for this container
        _lastControllerConfigModification = _controllerPropertySource.getConfigModificationTime();

        _environment.clear();
        initializeEnvironment();
        // Put after the env files are loaded and substituted. An env file can therefore never
        // override the target container name, and the name itself is never substituted.
        _environment.put("nv.ddl.targetxvm", _name);

        // Generate the full ddl parsed into the model
        Model containerLocalizedConfig = DdlXMLParser.parse(_modelFile, _envPropertySource);

        // localize the ddl
        com.prilavia.ddl.jaxb.ContainerConfigList.Container containerConfig = null;
        // The loop does not break, so if two containers share this name the last one in the DDL
        // wins.
        for (com.prilavia.ddl.jaxb.ContainerConfigList.Container candidate : containerLocalizedConfig.getContainers().getContainer()) {
            if (_name.equals(candidate.getName())) {
                containerConfig = candidate;
            }
        }

        if (containerConfig == null) {
            throw new RuntimeException("Container config for container '" + _name + "' not found in DDL!");
        }

        // See if it is enabled
        _enabled = containerConfig.isEnabled();
        // Now a handle on the model override provisioning config.
        // If not present in the config, create an empty. In subsequent stages
        // this will get updated with default values resolved out
        // of external
        ContainerConfig.Provisioning provisioningConfig = containerConfig.getProvisioning();
        if (provisioningConfig == null) {
            provisioningConfig = new ContainerConfig.Provisioning();
            containerConfig.setProvisioning(provisioningConfig);
        }

        // Resolve the host
        resolveHost(provisioningConfig);

        // Now resolve the sandbox paths
        resolveSandboxPaths(provisioningConfig);

        // Configure the java settings
        configureJava(provisioningConfig);

        // Configure the discovery (if requested)
        configureDiscovery(containerLocalizedConfig, containerConfig);

        // Configure the admin bus (if required)
        configureAdminTransports(containerLocalizedConfig, containerConfig);

        // Environment. Add the resolved java home, run, data, log, etc to the env too
        if (provisioningConfig.getJvm().getJavaHome() != null) _environment.put("NVJRE", provisioningConfig.getJvm().getJavaHome());
        // These entries must be in place before prepareEnvironmentFile writes them out. They also
        // stay visible to the XCS substitution that follows.
        _environment.put("XVMRUNDIR", provisioningConfig.getRunDirectory());
        _environment.put("XVMDATADIR", provisioningConfig.getDataDirectory());
        _environment.put("XVMLOGDIR", provisioningConfig.getTraceLogDirectory());
        _environment.put("WRAPPERLOGFILEPATH", provisioningConfig.getTraceLogDirectory());

        // Create a localized environment update
        prepareEnvironmentFile();

        // Configuration files are created. Now generate the XCS file.
        prepareXcsFile(containerLocalizedConfig);

        // Store the updated model element
        _containerModel = containerConfig;

        // Set the localized model also.
        _containerLocalizedModel = containerLocalizedConfig;

        // If we got here, it was a succeess
        configSourceFileModifications.put(_modelFile, _modelFile.lastModified());
    }

    /**
     * Pull discover out of the controller (unless disabled or already present in the config) and configure it
     * as the discovery config in the container if it is not present. This is only done if the discovery is not
     * suppressed. We do not override if container already has some
     */
    private void configureDiscovery(Model containerLocalizedConfig, ContainerConfig containerConfig) {

        // The container key wins, the xvm key is its default, and the final default is true.
        // Boolean.valueOf treats any value other than "true" (in any case) as disabled.
        if (Boolean.valueOf(_envPropertySource.getValue("nv.controller.configurecontainerdiscovery",
                _envPropertySource.getValue("nv.controller.configurexvmdiscovery", String.valueOf(true))))) {

            // Check if container/xvm discovery descriptor resolved out of controller
            String discoveryDescriptor = _controller.getResolvedDiscoveryDescriptor();
            if (discoveryDescriptor == null) {

                return;
            }

            // Determine if discovery is declared in container env (note, we can't use environment for the container
            // since environment is the container's parent env and could interfere).
            Properties ddlEnv = new Properties();
            if (containerLocalizedConfig.getEnv() != null) {
                ddlEnv.putAll(DdlXMLParser.unmarshalProperties(containerLocalizedConfig.getEnv()));
            }
            if (containerConfig.getEnv() != null) {
                ddlEnv.putAll(DdlXMLParser.unmarshalProperties(containerConfig.getEnv()));
            }

            // ... or if explicitly suppressed
            if (UtlProps.getValue(ddlEnv, "nv.controller.suppressDiscoveryConfiguration", false)) {

                _controller.traceForTroubleshooting(
                        "nv.controller.suppressDiscoveryConfiguration is set for " + _name + " container ... discovery configuration won't be configured.",
                        Tracer.Level.INFO);

                return;
            }

            // Check if legacy ddl descriptor is set
            boolean discoveryConfigured = UtlProps.getValue(ddlEnv, "nv.discovery.descriptor") != null;

            // not know of any discovery... feed in the resolved discovery
            if (!discoveryConfigured) {

                // Kind of lame. If discovery not configured but something set in container discovery config block, set the provider and address.
                // Otherwise, set the discovery descriptor!
                if (containerConfig.getEnv() == null) {
                    containerConfig.setEnv(new ContainerConfig.Env());
                }

                // Now set the discovery address in the environment.
                Properties updated = new Properties();
                updated.setProperty("nv.discovery.descriptor", discoveryDescriptor);
                DdlXMLParser.addProperties(containerConfig.getEnv(), updated);

                // if discovery is in blocks, set it there.. not clear of alternative
                if (containerConfig.getDiscovery() != null) {

                    // Get the discovery address descriptor and set provider, address and properties
                    UtlAddressDescriptor discoveryAdddress = UtlAddressDescriptor.parse(discoveryDescriptor, null);
                    containerConfig.getDiscovery().setAddress(discoveryAdddress.address);
                    containerConfig.getDiscovery().setProvider(discoveryAdddress.type);

                    if (!discoveryAdddress.props.isEmpty()) {
                        Properties discoveryProperties = new Properties();
                        discoveryProperties.putAll(discoveryAdddress.props);

                        // Add the properties.. If already container discovery properties exist, this will override it.
                        // however... this is considere safe since we already know provider properties are not set.
                        if (containerConfig.getDiscovery().getProperties() == null) {
                            containerConfig.getDiscovery().setProperties(new DiscoveryDescriptor.Properties());
                        }
                        DdlXMLParser.addProperties(containerConfig.getDiscovery().getProperties(), discoveryProperties);
                    }
                }
                // Container discovery not in blocks. Set legacy descriptor
                else if (containerConfig.getDiscoveryDescriptor() != null) {
                    containerConfig.setDiscoveryDescriptor(discoveryDescriptor);
                }

                // else no container discovery set. Cant do anything
            }
        }
    }

    private void configureAdminTransports(Model containerLocalizedConfig, ContainerConfig containerConfig) {

        if (Boolean.valueOf(_envPropertySource.getValue("nv.controller.configurecontaineradminconnectivity",
                _envPropertySource.getValue("nv.controller.configurexvmadminconnectivity", String.valueOf(true))))) {

            // Get the admin transports configured on the controller and make sure SMA is among them
            // as that is the only one configured for the container here
            String controllerAdminTranportList = UtlProps.getValue(_controllerPropertySource.getCurrentControllerConfig(),
                    "nv.server.admin.transports", "direct").trim().toLowerCase();
            LinkedHashSet<String> controllerAdminTransports = new LinkedHashSet<String>(Arrays.asList(controllerAdminTranportList.split("\\s*,\\s*")));
            if (!controllerAdminTransports.contains("sma")) {

                return;
            }

            // Determine if the admin bus is declared in env
            Properties ddlEnv = new Properties();
            if (containerLocalizedConfig.getEnv() != null) {
                ddlEnv.putAll(DdlXMLParser.unmarshalProperties(containerLocalizedConfig.getEnv()));
            }
            if (containerConfig.getEnv() != null) {
                ddlEnv.putAll(DdlXMLParser.unmarshalProperties(containerConfig.getEnv()));
            }

            // ... or if explicitly suppressed
            boolean suppressAdminConfig = UtlProps.getValue(ddlEnv, "nv.controller.suppressAdminConfiguration", false);
            if (suppressAdminConfig) {

                _controller.traceForTroubleshooting(
                        "nv.controller.suppressAdminConfiguration is set for " + _name + " container ... admin bus won't be configured.", Tracer.Level.INFO);

                return;
            }

            // Determine if the admin bus is already configured
            boolean adminBusConfigured = UtlProps.getValue(ddlEnv, "nv.server.admin.sma.bus.descriptor") != null
                    || UtlProps.getValue(ddlEnv, "nv.server.admin.sma.bus.provider") != null;

            // no admin bus configured... feed in the controller's admin settings
            if (!adminBusConfigured) {

                // force the sma admin transport to be set on the container only
                if (containerConfig.getEnv() == null) {
                    containerConfig.setEnv(new ContainerConfig.Env());
                }

                // set the controller's admin properties as environment properties for the container
                Properties updated = UtlProps.getSubProps(_controllerPropertySource.getCurrentControllerConfig(), "nv.server.admin", false,
                        new Properties());
                DdlXMLParser.addProperties(containerConfig.getEnv(), updated);

                // set the passive monitoring flag and enable the sma transport
                if (containerConfig.getAdmin() == null) {
                    containerConfig.setAdmin(new ContainerConfig.Admin());
                }

                containerConfig.getAdmin().setPassiveMonitoringOnly(
                        UtlProps.getValue(_controllerPropertySource.getCurrentControllerConfig(), "nv.server.admin.passivemonitoringonly", false));

                if (containerConfig.getAdmin().getTransports() == null) {
                    containerConfig.getAdmin().setTransports(new ContainerConfig.Admin.Transports());
                }

                if (containerConfig.getAdmin().getTransports().getSma() == null) {
                    containerConfig.getAdmin().getTransports().setSma(new ContainerConfig.Admin.Transports.Sma());
                }

                ContainerConfig.Admin.Transports.Sma smaConfig = containerConfig.getAdmin().getTransports().getSma();
                smaConfig.setEnabled(true);
                // The bus name comes from the controller source and defaults to xvm-admin.
                smaConfig.setBusName(_controllerPropertySource.getValue("nv.server.admin.sma.bus.name", "xvm-admin"));

            }
            // Admin bus manually configured
            else {
                _controller.traceForTroubleshooting(
                        "nv.controller.suppressAdminConfiguration is set for " + _name + " container ... admin bus won't be configured.", Tracer.Level.INFO);
                return;
            }
        }
    }

    /**
     * Resolve the host for the container. This consults the provisioning config from the container and uses it. In addition
     * the controller properties are also checked as a fallback
     */
    private void resolveHost(ContainerConfig.Provisioning provisioningConfig) throws Exception {

        String offDdlConfigHost = getOffDDLHostConfig();
        String onDDlConfigHost = provisioningConfig.getHost();

        // Get this from the model. If not present, use the controller config.
        // if not present by this point, set to current directory
        String host = onDDlConfigHost;
        // Precedence is the DDL host, then the host of the controller's sandboxroot entry, then
        // "." for local.
        if (host == null) {
            if (offDdlConfigHost != null) {
                host = offDdlConfigHost;
            } else {
                host = ".";
            }
        } else if (offDdlConfigHost != null) {
            _controller.traceForTroubleshooting("Host '" + host + "' set in container '" + _name + "'s provisioning used in place of '"
                    + offDdlConfigHost + "' configured in controller environment (controller.conf).", Tracer.Level.VERBOSE);
        }

        // Finally substitute the host if possible and store it
        int sshPort = -1;

        // Is is possible for the host to declare a different ssh port via addr:port
        if (host.contains(":")) {
            EmxNwLnkInetAddr inetAddr = EmxNwLnkInetAddr.parse(host);
            host = inetAddr.host;
            sshPort = inetAddr.port;
        } else if (host.equals(".")) {
            sshPort = 0; // local ssh port doesnt matter
        } else {
            // Determine the ssh port host name. Allow this to come in via
            // env property "nv.controller.<host>.sshport"
            sshPort = Integer.parseInt(_controllerPropertySource.getValue(String.format("nv.controller.%s.sshport", host), "-1"));
            if (sshPort == -1) {
                // attempt to resolve the host address
                try {
                    // If the name resolves to a local address, the host is rewritten to "." with
                    // port 0. The container is then treated as local, and its paths are
                    // canonicalized later.
                    InetAddress hostAddress = InetAddress.getByName(host);
                    if (hostAddress != null && UtlNet.isAddressLocal(hostAddress)) {
                        host = ".";
                        sshPort = 0;
                    } else {
                        sshPort = Integer.parseInt(
                                _controllerPropertySource.getValue(String.format("nv.controller.%s.sshport", hostAddress.getHostAddress()), "-1"));
                    }
                } catch (Exception e) {
                    _controller.traceForTroubleshooting(
                            "Could not resolve host address for '" + host + "' for container '" + _name + " (" + e.getLocalizedMessage() + ").",
                            Tracer.Level.VERBOSE);
                }
            }
            // default port unless something set it
            if (sshPort == -1) {
                _controller.traceForTroubleshooting("No ssh port configured for host '" + host + "' for container '" + _name
                        + " via 'nv.controller." + host + ".sshport'. Using default port of 22.", Tracer.Level.VERBOSE);
                sshPort = ControllerConfigConstants.HOST_SSH_PORT_DEFAULT;
            }
        }

        _sshPort = sshPort;
        provisioningConfig.setHost(host);
    }

    /**
     * A local host uses the controller's local sandbox root. Otherwise the keys are tried in this
     * order: the container key, the xvm key, then the legacy hostrunroot key.
     */
    private String getOffDDlHostSandboxRoot(String host) {

        if (host.equals(".")) return _controller.getLocalContainerSandboxRoot();
        // The host could have been merged with the system root or xvm root.
        // First try the new container form (nv.controller.container.hostsandboxroot.<host>)
        // if not present go for the legacy
        String val = _controllerPropertySource.getValue(String.format("nv.controller.container.hostsandboxroot.%s", host), null);
        if (val == null) {
            val = _controllerPropertySource.getValue(String.format("nv.controller.xvm.hostsandboxroot.%s", host), null);
        }

        // legacy hostrunroot merged sandbox and run into 1 concept
        if (val == null) {
            val = _controllerPropertySource.getValue(String.format("nv.controller.hostrunroot.%s", host), null);
        }
        return val;
    }

    /**
     * Pulls the host for the container out of the sandbox root configured in the controller.
     * Returns null if no sandbox root is configured for the container.
     */
    private String getOffDDLHostConfig() throws Exception {

        String val = _controllerPropertySource.getValue(String.format("nv.controller.container.sandboxroot.%s", _name), null);
        if (val == null) {
            val = _controllerPropertySource.getValue(String.format("nv.controller.xvm.sandboxroot.%s", _name), null);
        }
        // check for the legacy xvmrunroot in case container root not specified
        if (val == null) {
            val = _controllerPropertySource.getValue(String.format("nv.controller.xvmrunroot.%s", _name), null);
        }

        // Figure out the host
        return val != null ? UtlAddressDescriptor.parse(val).type : null;
    }

    /**
     * Resolve the sandbox root for the container as configured in the controller, falling back to the
     * host sandbox root and finally to /rumi
     */
    private String getOffDDLSandboxRootConfig(String host) throws Exception {

        // Check container root directory for name
        String ret = _controllerPropertySource.getValue(String.format("nv.controller.container.sandboxroot.%s", _name), null);
        if (ret == null) {
            ret = _controllerPropertySource.getValue(String.format("nv.controller.xvm.sandboxroot.%s", _name), null);
        }

        // check for the legacy xvmrunroot in case container root not specified
        if (ret == null) {
            ret = _controllerPropertySource.getValue(String.format("nv.controller.xvmrunroot.%s", _name), null);
        }

        // Figure out the root path
        ret = ret != null ? UtlAddressDescriptor.parse(ret).config : null;

        // If not present by this point, try pulling host sandbox root config
        if (ret == null) {
            ret = getOffDDlHostSandboxRoot(host);
        }

        // If not present by this point, default to /rumi
        if (ret == null) ret = "/rumi";

        // Now if this is not an absolute path, make sure it is relative to the root
        if (!isAbsoluteFilePath(ret)) {
            ret = stripTrailingSlashes("/rumi/" + ret);
        }

        return ret;
    }

    /**
     * Get run root as configured in controller
     */
    private String getOffDDLRunRootConfig() {
        // Check container run root for name
        String val = _controllerPropertySource.getValue(String.format("nv.controller.container.runroot.%s", _name), null);
        if (val == null) {
            val = _controllerPropertySource.getValue(String.format("nv.controller.xvm.runroot.%s", _name), null);
        }

        return val;
    }

    /**
     * Get data root as configured in controller
     */
    private String getOffDDLDataRootConfig() {
        // Check container root directory for data root config
        String val = _controllerPropertySource.getValue(String.format("nv.controller.container.dataroot.%s", _name), null);
        if (val == null) {
            val = _controllerPropertySource.getValue(String.format("nv.controller.xvm.dataroot.%s", _name), null);
        }

        return val;
    }

    /**
     * Get log root as configured in controller
     */
    private String getOffDDLLogRootConfig() {
        // Check container log root for name
        String val = _controllerPropertySource.getValue(String.format("nv.controller.container.logroot.%s", _name), null);
        if (val == null) {
            val = _controllerPropertySource.getValue(String.format("nv.controller.xvm.logroot.%s", _name), null);
        }
        if (val == null) {
            val = _controllerPropertySource.getValue(String.format("nv.controller.xvmlogroot.%s", _name), null);
        }

        return val;
    }

    /**
     * Resolve the root provisioning directory. This consults the provisioning config from the container and uses it. In addition
     * the controller properties are also checked as a fallback
     */
    private void resolveSandboxPaths(ContainerConfig.Provisioning provisioningConfig) throws Exception {

        // defaultSandboxRootDirectory is used for provisionrootdir, run, data, log.
        // If the supplied sandbox root is a relative path, then it is made relative to the default sandbox root.
        // Otherwise it is used as is.
        String defaultSandboxRootDirectory = getOffDDLSandboxRootConfig(provisioningConfig.getHost());

        // Get this from the model. If not present, use the controller config
        String sandboxRootDirectory = provisioningConfig.getRootDirectory();
        if (sandboxRootDirectory == null) sandboxRootDirectory = defaultSandboxRootDirectory;

        // Now if this is not an absolute path, make sure it is relative to the root
        if (!isAbsoluteFilePath(sandboxRootDirectory)) {
            // A relative DDL root is placed under the controller default. For example, a default
            // of "/rumi" and a DDL value of "sys1" give "/rumi/sys1".
            sandboxRootDirectory = stripTrailingSlashes(defaultSandboxRootDirectory + "/" + sandboxRootDirectory);
        }

        // Store back the root
        provisioningConfig.setRootDirectory(sandboxRootDirectory);

        // Resolve the run directory. If absent, resolve rundir from controller config.
        // If that is absent set to run
        String runRoot = provisioningConfig.getRunDirectory();
        if (runRoot == null) {
            runRoot = getOffDDLRunRootConfig();
            if (runRoot == null) runRoot = "run";
        }

        // Now if this is not an absolute path, make sure it is relative to the root
        if (!isAbsoluteFilePath(runRoot)) {
            runRoot = stripTrailingSlashes(sandboxRootDirectory + "/" + runRoot);
        }

        // if the system is requested to be dispersed by name, do so
        if (provisioningConfig.isQualifyPathsWithSystem() == null || provisioningConfig.isQualifyPathsWithSystem()) {
            runRoot = concatenateDirectoryPath(runRoot, _system.getName() + "/" + _name);
        } else {
            // even though qualifying is disabled, strip off trailing slash.
            runRoot = stripTrailingSlashes(runRoot);
        }

        // Set it back
        provisioningConfig.setRunDirectory(runRoot);

        // Do the same for data.. with default rdat
        String dataRoot = provisioningConfig.getDataDirectory();
        if (dataRoot == null) {
            dataRoot = getOffDDLDataRootConfig();
            if (dataRoot == null) dataRoot = "rdat";
        }

        // Now if this is not an absolute path, make sure it is relative to the root
        if (!isAbsoluteFilePath(dataRoot)) {
            dataRoot = stripTrailingSlashes(sandboxRootDirectory + "/" + dataRoot);
        }

        // if the system is requested to be dispersed by name, do so
        if (provisioningConfig.isQualifyPathsWithSystem() == null || provisioningConfig.isQualifyPathsWithSystem()) {
            // Data and log are qualified by container name only, for example "/rumi/rdat/c" and
            // "/rumi/logs/c".
            dataRoot = concatenateDirectoryPath(dataRoot, _name);
        } else {
            // even though qualifying is disabled, strip off trailing slash.
            dataRoot = stripTrailingSlashes(dataRoot);
        }

        // Set it back
        provisioningConfig.setDataDirectory(dataRoot);

        // Do the same for log... with default (logs)
        String logRoot = provisioningConfig.getTraceLogDirectory();
        if (logRoot == null) {
            logRoot = getOffDDLLogRootConfig();
            if (logRoot == null) logRoot = "logs";
        }

        // Now if this is not an absolute path, make sure it is relative to the root
        if (!isAbsoluteFilePath(logRoot)) {
            logRoot = stripTrailingSlashes(sandboxRootDirectory + "/" + logRoot);
        }

        // if the system is requested to be dispersed by name, do so
        if (provisioningConfig.isQualifyPathsWithSystem() == null || provisioningConfig.isQualifyPathsWithSystem()) {
            logRoot = concatenateDirectoryPath(logRoot, _name);
        } else {
            // even though qualifying is disabled, strip off trailing slash.
            logRoot = stripTrailingSlashes(logRoot);
        }

        // Set it back
        provisioningConfig.setTraceLogDirectory(logRoot);

        // For .-based containers if any relative directory paths exist, then resolve the absolute path value
        if (provisioningConfig.getHost().equals(".")) {
            provisioningConfig.setRootDirectory(resolveLocalCanonicalPath(provisioningConfig.getRootDirectory()));
            provisioningConfig.setRunDirectory(resolveLocalCanonicalPath(provisioningConfig.getRunDirectory()));
            provisioningConfig.setDataDirectory(resolveLocalCanonicalPath(provisioningConfig.getDataDirectory()));
            provisioningConfig.setTraceLogDirectory(resolveLocalCanonicalPath(provisioningConfig.getTraceLogDirectory()));
        }

        // paths now final so don't redisperse if re-provisioned
        provisioningConfig.setQualifyPathsWithSystem(false);
    }

    /**
     * Configure the java settings
     */
    private void configureJava(ContainerConfig.Provisioning provisioningConfig) throws Exception {
        // Check for jvm config.
        // Java program
        ContainerConfig.Provisioning.Jvm jvmConfig = provisioningConfig.getJvm();
        if (jvmConfig == null) {
            jvmConfig = new ContainerConfig.Provisioning.Jvm();
            provisioningConfig.setJvm(jvmConfig);
        }

        StringBuilder jvmParamsBuilder = new StringBuilder();
        DdlXMLParser.parseAndAppendJvmParams(jvmConfig, jvmParamsBuilder);

        // now if the <name>.jvm.params is set, use it. Else default to xvm.jvm.params
        File jvmParamsFile = new File(_system.getHome() + java.io.File.separator + _name + ".jvm.params");
        // Both candidate files are recorded even when missing, at time 0. Creating either one
        // later marks the config stale.
        configSourceFileModifications.put(jvmParamsFile, jvmParamsFile.lastModified());

        // check to make sure it exists
        if (!jvmParamsFile.exists()) {
            jvmParamsFile = new File(_system.getHome() + java.io.File.separator + "xvm.jvm.params");
            configSourceFileModifications.put(jvmParamsFile, jvmParamsFile.lastModified());
            if (!jvmParamsFile.exists()) {
                jvmParamsFile = null;
            }
        }

        // If there is a jvm.params file, parse it
        if (jvmParamsFile != null) {
            BufferedReader reader = new BufferedReader(new FileReader(jvmParamsFile));
            try {
                // Now update the parameters
                String line;
                while ((line = reader.readLine()) != null) {

                    // Process the line
                    String jvmParamsLine = UtlTailoring.substitute(line, _envPropertySource);

                    if (jvmParamsLine.trim().length() > 0) {
                        jvmParamsBuilder.append(" ").append(jvmParamsLine);
                    }
                }
            } finally {
                reader.close();
            }
        }

        // Now set the jvm param back to the config
        String jvmParams = jvmParamsBuilder.toString().trim();

        // now update the model with the parsed derived jvm params
        if (jvmParams.length() > 0) {
            jvmConfig.setJvmParams(jvmParams);
        }

        // Write all of the parameters into the localized jvm params file
        // after deleting and recreating it
        deleteAndRecreateFile(_localizedJvmParamsFile);
        BufferedWriter writer = new BufferedWriter(new FileWriter(_localizedJvmParamsFile, false));
        try {
            writer.write(jvmParams);
        } finally {
            writer.close();
        }
    }

    /**
     * Generate the localized ddl and xcs files
     */
    private final void prepareXcsFile(Model containerLocalizedModel) throws Exception {

        // Delete the ddl file if it exists and recreate it.
        deleteAndRecreateFile(_localizedDdlFile);

        // Writer it out
        BufferedWriter ddlWriter = new BufferedWriter(new FileWriter(_localizedDdlFile, false));

        try {
            // write it out as xml
            DdlXMLParser.toXml(containerLocalizedModel, ddlWriter);
            ddlWriter.flush();
        } finally {
            ddlWriter.close();
        }

        // Delete the xcs file if it exists. Otherwise recreate it
        deleteAndRecreateFile(_localizedXcsFile);

        // Writer it out
        BufferedWriter writer = new BufferedWriter(new FileWriter(_localizedXcsFile, false));
        try {
            // write it out as xcs
            DdlXMLParser.toXcs(containerLocalizedModel, true, _envPropertySource, writer);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Generate the env file
     */
    private final void prepareEnvironmentFile() throws Exception {

        // Delete the env file if it exists. Otherwise recreate it and write to it
        deleteAndRecreateFile(_localizedEnvFile);

        PrintWriter envWriter = new PrintWriter(new BufferedWriter(new FileWriter(_localizedEnvFile, false)));
        try {

            // special ddl key for localizing ddl
            if (_environment.get("nv.ddl.targetxvm") != null) envWriter.println("set.nv.ddl.targetxvm=" + _environment.get("nv.ddl.targetxvm"));

            // then the run, data, log, etc.. For quick reference.. much simpler than matching env entries to ddl comps
            if (_environment.get("XVMRUNDIR") != null) envWriter.println("set.XVMRUNDIR=" + _environment.get("XVMRUNDIR"));
            if (_environment.get("XVMDATADIR") != null) envWriter.println("set.XVMDATADIR=" + _environment.get("XVMDATADIR"));
            if (_environment.get("XVMLOGDIR") != null) envWriter.println("set.XVMLOGDIR=" + _environment.get("XVMLOGDIR"));

            // now all other env vars
            for (Iterator<String> iterator = _environment.keySet().iterator(); iterator.hasNext();) {
                String key = iterator.next();
                String value = _environment.get(key);

                // Already set above
                if (key.equals("nv.ddl.targetxvm")) continue;
                if (key.equals("XVMRUNDIR")) continue;
                if (key.equals("XVMDATADIR")) continue;
                if (key.equals("XVMLOGDIR")) continue;

                envWriter.println("set." + key + "=" + value);
            }

            envWriter.flush();
        } finally {
            envWriter.close();
        }
    }

    private final void deleteAndRecreateFile(File file) throws IOException {
        // Make sure the file is deleted first
        int deleteAttempts = 5;

        // Up to five delete attempts, with a 500 ms pause after each failure, so at most about 2.5
        // seconds are spent. An interrupt restores the flag and stops retrying.
        while (file.exists() && deleteAttempts > 0) {
            // Attempt deleting the file
            if (file.delete()) {
                break;
            }
            deleteAttempts--;

            // sleep a bit. Wait for any processes that might
            // hold this file open
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // If the file could not be deleted, throw exception
        if (file.exists()) {
            throw new RuntimeException("Error deleting " + file.getAbsolutePath());
        }

        // Now, recreate the file
        if (!file.getParentFile().exists()) {
            // The mkdirs result is ignored. If the folder still cannot be created, createNewFile
            // throws an IOException.
            file.getParentFile().mkdirs();
        }
        // createNewFile returns false if the file reappeared after deletion, which is reported as
        // an error.
        if (!file.createNewFile()) {
            throw new RuntimeException("Error creating " + file.getAbsolutePath());
        }
    }

    private final boolean isAbsoluteFilePath(String path) {

        // UNIX Absolute Path
        if (path.startsWith("/")) {

            return true;
        }

        // Windows, paths should always have a colon followed by a slash
        if (path.replace('\\', '/').indexOf(":/") > 0) {

            return true;
        }

        // Otherwise, path is not absolute
        return false;
    }

    /**
     * Joins with a single slash. For example, "/rumi/run" and "s/c" give "/rumi/run/s/c", and an
     * empty parent yields the subdir unchanged.
     */
    private final String concatenateDirectoryPath(String parent, String subdir) {

        String result = null;

        if (parent.length() == 0) {

            result = subdir;
        } else if (parent.endsWith("/")) {

            result = parent + subdir;
        } else {

            result = parent + "/" + subdir;
        }

        // strip off trailing slash before returning
        if (result.length() > 1 && result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    private final String stripTrailingSlashes(String path) {

        // Removes at most one trailing slash, so "/rumi//" becomes "/rumi/". A lone "/" is kept.
        if (path.length() > 1 && path.endsWith("/")) {

            return path.substring(0, path.length() - 1);
        } else {

            return path;
        }
    }

    private final String resolveLocalCanonicalPath(String directoryName) {

        File directory = new File(directoryName);

        if (!directory.isAbsolute()) {
            directory = new File(_controller.getLocalContainerSandboxRoot(), directoryName.replace("/", File.separator));
        }

        // If canonicalization fails, the absolute path is used as is. The result uses the platform
        // separator.
        try {
            directory = directory.getCanonicalFile();
        } catch (IOException ignore) {}

        return directory.getAbsolutePath().replace("/", File.separator);
    }

    private final void updateEnvironmentFrom(File envFile, StringBuilder sb) throws Exception {
        // Recorded even for a missing file, as time 0, so creating it later marks the config
        // stale.
        configSourceFileModifications.put(envFile, envFile.lastModified());

        sb.append("...").append(envFile.getAbsolutePath()).append("...");

        // Load the environment property file if it exists
        if (envFile.exists()) {

            BufferedReader reader = new BufferedReader(new FileReader(envFile));
            try {
                String line;

                while ((line = reader.readLine()) != null) {
                    // Ignore empty lines, comments
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("//") && !line.startsWith("#")) {
                        // Split at the first "=", so a value may itself contain "=". Lines without
                        // "=" are ignored. The key keeps any spaces before the "=".
                        int index = line.indexOf("=");
                        if (index >= 0) {
                            // A key seen in a later file overwrites the value but keeps its
                            // original position in the insertion order.
                            _environment.put(line.substring(0, index), line.substring(index + 1));
                        }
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

    private final void localizeEnvironment() throws Exception {

        // Perform global substitution on the environment...
        LinkedHashMap<String, String> substEnvironment = new LinkedHashMap<String, String>();

        for (Iterator<String> iterator = _environment.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            String value = _environment.get(key);

            // Keys and values are substituted against the controller config only, so env entries
            // cannot refer to one another. If two keys substitute to the same name, the later one
            // wins.
            key = UtlTailoring.substitute(key, _controllerPropertySource);
            value = UtlTailoring.substitute(value, _controllerPropertySource);

            substEnvironment.put(key, value);
        }

        // Now use it...
        _environment = substEnvironment;
    }

    /**
     * Initialize the environment for this container from the system's env files
     */
    private final void initializeEnvironment() throws Exception {

        // Always check the following in order:
        // <system home>/xvm.env
        // <system home>/xvm.<qualifier>.env ( (optional) qualifiers from nv.controller.env.qualifiers)
        // <system home>/<xvmname>.env
        // <system home>/<xvmname>.<qualifier>.env ( (optional) qualifiers from nv.controller.env.qualifiers)

        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("Initializing environment for '" + _name + "'...").append("\n");

        // next the insertable qualifiers
        String commaSeparatedQualifiers = UtlProps.getValue(_controller.getConfig(), "nv.controller.env.qualifiers", null);
        if (commaSeparatedQualifiers != null) {
            _controller.trace("'nv.controller.env.qualifiers' is deprecated and will be removed in a future release.", Tracer.Level.WARNING);
        }
        // Qualifiers are trimmed, and empty ones are skipped. For example, "a, b" reads xvm.a.env
        // then xvm.b.env, and the same for <name>.
        String[] qualifiers = commaSeparatedQualifiers != null ? commaSeparatedQualifiers.split(",") : new String[0];
        for (int i = 0; i < qualifiers.length; i++) {
            qualifiers[i] = qualifiers[i].trim();
        }

        // first from the xvm.env
        updateEnvironmentFrom(new File(_system.getHome() + java.io.File.separator + "xvm.env"), sb);
        for (String qualifier : qualifiers) {
            if (qualifier.length() > 0) {
                updateEnvironmentFrom(new File(_system.getHome() + java.io.File.separator + "xvm." + qualifier + ".env"), sb);
            }
        }

        // same for the <name>.env and qualifiers
        updateEnvironmentFrom(new File(_system.getHome() + java.io.File.separator + _name + ".env"), sb);
        for (String qualifier : qualifiers) {
            if (qualifier.length() > 0) {
                updateEnvironmentFrom(new File(_system.getHome() + java.io.File.separator + _name + "." + qualifier + ".env"), sb);
            }
        }

        // localize the local (fixed) environment
        localizeEnvironment();

        // Done
        sb.append("...").append("resolved environment {").append("\n");
        for (Iterator<String> iterator = _environment.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            String value = _environment.get(key);
            sb.append("......").append(key).append("=").append(value).append("\n");
        }
        sb.append("...").append("}").append("\n");
        _controller.trace(sb.toString(), Tracer.Level.VERBOSE);
    }

    final void provisioned(boolean val) {
        _provisioned = val;
    }

    final boolean provisioned() {
        return _provisioned;
    }

    /**
     * @return the name
     */
    public final String name() {
        return _name;
    }

    /**
     * Returns the display name set for the container, or the name if none is set
     */
    public final String displayName() {
        return _containerModel.getDisplayName() == null ? name() : _containerModel.getDisplayName();
    }

    /**
     * Returns the localized model for this container
     */
    public final Model getContainerLocalizedModel() {
        return _containerLocalizedModel;
    }

    /**
     * Returns the ddl container element for this container
     */
    public final ContainerConfigList.Container ddlElement() {
        return _containerModel;
    }

    /**
     * @return the host
     */
    public final String host() {
        return _containerModel.getProvisioning().getHost();
    }

    /**
     * @return the sshPort
     */
    public final int sshPort() {
        return _sshPort;
    }

    /**
     * @return whether or not the container is enabled
     */
    public final boolean enabled() {
        return _enabled;
    }

    /**
     * @return the run directory on the target host
     */
    public final String runDir() {
        return _containerModel.getProvisioning().getRunDirectory();
    }

    /**
     * @return the data directory on the target host
     */
    public final String dataDir() {
        return _containerModel.getProvisioning().getDataDirectory();
    }

    /**
     * @return the location of the logs directory on the target host
     */
    public String traceLogsDir() {
        return _containerModel.getProvisioning().getTraceLogDirectory();
    }

    /**
     * @return the environment variables collected to apply to the remote container (the resolved environment)
     */
    public final Map<String, String> environment() {
        return _environment;
    }

    public File getConfigFile() {
        return _localizedDdlFile;
    }

    public File getXcsFile() {
        return _localizedXcsFile;
    }

    public File getEnvironmentFile() {
        return _localizedEnvFile;
    }

    public File getJVMParamsFile() {
        return _localizedJvmParamsFile;
    }

    @Override
    public final String toString() {
        return host() + ":" + sshPort() + "://" + runDir();
    }
}
