/*
 * Declares an empty final class with no fields or methods.
 */
package com.torvalor.contracting;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
