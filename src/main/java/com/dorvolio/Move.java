/*
 * Holds a from string, a to string and a promotion char as public fields in a Serializable object.
 */
package com.dorvolio;

import java.io.Serializable;

public class Move implements Serializable {

    public String from;
    public String to;
    public char promotion;

    public Move(String from, String to, char promotion){
        this.from = from;
        this.to = to;
        this.promotion = promotion;
    }

    @Override
    public String toString() {
        // The promotion char is appended unquoted, unlike the two strings.
        return "com.dorvolio.Move{" +
                "from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", promotion=" + promotion +
                '}';
    }
}
