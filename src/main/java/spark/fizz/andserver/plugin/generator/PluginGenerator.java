/*
 * Declares a final class with no fields or methods, so it can't be subclassed and carries no
 * state.
 */
package spark.fizz.andserver.plugin.generator;

public final class PluginGenerator {
}
