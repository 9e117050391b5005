/*
 * Interactive console for a Rumi controller: it builds an InteractiveTool, registers console
 * commands written as inner classes, and creates the Controller only when the command loop starts.
 * The commands share mutable state in the outer instance: the Controller, the host-collection
 * handler, the map of parsed systems, and the working system and script. Script commands therefore
 * fail until a working system is chosen, either with 'switch' or through the currentSystem
 * property at startup. Keywords such as 'provision' or 'deploy' append a line to the working
 * script, which 'go', 'step', 'rewind', 'truncate' and 'clear' then run or edit. Other commands
 * query or act on XVMs through the controller's model, while 'trace' and 'stats' attach a listener
 * and block until CTRL-C. The close hook shuts down the host-collection handler and then the
 * controller.
 */
package com.prilavia.tools;

import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.controller.Controller;
import com.prilavia.controller.XVM;
import com.prilavia.ddl.jaxb.XvmConfig;
import com.prilavia.deploy.App;
import com.prilavia.deploy.AppBus;
import com.prilavia.deploy.AppChannel;
import com.prilavia.deploy.AppClient;
import com.prilavia.deploy.AppFlow;
import com.prilavia.deploy.Host;
import com.prilavia.deploy.Server;
import com.prilavia.server.admin.EAdminOpTimeoutException;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.server.mon.cnc.ISrvMonCommandDescription;
import com.prilavia.server.mon.cnc.SrvMonTraceRecord;
import com.prilavia.server.mon.util.SrvMonHeartbeatTracer;
import com.prilavia.server.mon.util.SrvMonUtil;
import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.tools.interactive.InteractiveTool.ConfigProperty;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.Argument;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.Command;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.Option;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.RemainingArgs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * The private constructor means main is the only way to build an instance, and each inner command
 * class reads and writes this instance's fields directly.
 */
public class ControllerTool {
    /**
     * Takes over SIGINT while a blocking command runs, so that CTRL-C ends that command rather
     * than triggering the previous handler. Creating an instance installs it, and close() must be
     * called to put the previous handler back.
     */
    private final class SigINTHandler implements SignalHandler {
        private final Signal signal = new Signal("INT");
        /**
         * Field initializers run in declaration order, so signal exists before Signal.handle
         * installs this object. Signal.handle also returns the prior handler, which is kept here
         * for close() to restore.
         */
        private final SignalHandler oldHandler = Signal.handle(signal, this);
        /**
         * Only handle ever sets this, to true, and nothing resets it. Each wait below therefore
         * builds a fresh handler.
         */
        private boolean signalled;

        /**
         * The waiting thread reads this while holding this object's monitor, which is the same
         * lock that handle writes under.
         */
        final boolean signalled() {
            return signalled;
        }

        /**
         * Puts back the handler that was in place before construction. Without this call, CTRL-C
         * would keep going to a handler whose waiter has already left.
         */
        final void close() {
            Signal.handle(signal, oldHandler);
        }

        @Override
        public final void handle(Signal sig) {
            // Setting the flag and calling notifyAll under the monitor the waiter checks with
            // means a waiter can't test the flag and then miss the wake-up.
            synchronized (this) {
                signalled = true;
                notifyAll();
            }
        }
    }

    /**
     * Base for keyword commands that don't act right away. Each one adds a line to the working
     * script, and that line runs only on 'go' or 'step'. Subclasses pass their keyword to the
     * constructor and supply help() and keywords().
     */
    private abstract class ScriptCommand extends com.prilavia.tools.interactive.commands.Command {
        final String _command;

        ScriptCommand(String command) {
            _command = command;
        }

        /**
         * Joins the keyword and its arguments with single spaces; for example, 'provision' with
         * args 'all' and 'xvms' gives 'provision all xvms'. It parses that line into the working
         * script, then runs the Script listing command so the new line shows in context.
         */
        public final void run(String[] args) {
            if (_script != null) {
                StringBuilder sb = new StringBuilder(_command);
                for (String arg : args) {
                    sb.append(" ").append(arg);
                }
                try {
                    _script.parseCommandLine(sb.toString(), -1, false);
                    console().info("Command added.");
                    new Script().execute();
                    console().info("Use 'go' or 'step' to execute.");
                } catch (Throwable e) {
                    // Throwable is caught, so a line that fails to parse reports an error and
                    // returns to the prompt instead of ending the tool.
                    error("Error executing '" + _command + "': " + e.getMessage(), e);
                }
            } else {
                // With no working script nothing is added, and this path writes straight to
                // standard error instead of the console.
                System.err.println("No working script. select a system or load a script");
            }
        }
    }

    /**
     * Pairs a parsed system with the script created for it at startup. 'switch' uses it to make
     * that system and that script the working pair.
     */
    private final class SystemContext {
        final com.prilavia.controller.System _system;
        final com.prilavia.controller.Script _script;

        SystemContext(com.prilavia.controller.System system, com.prilavia.controller.Script script) {
            _system = system;
            _script = script;
        }
    }

    /**
     * Prints every controller property as key=value between braces. The order follows the
     * Properties key set and is not sorted.
     */
    @Command(keywords = "config", description = "This command dumps the controllers configuration property set")
    public final class Configuration extends AnnotatedCommand {
        public final void execute() throws Exception {
            Properties config = _controller.getConfig();
            console().info("Controller configuration {");
            for (Object key : config.keySet()) {
                console().info("..." + key + "=" + config.getProperty((String) key));
            }
            console().info("}");
        }
    }

