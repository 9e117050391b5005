package com.prilavia.controller;

/**
 * Centralized location for declaring systems control configuration property
 * constants.
 */
public class ControllerConfigConstants {
    /** The system property name for configuration file. */
    public static final String RUMI_CONTROLLER_CONF_PROPNAME = "RUMI.CONTROLLER.CONF";
    /** The system property name for installation root directory */
    public static final String RUMI_CONTROLLER_HOME_PROPNAME = "RUMI.CONTROLLER.HOME";

    /** The root directory under which systems will be deployed and run. */
    public static final String SYSTEMS_ROOT_PROPNAME = "nv.controller.systemsroot";
    /** The root directory for controller extension jars. */
    public static final String EXT_ROOT_PROPNAME = "nv.controller.extroot";

    /**
     * Name of property to enable/disable RUMI-XVM compatibility checking on
     * startup. It's false by default.
     */
    public static final String DISABLE_COMPAT_CHECK_PROPNAME = "nv.controller.disablecompatcheck";
    /** Default setting for whether to disable XVM compatibility checking. */
    public static final boolean DISABLE_COMPAT_CHECK_DEFAULT = false;

    /** The timeout on controller connecting to XVMs (handshake time only, not network time). */
    public static final String XVM_CONNECT_HANDSHAKE_TIMEOUT_PROPNAME = "nv.controller.xvmconnecthandshaketimeout";
    /** The default amount of time to wait for connecting to XVMs. */
    public static final String XVM_CONNECT_HANDSHAKE_TIMEOUT_DEFAULT = "15s";

    /** The amount of time to wait between controller attempts to connect to an XVM. */
    public static final String XVM_CONNECT_RETRY_INTERVAL_PROPNAME = "nv.controller.xvmconnectretryinterval";
    /** The default amount of time between trys to connect to the XVM. */
    public static final String XVM_CONNECT_RETRY_INTERVAL_DEFAULT = "1s";

    /** The amount of time to wait for an XVM to launch. */
    public static final String XVM_LAUNCH_TIMEOUT_PROPNAME = "nv.controller.xvmlaunchtimeout";

    /** The default amount of time to wait for XVM launch. */
    public static final String XVM_LAUNCH_TIMEOUT_DEFAULT = "30s";

    /** timeout for sending any command or receiving replies to/from an XVM. */
    public static final String XVM_COMMAND_TIMEOUT_PROPNAME = "nv.controller.xvmcommandtimeout";
    /** The default amount of time to wait for receiving a reply. */
    public static final String XVM_COMMAND_TIMEOUT_DEFAULT = "30s";

    /** Whether an unreachable XVM is treated as non-fatal. */
    public static final String TREAT_NONREACHABLE_XVM_AS_FATAL_PROPNAME = "nv.controller.treatunreachablexvmasnonfatal";
    /** Default setting for treating an unreachable XVM as non-fatal. */
    public static final boolean TREAT_NONREACHABLE_XVM_AS_FATAL_DEFAULT = false;

    /** The root directory under which controller will sandox all local XVMs.*/
    public static final String LOCAL_XVM_SANDBOX_ROOT_PROPNAME = "nv.controller.xvm.localsandboxroot";
    /** The sandbox root directory for all XVMs on specified host. */
    public static final String HOST_XVM_SANDBOX_ROOT_PROPNAME = "nv.controller.xvm.hostsandboxroot.%s";

    /** The sandbox root directory for newly created XVMs */
    public static final String XVM_SANDBOXROOT_PROPNAME = "nv.controller.xvm.sandboxroot.%s";

    /** The run directory for specified XVM. */
    public static final String XVM_RUNROOT_PROPNAME = "nv.controller.xvm.runroot.%s";
    /** The data directory root for newly created XVMs */
    public static final String XVM_DATAROOT_PROPNAME = "nv.controller.xvm.dataroot.%s";
    /** The log directory for newly created XVMs */
    public static final String XVM_LOGROOT_PROPNAME = "nv.controller.xvm.logroot.%s";

    /**
     * Whether the controller configures XVM discovery.
     *
     * "true" by default if none specified.
     */
    public static final String CONFIGURE_XVM_DISCOVERY_PROPNAME = "nv.controller.configurexvmdiscovery";
    /** Default is to configure XVM discovery is true */
    public static final boolean CONFIGURE_XVM_DISCOVERY_DEFAULT = true;

    /**
     * When true, indicates that the controller should
     * configure the discovery and admin channel connect lists in RUMI.
     */
    public static final String CONFIGURE_XVM_ADMIN_CONNECTIVITY_PROPNAME = "nv.controller.configurexvmadminconnectivity";
    /** Default is to configure XVM connect lists is true */
    public static final boolean CONFIGURE_XVM_ADMIN_CONNECTIVITY_DEFAULT = true;

    /** The ssh login user for remote hosts, if any. */
    public static final String SSH_USER_PROPNAME = "nv.controller.sshuser";
    /** The ssh keyfile for remote hosts, if any. */
    public static final String SSH_KEYFILE_PROPNAME = "nv.controller.sshkeyfile";
    /** The port there sshd is listening for remote login.  [default = 22].*/
    public static final String HOST_SSH_PORT_PROPNAME = "nv.controller.%s.sshport";
    /** The default ssh port. */
    public static final int HOST_SSH_PORT_DEFAULT = 22;

}
