/*
 * Declares a final, memberless class that holds no state and defines no behavior.
 */
package spark.fizz.andserver.plugin.generator;

public final class GeneratorHolder {

}