    @Command(keywords = "distribution", description = "This command lists the Rumi distribution being used by the underlying Rumi controller for to provision XVMs")
    public final class Distribution extends AnnotatedCommand {
        public final void execute() throws Exception {
            // Output is whatever the distribution object's toString gives.
            console().info(_controller.getDistribution().toString());
        }
    }

    /**
     * Lists the names in the startup map, marking the working system with '*'. The order is
     * HashMap order, and systems that failed to parse at startup never appear.
     */
    @Command(keywords = "systems", description = "This command lists the deployed systems")
    public final class Systems extends AnnotatedCommand {
        public final void execute() throws Exception {
            if (_systems.size() > 0) {
                for (String systemName : _systems.keySet()) {
                    if (_system != null && systemName.equals(_system.getName())) {
                        console().info("* " + systemName);
                    } else {
                        console().info("  " + systemName);
                    }
                }
            } else {
                console().info("<no systems>");
            }
        }
    }

    @Command(keywords = "switch", description = "This command sets the current working system and switches the working script to the current working system's working script.")
    public final class Switch extends AnnotatedCommand {
        @Argument(position = 1, name = "systemName", required = true, description = "The name of the system.")
        String systemName;

        /**
         * The current working script is cleaned up before the name is looked up. An unknown name
         * therefore still cleans up the old script, leaves _system and _script as they were, and
         * then throws.
         */
        public final void execute() throws Exception {
            if (_script != null) {
                console().info("Cleaning up current...");
                _script.cleanup();
            }
            SystemContext context = _systems.get(systemName);
            if (context != null) {
                // The context's own script becomes the working one. A script that 'load' put in
                // _script for the previous system is not written back into its context.
                _system = context._system;
                _script = context._script;
                console().info("Switched to system '" + systemName + "'");
                // Runs 'set currentSystem' so the config property follows the switch. The
                // pre-command loop task reads that property to switch at startup.
                _interactiveTool.executeCommand("set currentSystem " + systemName);
            } else {
                throw new IllegalArgumentException("invalid system '" + systemName + "'");
            }
        }
    }

    @Command(keywords = "load", description = "This command loads a script from a file and sets the loaded script as the working script")
    public final class Load extends AnnotatedCommand {
        @Argument(position = 1, name = "scriptName", required = true, description = "The name of the script. A script file with this name is expected to be in the <systemHome>/scripts directory.")
        String scriptName;

        @Argument(position = 2, name = "scriptParameters", required = false, description = "A comma delimited string of key value pairs to resolve script parameters. If supplied, script parameters will be resolved using the supplied values. If any parameter cannot be resolved using the supplied parameters, then the parameter will be resolved using system environment variables and system properties")
        String scriptParameters;

        /**
         * Requires a working system. The parsed file replaces only the working script, not the one
         * held in _systems, so switching away and back restores the stored script.
         */
        public final void execute() throws Exception {
            if (_system == null) {
                throw new IllegalStateException("no working system. set a working system via the 'switch' command");
            }
            _script = _controller.createScript(_system).parseFromFile(scriptName, scriptParameters);
        }
    }

    @Command(keywords = "rewind", description = "This command rewinds the working script's current command pointer to the beginning of the script. This"
            + "will cause a subsequent invocation of the 'run' command to start from the beginning of the script")
    public final class Rewind extends AnnotatedCommand {
        public final void execute() throws Exception {
            if (_script != null) {
                // Moving the pointer back to the start lets a later 'go' run the script from its
                // first command.
                _script.rewind();
            } else {
                throw new IllegalStateException("no working script. select a system or load a script");
            }
        }
    }

    @Command(keywords = "clear", description = "This command clears the working script's command set")
    public final class Clear extends AnnotatedCommand {
        public final void execute() throws Exception {
            if (_script != null) {
                // Removes the commands from the working script itself, so the script stays
                // selected but empty.
                _script.clear();
            } else {
                throw new IllegalStateException("no working script. select a system or load a script");
            }
        }
    }

    @Command(keywords = "truncate", description = "This command truncates the working script's command set from a specified point (inclusive) to the end of the script")
    public final class Truncate extends AnnotatedCommand {
        @Argument(position = 1, name = "pos", required = true, description = "The position in the script from which point on the script is truncated")
        int pos;

        public final void execute() throws Exception {
            if (_script != null) {
                // pos is passed to the script unchanged. According to the description, the command
                // at pos goes along with everything after it.
                _script.truncate(pos);
            } else {
                throw new IllegalStateException("no working script. select a system or load a script");
            }
        }
    }

    @Command(keywords = "go", description = "This command runs all script commands entered since the last prior invocation of 'go'. If 'rewind' was invoked since the last 'go' invocation, then all commands from the beginning of the script will be invoked")
    public final class Go extends AnnotatedCommand {
        public final void execute() throws Exception {
            if (_script != null) {
                // current() is the index of the next command to run. When it has reached the
                // command count nothing is left; for example, 5 commands with current 5 prints
                // 'end of script' instead of calling run.
                if (_script.current() < _script.commands().size()) {
                    _script.run();
                } else {
                    console().info("end of script");
                }
            } else {
                throw new IllegalStateException("no working script. select a system or load a script");
            }
        }
    }

    @Command(keywords = "step", description = "This command runs a specified number of script commands starting from the script's current command")
    public final class Step extends AnnotatedCommand {
        @Argument(position = 1, name = "count", required = false, defaultValue = "1", description = "The number of commands to run")
        int count;

