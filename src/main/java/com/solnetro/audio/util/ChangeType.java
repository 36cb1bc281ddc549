/*
 * Two-value enum, Active or Passive, with no fields or methods.
 */
package com.solnetro.audio.util;

public enum ChangeType {
    Active, Passive
}
