/*
 * Declares a final class with no members, so it holds no state or behavior and cannot be
 * subclassed.
 */
package spark.fizz.andserver.plugin.generator;

public final class GeneratorSupport {
}
