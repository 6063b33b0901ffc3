/*
 * Declares an empty final class, which cannot be subclassed and has no members.
 */
package spark.fizz.andserver.plugin.generator;

public final class Generator {}
