/*
 * A final class with no fields or methods.
 */
package com.taltalia.everyday.steps;

public final class EmptyHolder {
}