        public final void execute() throws Exception {
            if (_script != null) {
                if (_script.current() < _script.commands().size()) {
                    // Same end check as 'go', but only count commands run from the current one;
                    // count defaults to 1 through the annotation.
                    _script.run(count);
                } else {
                    console().info("end of script");
                }
            } else {
                throw new IllegalStateException("no working script. select a system or load a script");
            }
        }
    }

    @Command(keywords = "run", description = "This command runs a script from a file. It does not change the working script")
    public final class Run extends AnnotatedCommand {
        @Argument(position = 1, name = "scriptName", required = true, description = "The name of the script. A script file with this name is expected to be in the <systemHome>/scripts directory.")
        String scriptName;

        @Argument(position = 2, name = "scriptParameters", required = false, description = "A comma delimited string of key value pairs to resolve script parameters. If supplied, script parameters will be resolved using the supplied values. If any parameter cannot be resolved using the supplied parameters, then the parameter will be resolved using system environment variables and system properties")
        String scriptParameters;

        public final void execute() throws Exception {
            if (_system == null) {
                throw new IllegalStateException("no working system. set a working system via the 'switch' command");
            }
            // Parses into a new script and runs it immediately. The working script and its current
            // position are not touched.
            _controller.createScript(_system).parseFromFile(scriptName, scriptParameters).run();
        }
    }

    /**
     * Because this class is named Script, the controller's script type has to be written fully
     * qualified everywhere in this file.
     */
    @Command(keywords = "script", description = "This command outputs the contents of the working script to the console")
    public final class Script extends AnnotatedCommand {
        public final void execute() throws Exception {
            if (_script != null) {
                List<com.prilavia.controller.Command> commands = _script.commands();
                if (commands.size() > 0) {
                    for (int i = 0; i < commands.size(); i++) {
                        com.prilavia.controller.Command command = commands.get(i);
                        // The '*' marks the next command to run. Once every command has run,
                        // current equals the size and no line is marked.
                        if (i == _script.current()) {
                            console().info("* " + command.lineNum() + ":" + command.line());
                        } else {
                            console().info("  " + command.lineNum() + ":" + command.line());
                        }
                    }
                } else {
                    console().info("<script is empty>");
                }
            } else {
                throw new IllegalStateException("no working script. select a system or load a script");
            }
        }
    }

    public final class Assume extends ScriptCommand {
        Assume() {
            super("assume");
        }

        public final void help() {
            console().info(
                    "assume\n" //
                            + "  This command adds an assume command to the working script. The assume command does a mock\n" //
                            + "  run of the script name supplied to the assume command to bring the working script state to \n" //
                            + "  a point as if the specified script was indeed run. This allows for commands such as shutdown \n" //
                            + "  and cleanup to work correctly\n" //
                            + "Usage:\n" //
                            + "  assume <scriptName> has run");
        }

        /**
         * The single keyword is also the first word of the script line that ScriptCommand.run
         * builds.
         */
        public final String[] keywords() {
            return new String[] { "assume" };
        }
    }

    public final class Provision extends ScriptCommand {
        Provision() {
            super("provision");
        }

        public final void help() {
            console().info(
                    "provision\n" //
                            + "  This command adds a 'provision' command to the working script. A provision command \n" //
                            + "  provisions one or more XVMs. Provisioning an existing XVM will wipe the XVM clean and \n" //
                            + "  reinitialize it. Provisioning a non-existent XVM will provision the XVM fresh. The \n" //
                            + "  specified XVM must be one of XVMs in the current system description. Use the 'xvms' \n" //
                            + "  command to view configured XVMs\n" //
                            + "Usage:\n" //
                            + "  provision the <xvmName> xvm | all xvms");
        }

        public final String[] keywords() {
            return new String[] { "provision" };
        }
    }

    public final class Configure extends ScriptCommand {
        Configure() {
            super("configure");
        }

        public final void help() {
            console().info(
                    "configure\n" //
                            + "  This adds a 'configure' command to the working script. A configure command configures a specified \n" //
                            + "  XVM or all XVMs configured in the working system.\n" //
                            + "Usage:\n" //
                            + "  configure the <xvmName> xvm | all xvms\n"); //
        }

        public final String[] keywords() {
            return new String[] { "configure" };
        }
    }

    public final class Deploy extends ScriptCommand {
        Deploy() {
            super("deploy");
        }

        public final void help() {
            console().info(
                    "deploy\n" //
                            + "  This command adds a 'deploy' command to the working script. A deploy command deploys a system's jars and resources\n" //
                            + "  to an XVM's location.\n" //
                            + "Usage:\n" //
                            + "  deploy to the <xvmName> xvm | to all xvms\n"); //
        }

        public final String[] keywords() {
            return new String[] { "deploy" };
        }
    }

    public final class Launch extends ScriptCommand {
        Launch() {
            super("launch");
        }

        public final void help() {
            console().info(
                    "launch\n" //
                            + "  This command adds a 'launch' command to the working script. A launch command launches an XVM.\n" //
                            + "Usage:\n" //
                            + "  launch the <xvmName> xvm\n"); //
        }

        public final String[] keywords() {
            return new String[] { "launch" };
        }
    }

    public final class Instruct extends ScriptCommand {
        Instruct() {
            super("instruct");
        }

        public final void help() {
            console().info(
                    "instruct\n" //
                            + "  This command adds an instruct command to the working script. An instruct command sends an instruction to \n" //
                            + "  an application running in an XVM.\n" //
                            + "Usage:\n" //
                            + "  instruct the <appName> app in the <xvmName> xvm to <command> [with <params>]\n");
        }

