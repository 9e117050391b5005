package com.prilavia.tools.interactive.commands;

/**
 * A command of an interactive tool: it is found by one of its keywords and run with the arguments
 * that follow the keyword on the command line.
 */
public abstract class Command {

    /**
     * Where a command writes its output: information to standard output, errors to standard error.
     */
    public static final class Console {
        private static final Console _instance = new Console();

        private Console() {
        }

        /**
         * Prints a line of information.
         *
         * @param message
         *            the line to print.
         */
        public final void info(String message) {
            System.out.println(message);
        }

        /**
         * Prints an error line.
         *
         * @param message
         *            the error to print.
         */
        public final void error(String message) {
            System.err.println(message);
        }

        /**
         * Prints an error line followed by the stack trace of its cause.
         *
         * @param message
         *            the error to print.
         * @param thrown
         *            the cause of the error, or null when there is none.
         */
        public final void error(String message, Throwable thrown) {
            System.err.println(message);
            if (thrown != null) {
                thrown.printStackTrace(System.err);
            }
        }
    }

    /**
     * Runs the command.
     *
     * @param args
     *            the arguments that follow the keyword.
     */
    public abstract void run(String[] args);

    /**
     * Prints the command's usage.
     */
    public abstract void help();

    /**
     * Returns the keywords by which the command is invoked.
     *
     * @return the keywords, the first being the command's name.
     */
    public abstract String[] keywords();

    /**
     * Returns the console to which the command writes.
     *
     * @return the console.
     */
    public final Console console() {
        return Console._instance;
    }

    /**
     * Reports an error on the console, with the stack trace of its cause.
     *
     * @param message
     *            the error to report.
     * @param thrown
     *            the cause of the error.
     */
    public final void error(String message, Throwable thrown) {
        console().error(message, thrown);
    }
}
