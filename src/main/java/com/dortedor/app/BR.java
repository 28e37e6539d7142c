/*
 * Declares one binding-id constant, _all, with the value 0.
 */
package com.dortedor.app;

public class BR {
   public static final int _all = 0;
}