        public final String[] keywords() {
            return new String[] { "instruct" };
        }
    }

    public final class Wait extends ScriptCommand {
        Wait() {
            super("wait");
        }

        public final void help() {
            console().info(
                    "wait\n" //
                            + "  This command adds a 'wait' command to the working script. A wait command repeatedly issues a command to an \n" //
                            + "  application running in an XVM app until the app responds with success.\n" //
                            + "Usage:\n" //
                            + "  wait until the <appName> app in the <xvmName> xvm is <command> [with <params>]\n");
        }

        public final String[] keywords() {
            return new String[] { "wait" };
        }
    }

    public final class Validate extends ScriptCommand {
        Validate() {
            super("validate");
        }

        public final void help() {
            console().info(
                    "validate\n" //
                            + "  This command adds a 'validate' command to the working script. A validate command validates that the return value \n" //
                            + "  of a command issued to an application running in an XVM matches a specified value.\n" //
                            + "Usage:\n" //
                            + "  validate the <appName> app in the <xvmName> xvm <command> is <value>\n");
        }

        public final String[] keywords() {
            return new String[] { "validate" };
        }
    }

    public final class Collect extends ScriptCommand {
        Collect() {
            super("collect");
        }

        public final void help() {
            console().info(
                    "collect\n" //
                            + "  This command adds a 'collect' command to the working script. A collect command collects artifacts from an application.\n" //
                            + "  running in an XVM\n" //
                            + "Usage:\n" //
                            + "  collect <command> from the <appName> app in the <xvmName> xvm record as <identifier>\n");
        }

        public final String[] keywords() {
            return new String[] { "collect" };
        }
    }

    public final class Shutdown extends ScriptCommand {
        Shutdown() {
            super("shutdown");
        }

        /**
         * Its usage takes no arguments, so the script line it adds is just the keyword 'shutdown'.
         */
        public final void help() {
            console().info(
                    "shutdown\n" //
                            + "  This command adds a 'shutdown' command to the working script. A shutdown command shuts down all xvms started by the working script.\n" //
                            + "Usage:\n" //
                            + "  shutdown\n");
        }

        public final String[] keywords() {
            return new String[] { "shutdown" };
        }
    }

    public final class Cleanup extends ScriptCommand {
        Cleanup() {
            super("cleanup");
        }

        public final void help() {
            // The order of cleanup comes from the script. This command only adds the 'cleanup'
            // line.
            console().info(
                    "cleanup\n" //
                            + "  This command adds a 'cleanup' command to the working script. A cleanup command executes cleanup for each of the executed commands in \n" //
                            + "  reverse order in the working script.\n" //
                            + "Usage:\n" //
                            + "  cleanup\n");
        }

        public final String[] keywords() {
            return new String[] { "cleanup" };
        }
    }

    @Command(keywords = "xvms", description = "This command describes the running state of the current system (selected via the 'switch' command)")
    public final class Xvms extends AnnotatedCommand {
        /**
         * Compares the controller's discovered hosts and servers with the working system's
         * configured XVMs. Every configured XVM starts in undiscoveredXvms and is removed when a
         * discovered server has its name, so whatever is left at the end is printed as configured
         * but not discovered.
         */
        public final void execute() throws Exception {
            Map<String, XVM> undiscoveredXvms = new HashMap<String, XVM>();
            if (_system != null) {
                for (XVM xvm : _system.getXVMs()) {
                    undiscoveredXvms.put(xvm.name(), xvm);
                }
            }

            console().info("");
            console().info("XVMs Discovered");
            console().info("---------------");
            if (_controller.getModel().getHostCollection().getHosts().size() > 0) {
                for (Host host : _controller.getModel().getHostCollection().getHosts()) {
                    console().info("Host '" + host.getAddress().toString() + "' {");
                    int xvmCount = 0;
                    for (Server server : host.getServers()) {
                        // Removing here both tests membership and marks the XVM as found. The
                        // returned config entry, if any, supplies the app list for the comparison
                        // below.
                        XVM xvm = undiscoveredXvms.remove(server.getName());
                        boolean xvmInConfig = xvm != null;
                        xvmCount++;
                        // Y or N shows whether the server's name is in the working system's
                        // config. With no working system selected, every server shows N.
                        console().info("...XVM '" + server.getName() + "' (" + (xvmInConfig ? "Y" : "N") + ", " + server.getState() + ") {");
                        // Holds the configured app names not yet reported by this server. Each
                        // reported app is removed, and the names still left afterwards are printed
                        // as Unloaded.
                        Set<String> unloadedApps = new HashSet<String>();
                        if (xvm != null) {
                            for (XvmConfig.Apps.App app : xvm.ddlElement().getApps().getApp()) {
                                unloadedApps.add(app.getName());
                            }
                        }
                        int appCount = 0;
                        for (App app : server.getApps()) {
                            boolean appInConfig = unloadedApps.remove(app.getName());
                            appCount++;
                            // Admin always shows Y. Other apps show Y or N against the config, or
                            // '?' when the server has no config entry to compare with. For
                            // example, if the config has apps A and B and the server reports A and
                            // Admin, A and Admin show Y, B is then listed as Unloaded, and
                            // appCount ends at 3.
                            console().info(
                                    "......App '" + app.getName() + "' (" + (app.getName().equalsIgnoreCase("Admin") ? "Y"
                                            : (xvm != null ? (appInConfig ? "Y" : "N") : "?")) + ", " + app.getState() + ") {");
                            console().info(".........Clients");
                            if (app.getClients().size() > 0) {
                                for (AppClient client : app.getClients()) {
                                    console().info(".............'" + client.getName() + "'");
                                }
                            } else {
                                console().info(".............<no clients>'");
                            }
                            console().info(".........Flows");
                            if (app.getFlows().size() > 0) {
                                for (AppFlow flow : app.getFlows()) {
                                    console().info(".............'" + flow.getId() + "'");
                                }
                            } else {
                                console().info(".............<no flows>'");
                            }
                            console().info(".........Bus Connections");
                            if (app.getBuses().size() > 0) {
                                for (AppBus bus : app.getBuses()) {
                                    console().info(".............'" + bus.getName() + "' (" + bus.getState() + ")");
                                    if (bus.getChannels().size() > 0) {
                                        for (AppChannel channel : bus.getChannels()) {
                                            console().info("................'" + channel.getName() + "'");
                                        }
                                    } else {
                                        console().info("................<no channels>'");
                                    }
                                }
                            } else {
                                console().info(".............<no buses>'");
                            }
                            console().info("......}");
                        }
                        // These configured apps that the server did not report still count toward
                        // appCount. A server with only such apps therefore does not print '<no
                        // apps>'.
                        for (String appName : unloadedApps) {
                            appCount++;
                            console().info("......App '" + appName + "' (in xvm, " + App.State.Unloaded + ")");
                        }
                        if (appCount == 0) {
                            console().info("......<no apps>");
                        }
                        console().info("...}");
                    }
                    if (xvmCount == 0) {
                        console().info("...<no discovered xvms>");
                    }
                    console().info("}");
                }
            } else {
                console().info("<none>");
            }
            console().info("");
            console().info("XVMs In Config But Not Discovered");
            console().info("---------------------------------");
            // The second section needs a working system, since without one undiscoveredXvms was
            // never filled.
            if (_system != null) {
                if (undiscoveredXvms.size() > 0) {
                    for (XVM xvm : undiscoveredXvms.values()) {
                        console().info("...XVM '" + xvm.name() + "' {");

                        int appCount = 0;
                        // These XVMs have no server in the model, so only the configured app names
                        // can be listed, with no state.
                        for (XvmConfig.Apps.App app : xvm.ddlElement().getApps().getApp()) {
                            appCount++;
                            console().info("......App '" + app.getName() + "' ");
                        }
                        if (appCount == 0) {
                            console().info("......<no apps>");
                        }
                        console().info("...}");
                    }
                } else {
                    console().info("<none>");
                }
            } else {
                console().info("<no selected working system>");
            }
            console().info("");
        }
    }

