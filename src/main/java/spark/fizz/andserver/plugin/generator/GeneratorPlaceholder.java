/*
 * Declares an empty final class with no members besides Java's implicit public no-argument
 * constructor.
 */
package spark.fizz.andserver.plugin.generator;

public final class GeneratorPlaceholder {}
