/*
 * Declares a final class with no members, so it holds no state or behavior.
 */
package spark.fizz.andserver.plugin.generator;

public final class GeneratorUtils {

}