    @Command(keywords = "trace", description = "Listens for and outputs XVM trace ")
    public final class XvmTrace extends AnnotatedCommand {
        @Argument(position = 1, name = "xvmName", required = true, description = "The name of the XVM whose trace to output")
        String xvmName;

        private final class EventHandler implements Server.EventHandler {
            /**
             * SimpleDateFormat is not thread-safe, so each use below locks on it.
             */
            private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss:SSS");

            /**
             * Builds '<threadId,processId,host> timestamp (LEVEL)...trace', reading the record
             * timestamp as epoch milliseconds.
             */
            private final void formatForPrint(SrvMonTraceRecord record, StringBuilder sb) {
                sb.append("<");
                sb.append(record.getThreadId());
                sb.append(",");
                sb.append(record.getProcessId());
                sb.append(",");
                sb.append(record.getHostAddress());
                sb.append("> ");
                synchronized (dateFormat) {
                    sb.append(dateFormat.format(new Date(record.getTimestamp())));
                }
                sb.append(" (");
                sb.append(record.getLevel().toString());
                sb.append(")...");
                sb.append(record.getTrace());
            }

            /**
             * Only trace records matter here, so every other event callback is left empty.
             */
            @Override
            public final void onStateChange(Server.State state) {
            }

            @Override
            public final void onAppUp(App app) {
            }

            @Override
            public final void onAppDown(App app) {
            }

            @Override
            public final void onTraceRecord(SrvMonTraceRecord record) {
                StringBuilder sb = new StringBuilder();
                formatForPrint(record, sb);
                console().info(sb.toString());
            }

            @Override
            public final void onHeartbeat(SrvMonHeartbeatMessage message) {
            }
        }

        /**
         * Looks up the handler by name, attaches the delegate, starts the trace watch and then
         * blocks the command thread until SIGINT. The nested finally blocks undo the steps in
         * reverse: first the previous SIGINT handler is restored, then the trace watch stops and
         * the delegate is removed, even if waiting throws.
         */
        private final void execute(String xvmName, Server.EventHandler eventHandler) throws Exception {
            ControllerToolHostCollectionHandler.ServerHandler handler = _hostCollectionHandler.getServerHandler(xvmName);
            if (handler != null) {
                console().info("*** Press CTRL-C to stop ***");
                handler.addDelegate(eventHandler);
                handler.getServer().startTraceWatch();
                try {
                    SigINTHandler sigintHandler = new SigINTHandler();
                    try {
                        synchronized (sigintHandler) {
                            while (!sigintHandler.signalled()) {
                                try {
                                    // Interrupts are swallowed, so only CTRL-C ends the wait. The
                                    // loop checks the flag again after every wake-up, spurious
                                    // ones included.
                                    sigintHandler.wait();
                                } catch (InterruptedException ignore) {
                                }
                            }
                        }
                    } finally {
                        sigintHandler.close();
                    }
                } finally {
                    handler.getServer().stopTraceWatch();
                    handler.removeDelegate(eventHandler);
                }
            } else {
                // An unknown name attaches nothing and only prints a message, so no cleanup is
                // needed.
                console().info("<unknown XVM '" + xvmName + "'>");
            }
        }

