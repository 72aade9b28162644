/*
 * A field-less Serializable type; an instance carries only its class.
 */
package com.dorvolio;

import java.io.Serializable;

public class GiveUp implements Serializable{
}
