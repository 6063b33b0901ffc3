/*
 * Declares a final class with no fields, methods or behavior.
 */
package spark.fizz.andserver.plugin.generator;

public final class GeneratorStub {

}
