/*
 * Carries one public cause string in a Serializable object, with a toString that quotes it.
 */
package com.dorvolio;

import java.io.Serializable;

public class EndGame implements Serializable {
    public String cause;

    public EndGame(String cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "EndGame{" +
                "cause='" + cause + '\'' +
                '}';
    }
}
