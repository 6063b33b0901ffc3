/*
 * Declares an empty, non-extendable public class with no members of its own.
 */
package spark.fizz.andserver.plugin.generator;

public final class GeneratorMarker {
}
