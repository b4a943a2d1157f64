/*
 * Describes one thread color: its id, name, usage count, enabled flag and symbol. The constructor
 * reads the symbol string as text when it starts with "T" and as a number otherwise. It also
 * builds a number from the digits in the first word of the name. Any parse that fails leaves the
 * numeric value or the name number at -1, or the text value empty.
 */
package com.midania.crossstitcheditorpro;

public final class ThreadEntry {
    private final Integer id;
    private final String name;
    private int parsedNumber = -1;
    private int numericValue = -1;
    private String textValue = new String();
    private boolean enabled;
    private int count;

    public ThreadEntry(Integer id, String name, int count, String symbolString) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.enabled = true;
        try {
            // For example, "T#" stores the text "#" and keeps the number at -1, while "12" stores
            // 12 and keeps the text empty.
            if (symbolString.startsWith("T")) {
                textValue = symbolString.substring(1);
            } else {
                // Throws if empty
                numericValue = Integer.parseInt(symbolString);
            }
        } catch (Exception e) {
            // do nothing
        }
        try {
            // For example, the name "DMC-310 Black" gives the prefix "DMC-310" and the number 310.
            // Digits are joined even when other characters separate them, so "A1B2" gives 12.
            String prefix = this.name.split(" ")[0];
            String numberString = new String();
            for (int ii = 0; ii < prefix.length(); ++ii) {
                if (Character.isDigit(prefix.charAt(ii))) {
                    numberString += prefix.charAt(ii);
                }
            }
            // Throws if empty
            parsedNumber = Integer.valueOf(numberString);
        } catch (Exception e) {
            // Do nothing
        }
    }

    public String getTextValue() {
        return textValue;
    }

    public Integer getId() {
        return id;
    }

    public int getNumber() {
        return numericValue;
    }

    public int getNameNumber() {
        return parsedNumber;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCount(int newCount) {
        count = newCount;
    }

    public void setEnabled(boolean enable) { enabled = enable; }

    @Override
    public String toString() {
        // The id is printed as an unsigned value, so an opaque color such as 0xFF000000 appears as
        // 4278190080 rather than a negative number. The symbol is written back in the same form
        // the constructor reads.
        return ((long) id & 0xffffffffL) + " " + (textValue.isEmpty() ? numericValue : "T" + textValue);
    }
}
