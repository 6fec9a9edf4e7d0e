/*
 * Checked exception for a rejected configuration value, carrying the scalar item that rejected it.
 * Each nested subclass builds its message from that item's limits at construction and narrows
 * getSource to the item's concrete type. ValueConflictException also names a second, conflicting
 * item.
 */
package com.alterel.tm.common.config;

public class ConfigurationException extends Exception {

    private static final long serialVersionUID = -1712984704198083451L;

    /**
     * The item that raised the error; the subclasses cast it back in their getSource.
     */
    protected BaseScalarConfigValue<?> source;
    

    /**
     * @param message
     * @param cause
     */
    public ConfigurationException(BaseScalarConfigValue<?> source, String message, Throwable cause) {
        super(message, cause);
        this.source = source;
    }

    public ConfigurationException(BaseScalarConfigValue<?> source, String message) {
        super(message);
        this.source = source;
    }

    public BaseScalarConfigValue<?> getSource() {
        return source;
    }

    public static class NotInRangeException extends ConfigurationException {

        private static final long serialVersionUID = 9219468392608246119L;

        public NotInRangeException(IntConfigValue source) {
            // Bounds are read at construction; with limits 1 and 10 the message reads "Value must
            // be between 1 and 10".
            super(source, String.format("Value must be between %d and %d", source.getMinValue(), source.getMaxValue()));
        }

        public IntConfigValue getSource() {
            // The cast holds because the only constructor takes an IntConfigValue.
            return (IntConfigValue)source;
        }
    }

    public static class MaxLengthException extends ConfigurationException {

        private static final long serialVersionUID = -7866520166678935479L;

        public MaxLengthException(StringConfigValue source) {
            // A limit of 20 gives "Maximum length must not exceed 20".
            super(source, String.format("Maximum length must not exceed %d", source.getMaxLength()));
        }

        public StringConfigValue getSource() {
            return (StringConfigValue)source;
        }
    }

    public static class PatternException extends ConfigurationException {

        private static final long serialVersionUID = 2531861393109809866L;

        public PatternException(StringConfigValue source) {
            // The message quotes the pattern itself.
            super(source, String.format("Value doesn't correspond patter '%s'", source.getPattern()));
        }

        public StringConfigValue getSource() {
            return (StringConfigValue)source;
        }
    }

    public static class FileNotExistsException extends ConfigurationException {

        private static final long serialVersionUID = 699745371587580818L;

        public FileNotExistsException(FileConfigValue source) {
            // FileConfigValue throws this both for a path that does not exist and for a directory
            // where a file is required.
            super(source, "File doesn't exist");
        }

        public FileConfigValue getSource() {
            return (FileConfigValue)source;
        }
    }

    public static class DirectoryNotExistsException extends ConfigurationException {

        private static final long serialVersionUID = -4776205567654656130L;

        public DirectoryNotExistsException(FileConfigValue source) {
            // Thrown when a non-blank path given in directory mode is not an existing directory.
            super(source, "Directory doesn't exist");
        }

        public FileConfigValue getSource() {
            return (FileConfigValue)source;
        }
    }

    public static class ValueConflictException extends ConfigurationException {

        private static final long serialVersionUID = -3029028944131557161L;

        private BaseScalarConfigValue<?> buddy;

        public ValueConflictException(BaseScalarConfigValue<?> source, BaseScalarConfigValue<?> buddy) {
            // The message names the other item, e.g. "Value conflicted with maxPort" when buddy's
            // id is "maxPort".
            super(source, "Value conflicted with " + buddy.getItemId());
            this.buddy = buddy;
        }

        public BaseScalarConfigValue<?> getBuddy() {
            return buddy;
        }
    }
}
