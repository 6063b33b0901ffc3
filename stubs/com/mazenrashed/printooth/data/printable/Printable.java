// Stand-in for the Printooth library (not served): something that can be sent to the printer.
package com.mazenrashed.printooth.data.printable;

public interface Printable {
    byte[] getBytes();
}
