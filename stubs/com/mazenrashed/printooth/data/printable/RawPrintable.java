// Stand-in for the Printooth library (not served): bytes sent to the printer as they are.
package com.mazenrashed.printooth.data.printable;

public final class RawPrintable implements Printable {

    private final byte[] bytes;

    private RawPrintable(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    public static final class Builder {
        private final byte[] bytes;

        public Builder(byte[] bytes) {
            this.bytes = bytes;
        }

        public RawPrintable build() {
            return new RawPrintable(bytes);
        }
    }
}
