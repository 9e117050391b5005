package com.prilavia.tools.interactive.commands;

import com.prilavia.util.UtlDataTypes;
import com.prilavia.util.UtlText;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A command whose arguments and options are described by annotations on its fields. Each run
 * resets the fields to their defaults, fills them from the command line and calls
 * {@link #execute()}, so one instance serves any number of runs.
 */
public abstract class AnnotatedCommand extends com.prilavia.tools.interactive.commands.Command {

    /**
     * Marks a class as a command and gives its keywords and description.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Command {
        /** The keywords that invoke the command; the first is its name. */
        String[] keywords();

        /** What the command does. */
        String description() default "";

        /** When false, arguments that start with '-' are taken as arguments, not options. */
        boolean parseOptions() default true;
    }

    /**
     * Marks a field as a positional argument. Arguments are taken in the order of their positions.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Argument {
        /** Orders the arguments; the lowest comes first. */
        int position();

        /** The name shown in the usage. */
        String name();

        /** Whether the argument must be given. */
        boolean required() default false;

        /** The value used when the argument is not given; empty means none. */
        String defaultValue() default "";

        /** What the argument is for. */
        String description() default "";
    }

    /**
     * Marks a field as an option, given as {@code -x} or {@code --long}. A boolean option given
     * alone is true and takes a value only as {@code --long=value}; other options take a value as
     * {@code --long=value} or as the next argument.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Option {
        /** The one-letter form, used as {@code -x}. */
        char shortForm();

        /** The long form, used as {@code --long}. */
        String longForm();

        /** The value used when the option is not given; empty means none. */
        String defaultValue() default "";

        /** Whether the option must be given. */
        boolean required() default false;

        /** What the option is for. */
        String description() default "";
    }

    /**
     * Marks a String field that receives every argument after the positional arguments, joined
     * with spaces.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RemainingArgs {
        /** The name shown in the usage. */
        String name();

        /** When true, each argument is quoted and escaped as needed so the string parses back into the same arguments. */
        boolean requoteForSingleString() default false;

        /** Whether at least one remaining argument must be given. */
        boolean required() default false;

        /** What the arguments are for. */
        String description() default "";
    }

    /**
     * A command line that does not fit the command's annotations.
     */
    private static final class UsageException extends Exception {
        private static final long serialVersionUID = 1L;

        UsageException(String message) {
            super(message);
        }
    }

    private final Command _command;
    private final List<Field> _arguments = new ArrayList<Field>();
    private final List<Field> _options = new ArrayList<Field>();
    private Field _remainingArgs;

    /**
     * Creates the command, reading the annotations of its class and its superclasses.
     */
    protected AnnotatedCommand() {
        _command = getClass().getAnnotation(Command.class);
        for (Class<?> c = getClass(); c != AnnotatedCommand.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Argument.class)) {
                    _arguments.add(field);
                } else if (field.isAnnotationPresent(Option.class)) {
                    _options.add(field);
                } else if (field.isAnnotationPresent(RemainingArgs.class)) {
                    _remainingArgs = field;
                } else {
                    continue;
                }
                field.setAccessible(true);
            }
        }
        _arguments.sort(Comparator.comparingInt(f -> f.getAnnotation(Argument.class).position()));
    }

    /**
     * Does the command's work once its fields are filled.
     *
     * @throws Exception
     *             when the work fails.
     */
    public abstract void execute() throws Exception;

    /**
     * Fills the annotated fields from the arguments and executes the command. A command line that
     * does not fit is reported with the usage; a failure of the command is reported with its
     * message.
     *
     * @param args
     *            the arguments that follow the keyword.
     */
    @Override
    public final void run(String[] args) {
        try {
            parse(args);
        } catch (UsageException e) {
            console().error(e.getMessage());
            help();
            return;
        }
        try {
            execute();
        } catch (Exception e) {
            console().error("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /**
     * Prints the command's name, description, usage, arguments and options.
     */
    @Override
    public final void help() {
        StringBuilder usage = new StringBuilder("  ").append(keywords()[0]);
        StringBuilder details = new StringBuilder();
        for (Field field : _options) {
            Option option = field.getAnnotation(Option.class);
            String form = "-" + option.shortForm() + "|--" + option.longForm() + (isBoolean(field) ? "" : " <value>");
            usage.append(option.required() ? " " + form : " [" + form + "]");
            details.append("\n  -").append(option.shortForm()).append(", --").append(option.longForm()).append(": ").append(option.description());
            if (!option.defaultValue().isEmpty()) {
                details.append(" (default: ").append(option.defaultValue()).append(")");
            }
        }
        for (Field field : _arguments) {
            Argument argument = field.getAnnotation(Argument.class);
            usage.append(argument.required() ? " <" + argument.name() + ">" : " [" + argument.name() + "]");
            details.append("\n  ").append(argument.name()).append(": ").append(argument.description());
            if (!argument.defaultValue().isEmpty()) {
                details.append(" (default: ").append(argument.defaultValue()).append(")");
            }
        }
        if (_remainingArgs != null) {
            RemainingArgs remaining = _remainingArgs.getAnnotation(RemainingArgs.class);
            usage.append(remaining.required() ? " <" + remaining.name() + "...>" : " [" + remaining.name() + "...]");
            details.append("\n  ").append(remaining.name()).append(": ").append(remaining.description());
        }
        console().info(keywords()[0] + "\n  " + _command.description() + "\nUsage:\n" + usage + details);
    }

    /**
     * Returns the keywords of the class's {@link Command} annotation.
     *
     * @return the keywords.
     */
    @Override
    public final String[] keywords() {
        return _command.keywords();
    }

    private final void parse(String[] args) throws UsageException {
        for (Field field : _arguments) {
            set(field, field.getAnnotation(Argument.class).defaultValue());
        }
        for (Field field : _options) {
            set(field, field.getAnnotation(Option.class).defaultValue());
        }
        if (_remainingArgs != null) {
            set(_remainingArgs, "");
        }

        List<String> positional = new ArrayList<String>();
        List<Field> optionsSeen = new ArrayList<Field>();
        int i = 0;
        for (; i < args.length; i++) {
            String arg = args[i];
            // Once every positional argument is filled, the rest belongs to the remaining args.
            if (_remainingArgs != null && positional.size() == _arguments.size()) {
                break;
            }
            if (_command.parseOptions() && arg.startsWith("-") && arg.length() > 1) {
                boolean longForm = arg.startsWith("--");
                String name = arg.substring(longForm ? 2 : 1);
                String value = null;
                int eq = name.indexOf('=');
                if (eq >= 0) {
                    value = name.substring(eq + 1);
                    name = name.substring(0, eq);
                }
                Field field = findOption(name, longForm);
                if (field == null) {
                    throw new UsageException("Unknown option '" + arg + "'");
                }
                if (value == null) {
                    if (isBoolean(field)) {
                        value = "true";
                    } else if (i + 1 < args.length) {
                        value = args[++i];
                    } else {
                        throw new UsageException("Option '" + arg + "' needs a value");
                    }
                }
                set(field, value);
                optionsSeen.add(field);
            } else {
                positional.add(arg);
            }
        }

        if (positional.size() > _arguments.size()) {
            throw new UsageException("Unexpected argument '" + positional.get(_arguments.size()) + "'");
        }
        for (int p = 0; p < _arguments.size(); p++) {
            Field field = _arguments.get(p);
            Argument argument = field.getAnnotation(Argument.class);
            if (p < positional.size()) {
                set(field, positional.get(p));
            } else if (argument.required()) {
                throw new UsageException("Missing required argument <" + argument.name() + ">");
            }
        }
        for (Field field : _options) {
            Option option = field.getAnnotation(Option.class);
            if (option.required() && !optionsSeen.contains(field)) {
                throw new UsageException("Missing required option --" + option.longForm());
            }
        }
        if (_remainingArgs != null) {
            RemainingArgs remaining = _remainingArgs.getAnnotation(RemainingArgs.class);
            String[] rest = Arrays.copyOfRange(args, i, args.length);
            if (rest.length == 0 && remaining.required()) {
                throw new UsageException("Missing required argument <" + remaining.name() + ">");
            }
            StringBuilder sb = new StringBuilder();
            for (String arg : rest) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(remaining.requoteForSingleString() ? UtlText.quoteAndEscape(arg) : arg);
            }
            set(_remainingArgs, sb.toString());
        }
    }

    private final Field findOption(String name, boolean longForm) {
        for (Field field : _options) {
            Option option = field.getAnnotation(Option.class);
            if (longForm ? option.longForm().equals(name) : name.length() == 1 && option.shortForm() == name.charAt(0)) {
                return field;
            }
        }
        return null;
    }

    private static final boolean isBoolean(Field field) {
        return field.getType() == boolean.class || field.getType() == Boolean.class;
    }

    /**
     * Sets a field from its text; empty text gives null, or false or 0 for a primitive field.
     */
    private final void set(Field field, String text) throws UsageException {
        Class<?> type = field.getType();
        Object value;
        try {
            if (!text.isEmpty()) {
                value = UtlDataTypes.convert(type, text);
            } else if (type == boolean.class) {
                value = Boolean.FALSE;
            } else if (type.isPrimitive()) {
                value = UtlDataTypes.convert(type, "0");
            } else {
                value = null;
            }
        } catch (RuntimeException e) {
            throw new UsageException("Invalid value '" + text + "' for " + field.getName());
        }
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot set field " + field.getName(), e);
        }
    }
}