        public final void execute() throws Exception {
            execute(xvmName, new EventHandler());
        }
    }

    @Command(keywords = "stats", description = "Dumps stats from XVM heartbeats")
    public final class Stats extends AnnotatedCommand {
        @Argument(position = 1, name = "xvmName", required = true, description = "The name of the XVM")
        String xvmName;

        @Argument(position = 2, name = "appName", required = false, description = "The name of the app whose stats to dump (ignored for all except -a and -u)")
        String appName;

        @Argument(position = 3, name = "entityType", required = false, description = "The entity type whose stats to dump (only applies to -a))")
        SrvMonHeartbeatTracer.Apps.EntityType entityType;

        @Argument(position = 4, name = "entityName", required = false, description = "The nsme of the entity whose stats to dump (only applies to -a))")
        String entityName;

        /**
         * sysStats defaults to true, so system stats print unless turned off. Every other section
         * defaults to false.
         */
        @Option(shortForm = 's', longForm = "sysStats", defaultValue = "true", description = "Prints system stats")
        boolean sysStats;

        @Option(shortForm = 'a', longForm = "appStats", defaultValue = "false", description = "Prints app (engine) stats")
        boolean appStats;

        @Option(shortForm = 'p', longForm = "poolStats", defaultValue = "false", description = "Prints pool stats")
        boolean poolStats;

        @Option(shortForm = 'c', longForm = "adminClientStats", defaultValue = "false", description = "Prints admin client stats")
        boolean adminClientStats;

        @Option(shortForm = 't', longForm = "threadStats", defaultValue = "false", description = "Prints system stats")
        boolean threadStats;

        @Option(shortForm = 'u', longForm = "userStats", defaultValue = "false", description = "Prints user application defined stats")
        boolean userStats;

        private final class EventHandler implements Server.EventHandler {
            @Override
            public final void onStateChange(Server.State state) {
            }

            @Override
            public final void onAppUp(App app) {
            }

            @Override
            public final void onAppDown(App app) {
            }

            @Override
            public final void onTraceRecord(SrvMonTraceRecord record) {
            }

            @Override
            public final void onHeartbeat(SrvMonHeartbeatMessage message) {
                StringBuilder sb = new StringBuilder();
                sb.append("\n");
                // appName, entityType and entityName narrow what the tracer prints. Each heartbeat
                // produces its own block, starting with a blank line.
                tracer.printStats(message, appName, entityType, entityName, sb);
                console().info(sb.toString());
            }
        }

        /**
         * Shared by execute, which sets its flags, and by the event handler, which prints with it.
         * The flags are set before the handler is attached, so the first heartbeat already uses
         * them.
         */
        private final SrvMonHeartbeatTracer tracer = new SrvMonHeartbeatTracer();

        Stats() {
        }

        /**
         * Uses the same SIGINT wait as 'trace', but starts no trace watch; it only adds the
         * delegate before the wait and removes it after.
         */
        private final void execute(String xvmName, Server.EventHandler eventHandler) throws Exception {
            ControllerToolHostCollectionHandler.ServerHandler handler = _hostCollectionHandler.getServerHandler(xvmName);
            if (handler != null) {
                console().info("*** Press CTRL-C to stop ***");
                handler.addDelegate(eventHandler);
                try {
                    SigINTHandler sigintHandler = new SigINTHandler();
                    try {
                        synchronized (sigintHandler) {
                            while (!sigintHandler.signalled()) {
                                try {
                                    sigintHandler.wait();
                                } catch (InterruptedException ignore) {
                                }
                            }
                        }
                    } finally {
                        sigintHandler.close();
                    }
                } finally {
                    handler.removeDelegate(eventHandler);
                }
            } else {
                console().info("<unknown XVM '" + xvmName + "'>");
            }
        }

        public final void execute() throws Exception {
            // Copies each option onto the tracer before the handler is registered.
            tracer.setTraceAdminClientStats(adminClientStats);
            tracer.setTraceAppStats(appStats);
            tracer.setTraceSysStats(sysStats);
            tracer.setTraceThreadStats(threadStats);
            tracer.setTraceUserStats(userStats);
            tracer.setTracePoolStats(poolStats);
            execute(xvmName, new EventHandler());
        }
    }

    @Command(keywords = "stop", description = "This command stops an XVM")
    public final class XvmStop extends AnnotatedCommand {
        @Argument(position = 1, name = "xvmName", required = true, description = "The name of the XVM to stop")
        String xvmName;

        public final void execute() throws Exception {

            // The XVM is looked up by name in the controller's model. An unknown name is reported
            // as an error message rather than thrown.
            Server server = _controller.getModel().getServer(xvmName);
            if (server != null) {
                server.stop();
            } else {
                console().error("<unknown XVM '" + xvmName + "'>");
            }
        }
    }

    @Command(keywords = "kill", description = "This command kills an XVM")
    public final class XvmKill extends AnnotatedCommand {
        @Argument(position = 1, name = "xvmName", required = true, description = "The name of the XVM to kill")
        String xvmName;

        public final void execute() throws Exception {
            Server server = _controller.getModel().getServer(xvmName);
            if (server != null) {
                // Kept separate from 'stop': this calls kill on the same server lookup.
                server.kill();
            } else {
                console().error("<unknown XVM '" + xvmName + "'>");
            }
        }
    }

