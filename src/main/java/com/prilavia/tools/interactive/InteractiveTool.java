package com.prilavia.tools.interactive;

import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.config.Config;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.Argument;
import com.prilavia.tools.interactive.commands.AnnotatedCommand.RemainingArgs;
import com.prilavia.tools.interactive.commands.Command;
import com.prilavia.util.UtlDataTypes;
import com.prilavia.util.UtlText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A console that reads command lines from standard input and runs each by its keyword. Besides
 * the registered commands it has 'help', 'set' (the config properties of the registered owners)
 * and 'quit'.
 */
public final class InteractiveTool {

    /**
     * Marks a field of a command owner as a config property the 'set' command shows and changes.
     * The field starts from the Java system property or environment variable of its name, else
     * from its default.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ConfigProperty {
        /** The property name. */
        String name();

        /** The value used when no system property or environment variable gives one. */
        String defaultValue() default "";

        /** What the property is for. */
        String description() default "";
    }

    /**
     * A config property bound to the field of its owner.
     */
    private static final class BoundProperty {
        final Object _owner;
        final Field _field;
        final ConfigProperty _property;

        BoundProperty(Object owner, Field field) {
            _owner = owner;
            _field = field;
            _property = field.getAnnotation(ConfigProperty.class);
        }

        final Object get() throws IllegalAccessException {
            return _field.get(_owner);
        }

        final void set(String value) throws IllegalAccessException {
            _field.set(_owner, UtlDataTypes.convert(_field.getType(), value));
        }
    }

    @AnnotatedCommand.Command(keywords = "help", description = "Lists the commands, or shows the usage of one command")
    private final class Help extends AnnotatedCommand {
        @Argument(position = 1, name = "command", description = "The command whose usage to show")
        String command;

        @Override
        public final void execute() {
            if (command != null) {
                com.prilavia.tools.interactive.commands.Command found = _commands.get(command);
                if (found == null) {
                    throw new IllegalArgumentException("unknown command '" + command + "'");
                }
                found.help();
                return;
            }
            console().info("Commands:");
            for (com.prilavia.tools.interactive.commands.Command registered : _commandList) {
                AnnotatedCommand.Command annotation = registered.getClass().getAnnotation(AnnotatedCommand.Command.class);
                console().info("  " + String.join(", ", registered.keywords()) + (annotation != null ? ": " + annotation.description() : ""));
            }
            console().info("Type 'help <command>' for the usage of a command.");
        }
    }

    @AnnotatedCommand.Command(keywords = "set", parseOptions = false, description = "Lists the config properties, or sets one")
    private final class SetProperty extends AnnotatedCommand {
        @Argument(position = 1, name = "name", description = "The property to show or set")
        String name;

        @RemainingArgs(name = "value", description = "The new value")
        String value;

        @Override
        public final void execute() throws Exception {
            if (name == null) {
                for (BoundProperty property : _properties.values()) {
                    console().info("  " + property._property.name() + "=" + property.get() + " (" + property._property.description() + ")");
                }
                return;
            }
            BoundProperty property = _properties.get(name);
            if (property == null) {
                throw new IllegalArgumentException("unknown config property '" + name + "'");
            }
            if (value != null) {
                property.set(value);
            }
            console().info(name + "=" + property.get());
        }
    }

    @AnnotatedCommand.Command(keywords = "quit", description = "Leaves the tool")
    private final class Quit extends AnnotatedCommand {
        @Override
        public final void execute() {
            _quit = true;
        }
    }

    private final String _title;
    private final String _prompt;
    private final ManifestProductInfo _productInfo;
    private final Map<String, Command> _commands = new LinkedHashMap<String, Command>();
    private final List<Command> _commandList = new ArrayList<Command>();
    private final Map<String, BoundProperty> _properties = new LinkedHashMap<String, BoundProperty>();
    private final List<Runnable> _preCommandLoopTasks = new ArrayList<Runnable>();
    private final List<Runnable> _closeHooks = new ArrayList<Runnable>();
    private volatile boolean _quit;

    /**
     * Creates a tool with the built-in commands.
     *
     * @param title
     *            the first line of the banner.
     * @param prompt
     *            the prompt printed before each line is read; null gives "&gt; ".
     * @param productInfo
     *            the product shown in the banner, or null.
     */
    public InteractiveTool(String title, String prompt, ManifestProductInfo productInfo) {
        _title = title;
        _prompt = prompt != null ? prompt : "> ";
        _productInfo = productInfo;
        registerCommand(new Help());
        registerCommand(new SetProperty());
        registerCommand(new Quit());
    }

    /**
     * Registers every inner class of the owner that is annotated as a command, and binds the
     * owner's config property fields.
     *
     * @param owner
     *            the object whose inner command classes and config properties to register; it is
     *            the outer instance of the non-static ones.
     * @throws ReflectiveOperationException
     *             when a command cannot be created or a property set.
     */
    public final void registerAnnotatedCommands(Object owner) throws ReflectiveOperationException {
        for (Class<?> c : owner.getClass().getDeclaredClasses()) {
            if (c.isAnnotationPresent(AnnotatedCommand.Command.class) && AnnotatedCommand.class.isAssignableFrom(c)) {
                boolean inner = !Modifier.isStatic(c.getModifiers());
                Constructor<?> constructor = inner ? c.getDeclaredConstructor(owner.getClass()) : c.getDeclaredConstructor();
                constructor.setAccessible(true);
                registerCommand((Command) (inner ? constructor.newInstance(owner) : constructor.newInstance()));
            }
        }
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(ConfigProperty.class)) {
                field.setAccessible(true);
                BoundProperty property = new BoundProperty(owner, field);
                property.set(Config.getValue(property._property.name(), property._property.defaultValue()));
                _properties.put(property._property.name(), property);
            }
        }
    }

    /**
     * Registers a command under each of its keywords.
     *
     * @param command
     *            the command.
     */
    public final void registerCommand(Command command) {
        _commandList.add(command);
        for (String keyword : command.keywords()) {
            _commands.put(keyword, command);
        }
    }

    /**
     * Adds a task run once, after the banner and before the first line is read.
     *
     * @param task
     *            the task.
     */
    public final void addPreCommandLoopTask(Runnable task) {
        _preCommandLoopTasks.add(task);
    }

    /**
     * Adds a hook run when the tool ends.
     *
     * @param hook
     *            the hook.
     */
    public final void addCloseHook(Runnable hook) {
        _closeHooks.add(hook);
    }

    /**
     * Runs one command line: its first word picks the command and the rest are its arguments.
     * Errors are reported, not thrown.
     *
     * @param line
     *            the command line.
     */
    public final void executeCommand(String line) {
        String[] words = UtlText.parseAsArgs(line.trim(), false);
        if (words.length == 0 || words[0].isEmpty()) {
            return;
        }
        Command command = _commands.get(words[0]);
        if (command == null) {
            System.err.println("Unknown command '" + words[0] + "'. Type 'help' for the list of commands.");
            return;
        }
        try {
            command.run(Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            error("Error executing '" + words[0] + "': " + e.getMessage(), e);
        }
    }

    /**
     * Reports an error with the stack trace of its cause.
     *
     * @param message
     *            the error.
     * @param thrown
     *            the cause, or null.
     */
    public final void error(String message, Throwable thrown) {
        System.err.println(message);
        if (thrown != null) {
            thrown.printStackTrace(System.err);
        }
    }

    /**
     * Prints the banner, runs the pre-loop tasks, then runs the lines read from standard input
     * until 'quit' or the end of input, and finally runs the close hooks.
     *
     * @throws IOException
     *             when standard input cannot be read.
     */
    public final void run() throws IOException {
        System.out.println(_title);
        if (_productInfo != null) {
            System.out.println(_productInfo);
        }
        System.out.println("Type 'help' for the list of commands.");
        for (Runnable task : _preCommandLoopTasks) {
            task.run();
        }
        _quit = false;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (!_quit) {
                System.out.print(_prompt);
                System.out.flush();
                String line = in.readLine();
                if (line == null) {
                    System.out.println();
                    break;
                }
                executeCommand(line);
            }
        } finally {
            for (Runnable hook : _closeHooks) {
                try {
                    hook.run();
                } catch (RuntimeException e) {
                    error("Error running close hook: " + e.getMessage(), e);
                }
            }
        }
    }
}
