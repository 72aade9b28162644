/*
 * Holds an empty main method, so running it does nothing.
 */
package com.dorvolio;

public class Protocol {
    public static void main(String[] args){
    }
}