    @Command(keywords = "listAppCommands", description = "This lists the commands available for an app")
    public final class XvmListAppCommands extends AnnotatedCommand {
        /**
         * When set, each match prints its full usage instead of joining just the name into a list.
         */
        @Option(shortForm = 'u', longForm = "usage", defaultValue = "false", description = "Flag that can be specified to additionally show usage for the commands.")
        boolean showUsage = false;

        @Argument(position = 1, name = "xvmName", required = true, description = "The name of the XVM in which the app is running")
        String xvmName;

        @Argument(position = 2, name = "appName", required = true, description = "The name of the app on which to list commands")
        String appName;

        @Argument(position = 3, name = "filter", required = false, defaultValue = "*", description = "Optionally can be specified to list only commands that contain this filter in their name. '*' indicates that all commands should be displayed")
        String filter = "*";

        public final void execute() throws Exception {
            Server server = _controller.getModel().getServer(xvmName);
            App app = null;
            if (server != null) {
                app = server.getApp(appName);
                if (app == null) {
                    console().error("<unknown app '" + appName + "' in XVM '" + xvmName + "'>");
                    return;
                }

                // Get commands
                boolean showAll = filter.equals("*");
                // showAll is decided before lowercasing. Matching is then a case-insensitive
                // substring test on the name first and then on each alias; for example, filter
                // 'Stat' becomes 'stat' and matches 'getStats' or an alias 'resetstats'.
                filter = filter.toLowerCase();
                int commandsMatched = 0;
                StringBuilder sb = new StringBuilder();
                for (ISrvMonCommandDescription command : app.getCommands()) {
                    boolean show = showAll;
                    if (!show) {
                        if (command.getName().toLowerCase().indexOf(filter) >= 0) {
                            show = true;
                        }
                        if (!show) {
                            for (String alias : command.getAliasesEmptyIfNull()) {
                                if (alias.toLowerCase().indexOf(filter) >= 0) {
                                    show = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (show) {
                        commandsMatched++;
                        // In usage mode each match's usage goes into sb, followed by its own
                        // newline.
                        if (showUsage) {
                            SrvMonUtil.printCommmandUsage(command, sb);
                            sb.append("\n");
                        } else {
                            // Without usage, names form a single comma-separated line, with the
                            // separator written before every match after the first.
                            if (commandsMatched > 1) {
                                sb.append(", ");
                            }
                            sb.append(command.getName());
                        }
                    }
                }
                console().info("Found '" + commandsMatched + " command" + (commandsMatched == 1 ? ":" : "s:"));
                console().info(sb.toString());
                // The hint to list all commands appears only when the filter matched nothing while
                // the app has commands. Otherwise, unless usage was already shown, the hint points
                // at the -u flag.
                if (commandsMatched == 0 && app.getCommands().length > 0) {
                    console().info("Issue 'listAppCommands " + xvmName + " " + appName + " *' to show all commands.");
                } else {
                    if (!showUsage) {
                        console().info("Issue 'listAppCommands -u " + xvmName + " " + appName + " <commandName>' to show usage.");
                    }
                }
            } else {
                console().error("<unknown XVM '" + xvmName + "'>");
            }
        }
    }

    /**
     * Options are not parsed, so words starting with a dash after the app name are passed through
     * to the app command unchanged.
     */
    @Command(parseOptions = false, keywords = "invoke", description = "This command invokes a command on an App. Issue 'listAppCommands <xvm> <app>' to see the list of commands an app supports")
    public final class XvmInvokeAppCommand extends AnnotatedCommand {
        @Argument(position = 1, name = "xvmName", required = true, description = "The name of the XVM in which the app is running")
        String xvmName;

        @Argument(position = 2, name = "appName", required = true, description = "The name of the app on which the command should be invoked")
        String appName;

        /**
         * Everything after the app name is rejoined into one string and sent as the command line.
         */
        @RemainingArgs(name = "command", requoteForSingleString = true, required = true, description = "The command and arguments to invoke on the server (in the form of <command> <args1> ... <argN>).")
        String command;

        public final void execute() throws Exception {
            Server server = _controller.getModel().getServer(xvmName);
            App app = null;
            if (server != null) {
                app = server.getApp(appName);
                if (app == null) {
                    console().error("<unknown app '" + appName + "' in XVM '" + xvmName + "'>");
                    return;
                }
                // commandName is used only in the usage hint on failure; for example, 'resetStats
                // all' gives 'resetStats'. A command with no space, or one starting with a space
                // (pos 0), is used whole.
                int pos = command.indexOf(" ");
                // without arguments the whole command is the command name
                String commandName = pos > 0 ? command.substring(0, pos) : command;
                try {
                    // The timeout is set on the shared model before every invoke. A positive
                    // xvmCommandTimeout in seconds is multiplied by 1000, so 5 becomes 5000;
                    // otherwise the controller's own timeout is passed. Because it is set each
                    // time, a change made with 'set' takes effect on the next invoke.
                    _controller.getModel().setServerCommandTimeout(xvmCommandTimeout > 0 ? xvmCommandTimeout * 1000 : _controller.getXVMCommandTimeout());
                    Object result = app.invokeCommand(command);
                    // A null result from the app still counts as success and prints no value.
                    if (result != null) {
                        console().info("Success: " + result);
                    } else {
                        console().info("Success.");
                    }
                } catch (EAdminOpTimeoutException e) {
                    console().error("Command timed out. Try issuing 'set xvmCommandTimeout <seconds>' to a higher value?");
                } catch (Exception e) {
                    console().error(
                            "Error invoking app command: " + e.getMessage() + " ... issue 'listAppCommands -u " + xvmName + " " + appName + " " + commandName + "' for usage",
                            e);
                }
            } else {
                console().error("<unknown XVM '" + xvmName + "'>");
            }
        }
    }

    /**
     * Names the system to switch to when the command loop starts, and 'switch' keeps it up to
     * date. An empty or blank value means no automatic switch.
     */
    @ConfigProperty(name = "currentSystem", defaultValue = "", description = "Sets the value of the current system")
    private String currentSystem;
    /**
     * 0 leaves the controller's nv.controller.xvmcommandtimeout in force.
     */
    @ConfigProperty(name = "xvmCommandTimeout", defaultValue = "0", description = "Sets the seconds 'invoke' waits for an app's reply (0: the controller's setting)")
    private int xvmCommandTimeout;
    /**
     * Owns the command loop, registration, console and config properties, and every command
     * reaches it through console() or direct calls.
     */
    private final InteractiveTool _interactiveTool;
    /**
     * Created in the pre-command loop task rather than the constructor, so it stays null until the
     * loop starts.
     */
    private Controller _controller;
    /**
     * Provides the per-XVM ServerHandler that 'trace' and 'stats' attach their event handlers to.
     */
    private ControllerToolHostCollectionHandler _hostCollectionHandler;
    /**
     * Filled once at startup, keyed by system name, with only the systems that parsed.
     */
    private Map<String, SystemContext> _systems;
    /**
     * Null until the first successful 'switch'. 'load' and 'run' refuse to work while it is null.
     */
    private com.prilavia.controller.System _system;
    /**
     * The script that the script commands and ScriptCommand lines act on. It is set by 'switch'
     * and replaced by 'load'.
     */
    private com.prilavia.controller.Script _script;

    /**
     * Registers the commands and then defers everything that needs a live controller to the
     * pre-command loop task.
     */
    private ControllerTool() throws Exception {
        _interactiveTool = new InteractiveTool("The Rumi Controller Interactive Tool", null, ManifestProductInfo.loadProductInfo("nvx-rumi-controller"));
        // Registers the @Command inner classes. The ScriptCommand subclasses carry no such
        // annotation and are registered explicitly below.
        _interactiveTool.registerAnnotatedCommands(this);

        _interactiveTool.registerCommand(new Assume());
        _interactiveTool.registerCommand(new Cleanup());
        _interactiveTool.registerCommand(new Collect());
        _interactiveTool.registerCommand(new Configure());
        _interactiveTool.registerCommand(new Deploy());
        _interactiveTool.registerCommand(new Instruct());
        _interactiveTool.registerCommand(new Launch());
        _interactiveTool.registerCommand(new Provision());
        _interactiveTool.registerCommand(new Shutdown());
        _interactiveTool.registerCommand(new Validate());
        _interactiveTool.registerCommand(new Wait());

        // Runs before the first prompt and in a fixed order: create the controller, open the
        // host-collection listener, parse every system, and then apply currentSystem. This way the
        // 'switch' at the end finds _systems already filled.
        _interactiveTool.addPreCommandLoopTask(new Runnable() {
            @Override
            public void run() {
                try {
                    _controller = new Controller();
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so failing to create the
                    // controller or open the listener is rethrown unchecked.
                    throw new RuntimeException("Error starting controller: " + e.getMessage(), e);
                }

                _controller.checkAndDeployNewXars();
                try {
                    (_hostCollectionHandler = new ControllerToolHostCollectionHandler(_interactiveTool, _controller)).open();
                } catch (Exception e) {
                    throw new RuntimeException("Error opening the host collection listener: " + e.getMessage(), e);
                }
                // Each system gets its own script here, so a switch between systems doesn't share
                // one script.
                _systems = new HashMap<String, SystemContext>();
                for (String systemName : _controller.getSystemNames()) {
                    try {
                        com.prilavia.controller.System system = _controller.getSystem(systemName);
                        com.prilavia.controller.Script script = _controller.createScript(system);
                        _systems.put(systemName, new SystemContext(system, script));
                    } catch (Exception e) {
                        // A system that fails to load is logged and skipped, so it is missing from
                        // 'systems' and 'switch' rejects its name.
                        _interactiveTool.error("Error parsing system '" + systemName + "': " + e.getMessage(), e);
                    }
                }

                // A non-blank currentSystem goes through the 'switch' command itself, so the same
                // cleanup and property update apply as when a user types it.
                if (currentSystem != null && currentSystem.trim().length() > 0) {
                    _interactiveTool.executeCommand("switch " + currentSystem);
                }
            }
        });

        // Closes the listener before the controller. A failure closing the listener is only
        // logged, so the controller is still closed.
        _interactiveTool.addCloseHook(new Runnable() {
            @Override
            public void run() {
                try {
                    _hostCollectionHandler.close();
                } catch (Exception e) {
                    _interactiveTool.error("Error closing host collection listener", e);
                }
                _controller.close();
            }
        });
    }

    /**
     * Names the thread and then hands control to the interactive tool's loop.
     */
    private final void run() throws Exception {
        // Run tool
        Thread.currentThread().setName("X-ControllerTool");
        _interactiveTool.run();
    }

    /**
     * Arguments are ignored. Any Throwable from construction or from the loop is printed rather
     * than rethrown.
     */
    public static void main(String[] args) {
        try {
            new ControllerTool().run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
