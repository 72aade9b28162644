/*
 * A Serializable class with no fields; only its type holds information.
 */
package com.dorvolio;

import java.io.Serializable;

public class MakeMove implements Serializable  {
}
