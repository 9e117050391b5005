/*
 * Turns a text script into an ordered list of Command objects and runs them, tracking progress so
 * a run can stop partway and resume later. Parsing reads the file line by line. Lines starting
 * with // or # are not parsed as commands, but they may carry ##DISPLAYNAME, ##DESCRIPTION or
 * ##VAR directives. Every other line first has its ${name} and ${name::default} placeholders
 * recorded as parameter metadata, is then substituted, and is handed to parseCommandLine, which
 * picks the Command by keyword. Parameter values come from an optional primary PropertySource and
 * then from the controller configuration. Execution walks the list from the index after the last
 * completed command, and another thread may call abort, which sets a flag polled between lines and
 * commands and then waits on this object's monitor until run finishes.
 */
package com.prilavia.controller;

import com.prilavia.server.mon.cnc.SrvMonArgumentType;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlReflection;
import com.prilavia.util.UtlTailoring;
import com.prilavia.util.UtlTailoring.PropertySource;
import com.prilavia.util.UtlText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public final class Script {

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------
	
    private final Controller _controller;
    private final System _system;

    /**
     * Adapts a java.util.Properties object to PropertySource; parseFromFile uses it for key=value
     * pairs given as a comma-delimited string, and a missing key yields the caller's default.
     */
    private final class PropertiesPropSource implements PropertySource {
        final Properties props;
        
        PropertiesPropSource(Properties props) {
            this.props = props;
        }

        @Override
        public final String getValue(String key, String defaultValue) {
            return props.getProperty(key, defaultValue);
        }
    }

    /**
     * Looks a parameter up in the wrapped source first and then in the controller configuration,
     * returning defValue only when both give null. The wrapped source is queried with a null
     * default so that an absent value can be detected; a null wrapped source means configuration
     * only. An IOException from reading the configuration is rethrown unchecked.
     */
    private final class ParameterResolver implements PropertySource {
        
        final PropertySource resolver;
        
        ParameterResolver(PropertySource resolver) {
            this.resolver = resolver;
        }

        @Override
        public final String getValue(String key, String defValue) {
            String value = resolver != null ? resolver.getValue(key, null) : null;
            if (value == null) {
                try {
                    value = _controller.getConfig().getProperty(key);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return value != null ? value : defValue;
        }
    }
    
    /**
     * Describes one script parameter for display. It is built up from ##VAR lines and ${...}
     * placeholders, and its fields are also set by name through UtlReflection from ##VAR
     * properties.
     */
    public static final class ParameterMetadata {
    	String name;
        String displayName;
        String description;
        String defaultValue; 
        String[] validValues;
        SrvMonArgumentType type;
        
        public final String getName() {
			return name;
		}

		public final void setName(String name) {
			this.name = name;
		}

		public final String getDisplayName() {
			return displayName;
		}

		public final void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public final String getDescription() {
			return description;
		}

		public final void setDescription(String description) {
			this.description = description;
		}

		public final String getDefaultValue() {
			return defaultValue;
		}

		public final void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public final String[] getValidValues() {
			return validValues;
		}

		public final void setValidValues(String... validValues) {
			this.validValues = validValues;
		}

		public final SrvMonArgumentType getType() {
			return type;
		}

		public final void setType(SrvMonArgumentType type) {
			this.type = type;
		}

		/**
		 * Writes the name, followed by a bracketed list only when at least one optional field is
		 * set, in the fixed order displayName, type, validValues, description, defaultValue. For
		 * example, a parameter port with type STRING, default 8080 and nothing else becomes port
		 * [type="STRING", defaultValue="8080"]. An IOException from the Appendable is rethrown
		 * unchecked.
		 */
		public void appendUsage(Appendable out) {
            try {
                out.append(this.name);
                boolean first = true;
                if (displayName != null) {
                    first = delim(out, first);
                    out.append("displayName=\"").append(displayName).append("\"");
                }
                if (type != null) {
                    first = delim(out, first);
                    out.append("type=\"").append(type.name()).append("\"");
                }
                
                if (validValues != null && validValues.length > 0) {
                    first = delim(out, first);
                    out.append("validValues=").append(Arrays.asList(validValues).toString());
                }
                
                if (description != null) {
                    first = delim(out, first);
                    out.append("description=\"").append(description).append("\"");
                }

                if (defaultValue != null) {
                    first = delim(out, first);
                    out.append("defaultValue=\"").append(defaultValue).append("\"");
                }
                // first is still true only if no field was appended, in which case no bracket was
                // opened and none is closed.
                if (!first)
                    out.append("]");
            }
            catch (IOException e) {
                throw new RuntimeException("Error appending usage: " + e.getMessage(), e);
            }
        }
        
        /**
         * Opens the bracket before the first field and separates later fields with a comma. It
         * always returns false, so the caller's flag flips after the first field.
         */
        private final boolean delim(Appendable out, boolean first) throws IOException {
            if (first) out.append(" [");
            else out.append(", ");
            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            appendUsage(sb);
            return sb.toString();
        }
        
    }

    /**
     * Parsed commands in script order; execute indexes into this list.
     */
    private final List<Command> _commands = new ArrayList<Command>();
    private final ProgressMonitorHelper _progressMonitorHelper;    
    private final boolean _scriptParseDebug;
    /**
     * Index of the last command that finished executing, or -1 before any has; execute starts at
     * the next index, which lets a run resume.
     */
    private int _current = -1;
    /**
     * Set by abort, possibly from another thread, and polled between script lines and before each
     * command.
     */
    private volatile boolean _abort;
    /**
     * Guarded by this object's monitor. It is cleared when run starts and set with notifyAll when
     * run ends, so abort can stop waiting.
     */
    private boolean _done;
    private String _runId;
    private String _displayName;
    private String _description;
    /**
     * Parameter descriptions keyed by parameter name, filled from ##VAR lines and ${...}
     * placeholders; parseFromFile clears the commands but not this map.
     */
    private Map<String, ParameterMetadata> _parameterMetadata = new HashMap<String, ParameterMetadata>();

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------

    Script(Controller controller, System system, ProgressMonitor progressMonitor) throws Exception {
        if (controller == null) throw new IllegalArgumentException("controller cannot be null");
        if (system == null) throw new IllegalArgumentException("system cannot be null");
        _controller = controller;
        _system = system;
        _progressMonitorHelper = new ProgressMonitorHelper(controller, progressMonitor);
        // Parse debugging defaults to off; when it is on, parse echoes each substituted line.
        _scriptParseDebug = UtlProps.getValue(_controller.getConfig(), "nv.controller.debugscriptparsing", false);
        // parseFromFile recomputes this value, so the timestamp fallback reflects the latest parse
        // rather than construction time.
        _runId = UtlProps.getValue(_controller.getConfig(), "nv.controller.run.id", new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss").format(new Date(java.lang.System.currentTimeMillis())));
    }

	// ------------------------------------------------------------------------
	// Private Methods
	// ------------------------------------------------------------------------

    private final Command createCommand(String commandStr, int lineNum, String line) {
        // Keywords match case-insensitively, and each command receives this script, the shared
        // progress helper and the line it came from. An unknown keyword yields null, which
        // parseCommandLine reports.
        if (commandStr.equalsIgnoreCase("assume"))
            return new Assume(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("provision"))
            return new Provision(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("configure"))
            return new Configure(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("deploy"))
            return new Deploy(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("launch"))
            return new Launch(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("start"))
            return new Start(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("stop"))
            return new Stop(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("instruct"))
            return new Instruct(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("wait"))
            return new Wait(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("validate"))
            return new Validate(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("sleep"))
            return new Sleep(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("collect"))
            return new Collect(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("shutdown"))
            return new Shutdown(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        else if (commandStr.equalsIgnoreCase("cleanup"))
            return new Cleanup(_controller, _progressMonitorHelper, _system, this, lineNum, line);
        return null;
    }

    /**
     * Runs at most numCommands commands starting after _current, or all remaining commands when
     * numCommands is negative. A ControllerError passes through to run; any other failure is
     * reported through the progress helper instead of propagating.
     */
    private final void execute(final int numCommands, final String runId) {
        try {
            _progressMonitorHelper.info("");
            _progressMonitorHelper.info("Script execute (runId=" + runId + ")");
            // When count is negative the check short-circuits, so count never decrements;
            // otherwise count-- > 0 allows exactly numCommands passes. For example, with
            // numCommands 2 and _current -1, indexes 0 and 1 run, and the check fails at index 2
            // because count is 0.
            for (int count = numCommands, i = (_current + 1); i < _commands.size() && (count < 0 || count-- > 0); i++) {
                if (_abort) abortNow();
                final Command cmd = _commands.get(i);
                _progressMonitorHelper.info("..." + cmd.lineNum() + ":" + cmd.line() + (cmd.mock() ? " (previously run)" : "") + "...");
                cmd.execute();
                // _current advances only after a command returns normally, so a command that
                // failed or was aborted is the first one a later run starts from.
                _current = i;
            }
            _progressMonitorHelper.info("Done.\n");
        }
        catch (ControllerError err){
            throw err;
        }
        catch (Throwable err){
            _progressMonitorHelper.error("Failure encountered while executing the script file [" + err.toString() + "]", err);
        }
    }
    
    /**
     * Logs the abort and throws AbortedError, which run catches in order to run cleanup.
     */
    final void abortNow() {
        _progressMonitorHelper.troubleshootingSevere("ERROR: aborted");
        throw new AbortedError();
    }
    
    /**
     * Parses with fromAssume false, so ##DISPLAYNAME and ##DESCRIPTION lines are applied.
     */
    final void parse(File scriptFile, PropertySource primaryParameterResolver, boolean mock) {
        parse(scriptFile, primaryParameterResolver, mock, false);
    }
    
    /**
     * Appends the commands parsed from scriptFile to the existing list without clearing it;
     * parseFromFile does the clearing beforehand. With fromAssume true, the display name and
     * description directives are ignored while ##VAR lines still register metadata. mock is set on
     * each command before it parses its arguments.
     */
    final void parse(File scriptFile, PropertySource primaryParameterResolver, boolean mock, boolean fromAssume) {
        ParameterResolver parameterResolver = new ParameterResolver(primaryParameterResolver);
        
        try {
            BufferedReader brdr = new BufferedReader(new FileReader(scriptFile));
            try {
                int lineNum = 0;
                String line;
                if (_scriptParseDebug) _progressMonitorHelper.info("");
                if (_scriptParseDebug) _progressMonitorHelper.info("Script parse");
                while ((line = brdr.readLine()) != null) {
                    // Checked on every line, so an abort during a long parse stops it with
                    // AbortedError.
                    if (_abort) abortNow();
                    lineNum++;

                    // Trimming lets indented comments and directives be recognised, and turns
                    // blank lines into empty strings.
                    line = line.trim();
                    if (line.startsWith("//") || line.startsWith("#")) {
                        // do nothing
                    } else {
                    	// extract any parameters from this line before making
                    	// any parameter substitutions
                    	extractScriptParams(line, parameterResolver);
                        // Substitution runs after extraction, and lines that end up empty are
                        // dropped, so blank lines never reach the command parser.
                        if ((line = UtlTailoring.substitute(line, parameterResolver)).length() > 0) {
                            if (_scriptParseDebug) _progressMonitorHelper.info("..." + lineNum + ":" + line + "...");
                            parseCommandLine(line, lineNum, mock);
                        }
                    }
                    
                    // Directive lines begin with '#', so the branch above did not parse them as
                    // commands; they are read here from the trimmed but unsubstituted text.
                    if (!fromAssume && line.startsWith("##DISPLAYNAME")) {
                        _displayName = line.substring("##DISPLAYNAME".length()).trim();
                    }
                    else if (!fromAssume && line.startsWith("##DESCRIPTION")) {
                        _description = line.substring("##DESCRIPTION".length()).trim();
                    }
                    else if (line.startsWith("##VAR")) {
                        parseVarMetadata(line.substring("##VAR".length()).trim(), lineNum, parameterResolver);
                    }
                }
            }
            catch (ControllerError err) {
                // A ControllerError passes through unchanged; any other failure is reported
                // together with the file's path.
                throw err;
            }
            catch (Throwable err) {
                _progressMonitorHelper.error("Failure encountered while parsing the script file '" + scriptFile.getAbsolutePath() + "' [" + err.toString() + "]", err);
            }
            finally {
                // The reader is closed whether parsing succeeds or fails, and an exception from
                // close is swallowed.
                try { brdr.close(); } catch (IOException err) { }
            }
        }
        catch (FileNotFoundException err) {
            // Thrown by the FileReader constructor before the inner try is entered, so there is no
            // reader to close.
            _progressMonitorHelper.error("Script file '" + scriptFile.getAbsolutePath() + "' does not exist.");
        }
    }
    
    /**
     * Parses the text after ##VAR, a name optionally followed by [key=value, ...], into a
     * ParameterMetadata keyed by that name, creating it on first sight and updating it on later
     * lines. For example, myParam [type="STRING", validValues="a,b"] sets the type by reflection
     * and sets validValues to a and b. Any failure, such as a pair without '=', is reported
     * together with the line number.
     */
    private void parseVarMetadata(String commandLine, int lineNum, ParameterResolver parameterResolver) {
        try {
            Map<String,String> variableProperties = new HashMap<String, String>();
            
            int propOpenBracket = commandLine.indexOf("[");
            if (propOpenBracket != -1) {
                
                variableProperties.put("name", commandLine.substring(0,  propOpenBracket).trim());
                
                // The closing bracket is searched for from the end, so a ']' inside a value stays
                // part of the text. Without any ']', substring throws and the catch below reports
                // the line.
                int propCloseBracket = commandLine.lastIndexOf("]");
                String csvProps = commandLine.substring(propOpenBracket + 1, propCloseBracket).trim();
                ArrayList<String> props = new ArrayList<>();
                // Quoted values may contain commas; the tokenizer removes the quotes.
                tokenizeCsvString(csvProps, ',', props);
                
                for (String pair : props) {
                    
                    // The pair is split at the first '=', so a value may itself contain '='.
                    int eq = pair.indexOf("=");
                    if (eq == -1) {
                        throw new Exception("Expect comma separated key=value properties, but was '" + pair + "'");
                    }
                    
                    String propName = pair.substring(0, eq).trim();
                    String value = pair.substring(eq + 1).trim();
                    
                    variableProperties.put(propName, value);
                    
                }
            } else {
                variableProperties.put("name", commandLine.trim());
            }
            
            String name = variableProperties.get("name");
            ParameterMetadata param = _parameterMetadata.get(name);
            if (param == null) {
                param = new ParameterMetadata();
                _parameterMetadata.put(name, param);
            }
            
            // A display name is derived from the name only when the line gives none and none was
            // set before, so an earlier display name is kept.
            if (!variableProperties.containsKey("displayName") && param.getDisplayName() == null) {
                variableProperties.put("displayName", UtlText.deCamelCase(name));
            }
            
            for (Map.Entry<String, String> entry : variableProperties.entrySet()) {
                // validValues is split again as CSV into an array. Every other key, including
                // name, is applied as a property by name.
                if (entry.getKey().equals("validValues")) {
                    ArrayList<String> validValues = new ArrayList<>();
                    tokenizeCsvString(entry.getValue(), ',', validValues);
                    param.setValidValues(validValues.toArray(new String[0]));
                } else {
                    UtlReflection.setNonNestedProperty(param, entry.getKey(), entry.getValue());
                }
            }
            
            // A value from the primary source or the configuration overrides any defaultValue
            // given on the ##VAR line.
            param.setDefaultValue(parameterResolver.getValue(name, param.getDefaultValue()));
            
        } catch (Throwable thrown) {
            _progressMonitorHelper.error("Error parsing script parameter variable '" + commandLine + "' (line " + lineNum + ") [" + thrown.getMessage() + "]", thrown);
        }
    }
    
    /**
     * Splits s at commas that fall outside double quotes. Inside quotes, commas are kept and a
     * backslash makes the next character literal. The quote characters themselves are dropped and
     * whitespace is kept, so the input "a,b",c yields a,b and c.
     */
    private static void tokenizeCsvString(String s, char delimiter, List<String> tokens) throws ParseException {
        int pos = 0;
        boolean inQuote = false;
        boolean inEscape = false;
        String token = "";
        while (pos < s.length())
        {
            char c = s.charAt(pos);
            if (inQuote) {
                if (inEscape) {
                    inEscape = false;
                    token = token + c;
                    pos++;
                    continue;
                }
                else {
                    if (c == '"') {
                        inQuote = false;
                        pos++;
                        continue;
                    }
                    else if (c == '\\') {
                        inEscape = true;
                        pos++;
                        continue;
                    }
                    else if (c == ',') {
                        token = token + c;
                        pos++;
                        continue;
                    }
                }
            }
            else {
                if (c == '"') {
                    inQuote = true;
                    pos++;
                    continue;
                }
            }
            
            // Only unquoted commas reach this point; each one ends a token, and an empty token
            // between adjacent commas is kept.
            if (c == ',') {
                tokens.add(token);
                pos++;
                token = "";
                continue;
            }
            
            token = token + c;
            pos++;
        }
        
        // A trailing empty token is not added, so a, yields just a. The quote and escape checks
        // fire only when the last token is non-empty.
        if (token.length() > 0) {
            if (inQuote) {
                throw new ParseException("Unbalanced quote around '" + token  + "'", s.length() - token.length());
            }
            if (inEscape) {
                throw new ParseException("Incomplete escape sequence around '" + token  + "'", s.length() - token.length());
            }
            tokens.add(token);
        }
    }
    
    /**
     * Records each ${name} or ${name::default} placeholder in the raw line as parameter metadata,
     * before substitution replaces it. New entries get type STRING and a de-camel-cased display
     * name. For any entry, the default is taken from the resolver when it has a value, and
     * otherwise from the inline default or null. For example, deploy ${host} ${port::8080}, with
     * neither name resolvable, records host with default null and port with default 8080.
     */
    private void extractScriptParams(String commandLine, PropertySource paramResolver) {
        int pos = 0;
        while (pos  < commandLine.length()) {
            pos = commandLine.indexOf("${", pos);
            if (pos == -1) break;
            
            pos += 2;
            int defaultDelimiterPos = commandLine.indexOf("::", pos);
            
            int endPos = commandLine.indexOf('}', pos);
            
            // The '::' found may belong to a later placeholder; comparing it with endPos ensures
            // it is used only when it comes before this placeholder's closing brace.
            if (defaultDelimiterPos == -1 || endPos < defaultDelimiterPos) {
                if (endPos != -1) {
                    String name = commandLine.substring(pos, endPos);
                    String defaultValue = null;
                    
                    ParameterMetadata param = _parameterMetadata.get(name);
                    if (param == null) {
                        param = new ParameterMetadata();
                        param.setName(name);
                        param.setType(SrvMonArgumentType.STRING);
                        param.setDisplayName(UtlText.deCamelCase(name));
                        
                        _parameterMetadata.put(name, param);
                    }
                    
                    param.setDefaultValue(paramResolver.getValue(name, defaultValue));
                    
                    pos = endPos + 1;
                } else {
                    // No closing brace follows, so step forward and keep scanning.
                    pos ++;
                }
            }
            else {
                if (endPos != -1) {
                    String name = commandLine.substring(pos, defaultDelimiterPos);
                    String defaultValue = commandLine.substring(defaultDelimiterPos + 2, endPos);
                    
                    ParameterMetadata param = _parameterMetadata.get(name);
                    if (param == null) {
                        param = new ParameterMetadata();
                        param.setName(name);
                        param.setType(SrvMonArgumentType.STRING);
                        param.setDisplayName(UtlText.deCamelCase(name));
                        _parameterMetadata.put(name, param);
                    }
                    
                    param.setDefaultValue(paramResolver.getValue(name, defaultValue));
                    
                    pos = endPos + 1;
                } else {
                    pos ++;
                }
            }
        }
    }

	// ------------------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------------------

    public final List<Command> commands() {
        return _commands;
    }

    /**
     * Index of the next command to run, which equals the number already completed; after two
     * commands it returns 2.
     */
    public final int current() {
        return _current + 1;
    }

    /**
     * Resets only the cursor; the commands stay, so the next run starts from the first one.
     */
    public final void rewind() {
        _current = -1;
    }

    /**
     * Empties the list and the cursor, then reconfigures the system when its configuration is
     * stale, reporting a failure rather than throwing it.
     */
    public final void clear() {
        _commands.clear();
        _current = -1;
        if (_system.isConfigStale()) {
            try {
                _system.configure(true);
            }
            catch (Exception err) {
                _progressMonitorHelper.error("Error (re) configuring '" + _system.getName() + "'.", err);
            }
        }
    }

    /**
     * Drops the commands at index pos and beyond and clamps the cursor. For example, with five
     * commands and _current 3, truncate(2) leaves two commands and sets _current to 1. A pos at or
     * beyond the size removes nothing.
     */
    public final void truncate(int pos) {
        if (pos < 0) {
            throw new IllegalArgumentException("pos must be >= 0");
        }
        while (_commands.size() > pos) {
            _commands.remove(pos);
        }
        _current = Math.min(_current, (_commands.size() - 1));
    }

    /**
     * Splits the line into arguments, takes the first as the command keyword and lets the command
     * parse the rest; the command is added only if its parse returns true. A line that yields no
     * arguments is ignored.
     */
    public final Script parseCommandLine(String line, int lineNum, boolean mock) {
        final String[] parsed = UtlText.parseAsArgs(line, false);
        if (parsed.length > 0) {
            final Command.Args args = new Command.Args(parsed, 0);
            final String commandStr = args.nextToken();
            final Command command = createCommand(commandStr, lineNum >= 0 ? lineNum : _commands.size() > 0 ? (_commands.get(_commands.size() - 1).lineNum() + 1) : 0, line);
            if (command != null) {
                if (command.mock(mock).parse(args)) {
                    _commands.add(command);
                }
            }
            else {
                _progressMonitorHelper.error("Line " + lineNum + ": Unknown script command '" + commandStr + "'.");
            }
        }
        return this;
    }

    /**
     * A missing file is reported through the progress helper, and parse also reports a file it
     * cannot open.
     */
    public final Script parseFromFile(String scriptFilename, PropertySource primaryParameterResolver) throws IOException {
        final File scriptFile = _system.getScriptFile(scriptFilename);
        if (!scriptFile.exists()) {
            _progressMonitorHelper.error("Script '" + scriptFile.getAbsolutePath() + "' does not exist.");
        }
        // The run id comes from nv.controller.run.id; otherwise it is the current local time
        // formatted as MM-dd-yyyy_HH-mm-ss.
        _runId = UtlProps.getValue(_controller.getConfig(), "nv.controller.run.id", new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss").format(new Date(java.lang.System.currentTimeMillis())));
        if (_scriptParseDebug) _progressMonitorHelper.info("Script=" + scriptFile.getAbsolutePath() + " [runId = " + _runId + "]");
        // Earlier commands are cleared, so the list holds only this file's commands.
        _commands.clear();
        parse(scriptFile, primaryParameterResolver, false);
        return this;
    }
    
    /**
     * Treats a null argument or the text null as no parameters. Otherwise it splits on commas into
     * key=value pairs and trims each side. A pair whose '=' is missing, first or last is rejected,
     * so a=1, b=2 is accepted while =1 or a= throws; values therefore cannot contain commas.
     */
    public final Script parseFromFile(String scriptFilename, String commaDelimitedKeyValuePairs) throws IOException {
        if (commaDelimitedKeyValuePairs == null || commaDelimitedKeyValuePairs.equalsIgnoreCase("null")) {
            return parseFromFile(scriptFilename);
        }
        
        Properties props = new Properties();
        StringTokenizer tokenizer = new StringTokenizer(commaDelimitedKeyValuePairs, ",");
        while (tokenizer.hasMoreTokens()) {
            String keyValuePair = tokenizer.nextToken().trim();
            int idx = keyValuePair.indexOf('=');
            if (idx <= 0 || idx >= keyValuePair.length() - 1) {
                throw new IllegalArgumentException("'" + keyValuePair + "' is not a valid key value pair (must be of the form key=value)");
            }
            
            String key = keyValuePair.substring(0,idx).trim();
            String value = keyValuePair.substring(idx + 1).trim();
            props.setProperty(key, value);
        }
        
        return parseFromFile(scriptFilename, new PropertiesPropSource(props));
    }

    public final Script parseFromFile(String scriptFilename) throws IOException {
        // The cast selects the PropertySource overload, so lookups fall back to the configuration
        // alone.
        return parseFromFile(scriptFilename, (PropertySource)null);
    }

    /**
     * Runs up to numCommands commands, where a negative number means all. An abort runs cleanup
     * and logs a warning instead of throwing; a ControllerError runs cleanup and is rethrown.
     */
    public final void run(int numCommands) {
        _done = false;
        try {
            execute(numCommands, _runId);
        }
        catch (final AbortedError err) {
            cleanup();
            _progressMonitorHelper.warning("Aborted.");
        }
        catch (final ControllerError err) {
            cleanup();
            throw err;
        }
        finally {
            // _done is set and waiters are woken under the same monitor that abort waits on,
            // however the run ended.
            synchronized (this) {
                _done = true;
                notifyAll();
            }
        }
    }

    public final void run() {
        run(-1);
    }

    /**
     * Requests an abort and blocks until run signals completion. If the thread is interrupted, it
     * restores the interrupt flag and returns without waiting further.
     */
    public final void abort() {
        synchronized (this) {
            _progressMonitorHelper.warning("Aborting...");
            _abort = true;
            while (!_done) {
                try { wait(); } catch (InterruptedException err) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    public final boolean aborted() {
        return _abort;
    }

    public final void cleanup() {
        _progressMonitorHelper.info("...0:cleanup...");
        new Cleanup(_controller, _progressMonitorHelper, _system, this, 0, "cleanup").execute();
    }
    
    public String getRunId() {
        return _runId;
    }

    public final String getDisplayName() {
        return _displayName;
    }
    
    public final void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    public final String getDescription() {
        return _description;
    }
    
    public final void setDescription(String description) {
        _description = description;
    }
    
    public final Map<String,ParameterMetadata> getScriptParameterMetadata() {
    	// A read-only view: the map cannot be changed through it, but it reflects later parses,
    	// and the ParameterMetadata objects inside remain mutable.
    	return Collections.unmodifiableMap(_parameterMetadata);
    }
}
