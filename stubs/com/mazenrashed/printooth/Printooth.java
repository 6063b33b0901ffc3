// Stand-in for the Printooth library (not served): keeps the chosen Bluetooth printer.
package com.mazenrashed.printooth;

import com.mazenrashed.printooth.utilities.Printing;

public final class Printooth {

    public static final Printooth INSTANCE = new Printooth();

    private Printing printing;

    public void setPrinter(String name, String address) {
        removeCurrentPrinter();
        printing = new Printing(address);
    }

    public void removeCurrentPrinter() {
        if (printing != null) {
            printing.close();
            printing = null;
        }
    }

    public boolean hasPairedPrinter() {
        return printing != null && !printing.address.isEmpty();
    }

    public Printing printer() {
        return printing;
    }
}
